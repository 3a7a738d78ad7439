/*
 * Stand-in for com.intentia.movex.mpd.common.MPDProgram,
 * a program of a BCI script (MPD) of the maker, which can't be had here.
 * Only the members that mvx.os.bci uses.
 */
package com.intentia.movex.mpd.common;

import java.util.ArrayList;
import java.util.List;

/**
 * A program of a script: its panels in run order (of MPDPanel) and the programs it calls (of
 * MPDProgram).
 */
public class MPDProgram {

	public String Name;

	public List Programs = new ArrayList();

	public List Panels = new ArrayList();

	/** The value of the named field: the first one given on any panel, or null. */
	public String getFieldValue(String name) {
		for (int i = 0; i < Panels.size(); i++) {
			List fields = ((MPDPanel) Panels.get(i)).Fields;
			for (int j = 0; j < fields.size(); j++) {
				MPDField f = (MPDField) fields.get(j);
				if (name.equals(f.Name) && f.Value != null) {
					return f.Value;
				}
			}
		}
		return null;
	}
}
