/*
 * Returns a new AdRequest built with no options set on the builder.
 */
package com.alrofen.another_radio.util;

import com.google.android.gms.ads.AdRequest;

/**
 * Builds the request that every ad load uses.
 */
public class AdRequestFactory {
	public static AdRequest build() {
		return new AdRequest.Builder().build();
	}
}
