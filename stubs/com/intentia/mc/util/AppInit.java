/*
 * Stand-in for com.intentia.mc.util.AppInit,
 * the start-up of the maker's view-definition metadata library, which can't be had here.
 * Only the members that tools.generator.dsp.XMLMetaData uses.
 */
package com.intentia.mc.util;


/**
 * Sets up the metadata library before its first use.
 */
public class AppInit {

	/**
	 * The stand-in keeps no global state, so there is nothing to set up.
	 */
	public static void initialize() {
	}
}
