// Billing helper class, written for MainActivity's calls: one product's details, as the store's JSON.
package com.example.android.trivialdrivesample.util;

public class SkuDetails {
	private final String mJson;

	SkuDetails(String json) {
		// Kept unparsed: no price.
		mJson = json;
	}

	public String getJson() {
		return mJson;
	}
}
