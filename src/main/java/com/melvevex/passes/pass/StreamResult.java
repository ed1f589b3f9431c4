/*
 * Result that carries an InputStream, which is null until a caller assigns it.
 */
package com.melvevex.passes.pass;

import com.melvevex.passes.Result;

import java.io.InputStream;

public class StreamResult extends Result {
	public StreamResult() {
		stream = null;
	}
	
	public InputStream stream;
}
