/*
 * Stand-in for com.intentia.movex.mpd.common.MPDField,
 * a field of a BCI script (MPD) of the maker, which can't be had here.
 * Only the members that mvx.os.bci uses, plus the value it carries.
 */
package com.intentia.movex.mpd.common;

/**
 * A field of a panel of a script, with its value (input from the script, or returned).
 */
public class MPDField {

	public String Name;

	/** The value of the field; null when not given. */
	public String Value;

	public MPDField() {
	}

	public MPDField(String name, String value) {
		Name = name;
		Value = value;
	}
}
