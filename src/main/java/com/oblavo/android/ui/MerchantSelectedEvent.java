package com.oblavo.android.ui;

/**
 * The category chosen in the category dialog (null for all merchants) and the search prompt that
 * goes with it.
 */
public class MerchantSelectedEvent {
	private final String category;
	private final String prompt;

	public MerchantSelectedEvent(String category, String prompt) {
		this.category = category;
		this.prompt = prompt;
	}

	public String getCategory() {
		return category;
	}

	public String getPrompt() {
		return prompt;
	}
}
