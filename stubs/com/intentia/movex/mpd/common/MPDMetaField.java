/*
 * Stand-in for com.intentia.movex.mpd.common.MPDMetaField,
 * the maker's description of a display field for BCI clients, which can't be had here.
 * Only the members that mvx.bci.DSPMeta uses.
 */
package com.intentia.movex.mpd.common;

/**
 * A field of a panel: name, description (message text), kind, data type and length.
 */
public class MPDMetaField {

	public String Name;
	public String Description;
	public int Kind;
	public int DataType;
	public int Length;
}
