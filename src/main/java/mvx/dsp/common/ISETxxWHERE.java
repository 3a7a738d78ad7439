package mvx.dsp.common;

import mvx.util.MvxString;

/**
 * Supplies the SETxx WHERE selection of a file read through a display (registered with
 * IDB.addSETxxWHERE). Generated display classes implement it.
 */
public interface ISETxxWHERE {

	/** The selection for the file and logical file, or null when none applies. */
	MvxString getWHERE(String MDBName, String LogicFileID);
}
