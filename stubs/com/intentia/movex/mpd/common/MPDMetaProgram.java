/*
 * Stand-in for com.intentia.movex.mpd.common.MPDMetaProgram,
 * the maker's description of a program for BCI clients, which can't be had here.
 * Only the members that mvx.bci uses.
 */
package com.intentia.movex.mpd.common;

import java.util.ArrayList;
import java.util.List;

/**
 * A program with its panels (of MPDMetaPanel).
 */
public class MPDMetaProgram {

	public String Name;

	public List Panels = new ArrayList();
}
