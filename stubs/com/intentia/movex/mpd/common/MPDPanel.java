/*
 * Stand-in for com.intentia.movex.mpd.common.MPDPanel,
 * a panel of a BCI script (MPD) of the maker, which can't be had here.
 * Only the members that mvx.os.bci uses.
 */
package com.intentia.movex.mpd.common;

import java.util.ArrayList;
import java.util.List;

/**
 * A panel of a script program: its name (the first character is the panel letter), how it runs
 * and the key that leaves it, and its fields (of MPDField).
 */
public class MPDPanel {

	public String Name;

	/** 998 interactive, 999 interactive on error, 1 interactive to the end; other = batch. */
	public int Mode;

	/** The key pressed on the panel: ENTER, F01..F24, ROLLU, ROLLD, ... */
	public String PXFKey;

	public List Fields = new ArrayList();

	/** Sets the value of the named field, adding the field if the panel lacks it. */
	public void setFieldValue(String name, String value) {
		for (int i = 0; i < Fields.size(); i++) {
			MPDField f = (MPDField) Fields.get(i);
			if (name.equals(f.Name)) {
				f.Value = value;
				return;
			}
		}
		Fields.add(new MPDField(name, value));
	}
}
