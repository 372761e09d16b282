/*
 * Holds two shared string constants for single and multiple picking.
 */
package com.evvotec.model;

public class Action {
	 // luminous constants
	public static final String ACTION_PICK = "luminous.ACTION_PICK";
	public static final String ACTION_MULTIPLE_PICK = "luminous.ACTION_MULTIPLE_PICK";
}
