/*
 * An event that carries one merchant id, set at construction.
 */
package com.oblavo.android.ui;

	public class MerchantEvent {
		private final String merchantId; 

		public MerchantEvent(String merchantId) {
			this.merchantId = merchantId;
		}

		public String getMerchantId() {
			return merchantId;
		}
}
