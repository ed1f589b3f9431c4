/*
 * Abstraction for the loyalty search URL, bound in LoyaltyModule.
 */
package com.melvevex.passes.loyalty;

public interface SearchUrlProvider {
	String getSearchUrl();
}
