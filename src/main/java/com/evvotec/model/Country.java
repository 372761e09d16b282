/*
 * Plain holder pairing a country's numeric id with its name.
 */
package com.evvotec.model;

public class Country {

	public int  id;
	public String name;
}
