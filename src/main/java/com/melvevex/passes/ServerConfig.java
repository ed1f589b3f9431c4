/*
 * Fixed server choice: getServer always returns the constant Public.
 */
package com.melvevex.passes;

/**
 * The server set the app talks to.
 */
public class ServerConfig {

	public String getServer() {
		return "Public";
	}
}
