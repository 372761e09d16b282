/*
 * Plain holder for one country's rate, with breakdown and price kept as text.
 */
package com.evvotec.model;

public class Rate {

	public String country;
	public String breakdown;
	public String price;

}
