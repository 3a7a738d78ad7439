/*
 * Stand-in for com.intentia.mc.metadata.programloader.ProgramLoaderFactory,
 * the maker's view-definition metadata library, which can't be had here.
 * Only the members that tools.generator.dsp.XMLMetaData uses.
 */
package com.intentia.mc.metadata.programloader;

/**
 * Hands out and takes back program loaders.
 */
public class ProgramLoaderFactory {

	public static IProgramLoader create() {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	/**
	 * The stand-in's loaders hold nothing that needs releasing.
	 */
	public static void destroy(IProgramLoader loader) {
	}
}
