/*
 * Fetches the latest version of an existing pass through the writer and, if the fetch succeeds,
 * copies the stream into a temp file. It parses that file and replaces the stored copy only when
 * the store already has that pass. Copy and parse failures are logged rather than thrown, and
 * nothing is reported to a caller. An IOException from the fetch itself or from creating the temp
 * file still escapes call.
 */
package com.melvevex.passes.ui;

import android.content.Context;

import com.melvevex.passes.pass.PassException;
import com.melvevex.passes.pass.PassInstance;
import com.melvevex.passes.pass.PassStore;
import com.melvevex.passes.pass.PassWriter;
import com.melvevex.passes.pass.StreamResult;
import com.google.inject.Inject;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipException;

import org.apache.commons.io.IOUtils;

import roboguice.util.Ln;
import roboguice.util.RoboAsyncTask;

public class DownloadPassTask extends RoboAsyncTask<Void> {
	private final PassInstance pass;
	@Inject private PassWriter passDownloader;
	@Inject private PassStore passManager;
	
	public DownloadPassTask(Context context, PassInstance pass) {
		super(context);
		this.pass = pass;
	}

	@Override
	public Void call() throws IOException {
		StreamResult result = passDownloader.getLatestPass(pass.getDefinition());
		
		// An unsuccessful result is dropped without logging; the task still returns null.
		if (result.success) {
			File tempFile = File.createTempFile("pass", "");
			
			try {
				// If the copy throws, the streams are left to the catch below, and parsing still
				// runs on whatever was written.
				BufferedInputStream bis = new BufferedInputStream(result.stream);
				FileOutputStream fos = new FileOutputStream(tempFile);
				IOUtils.copy(bis, fos);
				IOUtils.closeQuietly(fos);
				IOUtils.closeQuietly(bis);
			} catch (IOException ioex) {
				Ln.e(ioex, "Failed to download pkpass file");
			}
			
			// Runs even after a failed copy, so a truncated or empty file can reach the parser;
			// any zip or IO error it raises is logged below.
			try {
				PassInstance newPass = passManager.parsePass(tempFile, true);
				
				if (passManager.hasPass(newPass)) {
					// Only a pass that is already installed gets updated
					passManager.updatePass(newPass, tempFile);
				}
			} catch (ZipException zipex) {
				// ZipException extends IOException, so this catch must stay ahead of the
				// IOException one or the code will not compile.
				Ln.e(zipex, "Failed to parse pass file");
			} catch (IOException ioex) {
				Ln.e(ioex, "Failed to parse pass file");
			} catch (PassException pex) {
				Ln.e("Failed to parse pass.json: " + pex.getMessage());
			} finally {
				// We can drop the temp file now
				tempFile.delete();
			}
		}
		
		return null;
	}
}
