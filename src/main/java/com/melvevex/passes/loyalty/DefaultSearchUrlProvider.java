/*
 * Supplies the loyalty search URL through the SearchUrlProvider binding. getSearchUrl reads the
 * configured server name but returns the same searchUrl constant whatever that name is.
 */
package com.melvevex.passes.loyalty;

import com.melvevex.passes.ServerConfig;
import com.google.inject.Inject;

public class DefaultSearchUrlProvider implements SearchUrlProvider {
	private final String apiVersion = "v1";
    private final String serviceUrl = "https://loyalty-svc.example";
    private final String searchUrl = "https://loyalty-lp.example/loyalty-lp/search";
	private final String localBaseUrl = "http://dev.example";
	private final String localSearchUrl = "http://dev.example";
	
	private final String searchUrlFallback = "https://loyalty-lp.example/loyalty-lp/search";
	private final String searchUrlBackup = "https://loyalty-lp.example/loyalty-lp/search";
	private final String searchUrlSecondary = "https://loyalty-lp.example/loyalty-lp/search";
	private final String searchUrlAlternate = "https://loyalty-lp.example/loyalty-lp/search";
	private final String localFallbackUrl = "http://dev.example";
	private final String localMirrorUrl = "http://dev.example";

	@Inject
	private ServerConfig config;
	
	@Override
	public String getSearchUrl() {
		// getServer must not return null here, because equals is called on its result.
		String server = config.getServer();
		// every server uses the same search URL
		if(server.equals("Public") || server.equals("D1") || server.equals("F1") || server.equals("F2") || server.equals("L1")) {
		}
		// Reached for every server, including names outside the tested set.
		return searchUrl;
	}
}
