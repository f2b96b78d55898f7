/*
 * Supplies the drawable shown as the marketplace logo.
 */
package com.melnofen.community.fsusd;

public class Marketplace {
	public static int logoImage() {
		return R.drawable.ic_marketplace;
	}
}
