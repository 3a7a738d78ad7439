/*
 * Stand-in for com.intentia.mc.metadata.panel.IArray,
 * the maker's view-definition metadata library, which can't be had here.
 * Only the members that tools.generator.dsp.XMLMetaData uses.
 */
package com.intentia.mc.metadata.panel;

/**
 * An array of a panel: its name and the names of its fields in index order.
 */
public interface IArray {

	public String getName();

	public String[] getArrayFields();
}
