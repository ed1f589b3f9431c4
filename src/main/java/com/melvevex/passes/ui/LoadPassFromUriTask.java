/*
 * Turns a URI into a parsed pass for the install flow. http and https URIs are downloaded, and
 * content URIs are copied, into one fixed file in the app's private files directory. Any other URI
 * is read in place from its path. The file and the parsed pass, which may be null, go to
 * onPassReady; a thrown exception becomes a message for onError. When the activity is destroyed,
 * the task is cancelled and its callback dropped, so results are no longer delivered.
 */
package com.melvevex.passes.ui;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import com.oblavo.android.R;
import com.melvevex.passes.pass.PassException;
import com.melvevex.passes.pass.PassInstance;
import com.melvevex.passes.pass.PassStore;
import com.google.inject.Inject;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.zip.ZipException;

import org.apache.commons.io.IOUtils;

import roboguice.activity.event.OnDestroyEvent;
import roboguice.event.Observes;
import roboguice.inject.InjectResource;
import roboguice.util.Ln;
import roboguice.util.RoboAsyncTask;

class LoadPassFromUriTask extends RoboAsyncTask<PassInstance> {
	private final Uri uri;
	@Inject private PassStore passManager;
	@InjectResource(R.string.pass_parse_error) private String parseErrorMessage;
	private PassInstallCallback callback;
	/**
	 * Written by call on the worker thread and read by deliverPass afterwards. It is the private
	 * copy for remote and content URIs and the original file otherwise.
	 */
	private File tempFile;
	
	protected LoadPassFromUriTask(Context context, Uri uri, PassInstallCallback callback) {
		super(context);
		this.uri = uri;
		this.callback = callback;
	}
	
	@Override
	public PassInstance call() throws PassException, IOException {
		String fileScheme = uri.getScheme();
		if ("http".equals(fileScheme) || "https".equals(fileScheme)) {
			// Both copying branches use the same "temp-card" file, so each new load overwrites the
			// previous copy.
			tempFile = context.getFileStreamPath("temp-card");
			
			// A connection or read failure throws IOException, which reaches onException and is
			// shown with its own localized message.
			URLConnection urlc = new URL(uri.toString()).openConnection();
			BufferedInputStream bis = new BufferedInputStream(urlc.getInputStream());
			FileOutputStream fos = new FileOutputStream(tempFile);
			IOUtils.copy(bis, fos);
			IOUtils.closeQuietly(fos);
			IOUtils.closeQuietly(bis);
		} else if ("content".equals(fileScheme)) {
			ContentResolver cr = getContext().getContentResolver();
			tempFile = context.getFileStreamPath("temp-card");
			
			InputStream is = cr.openInputStream(uri);
			FileOutputStream fos = new FileOutputStream(tempFile);
			IOUtils.copy(is, fos);
			IOUtils.closeQuietly(fos);
			IOUtils.closeQuietly(is);
		} else {
			// No copy is made for this case; a path that does not exist surfaces as
			// FileNotFoundException during parsing below.
			tempFile = new File(uri.getPath());
		}

		// Missing, non-zip or unreadable files are logged and yield a null pass, which
		// onPassReady reports as a parse error. PassException propagates to onException.
		try {
			// The two narrower catches must stay ahead of the IOException one, since
			// FileNotFoundException and ZipException both extend it.
			return passManager.parsePass(tempFile, true);
		} catch (FileNotFoundException fnfex) {
			Ln.e(fnfex);
		} catch (ZipException zex) {
			Ln.e(zex);
		} catch (IOException ioex) {
			Ln.e(ioex);
		}
		
		return null;
	}

	@Override
	protected void onSuccess(PassInstance pass) {
		deliverPass(pass);
	}

	protected void deliverPass(PassInstance pass) {
		// callback is null once activityDestroyed has run, and the result is then dropped.
		if (callback != null) {
			callback.onPassReady(tempFile, pass);
		}
	}
	
	@Override
	protected void onFinally() {
	}
	
	@Override
	protected void onException(Exception e) {
		// A PassException gets the generic parse-error string; any other exception, such as a
		// failed download, shows its own localized text, which may be null.
		String message = (e instanceof PassException) ? parseErrorMessage : e.getLocalizedMessage();
		Ln.e(e);
		if (callback != null) {
			callback.onError(message);
		}
	}
	
	/**
	 * Runs on the activity's OnDestroyEvent. cancel(true) asks for the background work to be
	 * interrupted, and nulling the callback stops both deliverPass and onException from reaching
	 * the destroyed screen.
	 */
	public void activityDestroyed(@Observes OnDestroyEvent event) {
		cancel(true);
		callback = null;
	}
}
