package com.oblavo.android.service;

/**
 * Implementations should be thread safe.
 */
public interface InstallationIdProvider {
	/**
	 * Must return the same id on every call for an install.
	 */
	String getInstallationId();
}
