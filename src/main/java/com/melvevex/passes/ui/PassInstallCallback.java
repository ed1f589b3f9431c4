/*
 * Steps the install flow reports to the install screen: a parsed pass with its file, a
 * verification result, and error or fatal-error messages.
 */
package com.melvevex.passes.ui;

import com.melvevex.passes.pass.PassInstance;

import java.io.File;

interface PassInstallCallback {
	void onPassReady(File file, PassInstance pass);
	void onInstallFinished(Boolean verified);
	void onError(String message);
	void onFatalError(String message);
}
