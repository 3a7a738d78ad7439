/*
 * Stand-in for com.intentia.mc.metadata.programloader.IProgramLoader,
 * the maker's view-definition metadata library, which can't be had here.
 * Only the members that tools.generator.dsp.XMLMetaData uses.
 */
package com.intentia.mc.metadata.programloader;

import com.intentia.mc.metadata.program.IProgram;

/**
 * Loads the view definition of a program.
 */
public interface IProgramLoader {

	/**
	 * Reads the view definition of pgmName under xmlLoadPath; null if it can't be loaded.
	 */
	public IProgram loadProgram(String xmlLoadPath, String pgmName);
}
