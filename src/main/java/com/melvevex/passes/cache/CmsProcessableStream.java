/*
 * Wraps a stream as the content of a detached signature, so verification reads the signed bytes
 * straight from it.
 */
package com.melvevex.passes.cache;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.cms.CMSProcessable;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Detached signed content read from a stream (a pass's manifest.json); it can be written once.
 */
public class CmsProcessableStream implements CMSProcessable {

	private final InputStream in;

	public CmsProcessableStream(InputStream in) {
		this.in = in;
	}

	@Override
	public void write(OutputStream out) throws IOException {
		// Copies from the stream's current position to its end and leaves it open; the caller
		// closes it.
		IOUtils.copy(in, out);
	}

	@Override
	public Object getContent() {
		// The stream object itself, not its bytes.
		return in;
	}
}
