/*
 * Stand-in for com.intentia.movex.mpd.common.MPDMetaPanel,
 * the maker's description of a panel for BCI clients, which can't be had here.
 * Only the members that mvx.bci.DSPMeta uses.
 */
package com.intentia.movex.mpd.common;

import java.util.ArrayList;
import java.util.List;

/**
 * A panel of a program with its fields (of MPDMetaField).
 */
public class MPDMetaPanel {

	public String Name;

	public List Fields = new ArrayList();
}
