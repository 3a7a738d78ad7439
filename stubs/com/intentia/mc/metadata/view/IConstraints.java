/*
 * Stand-in for com.intentia.mc.metadata.view.IConstraints,
 * the maker's view-definition metadata library, which can't be had here.
 * Only the members that tools.generator.dsp.XMLMetaData uses.
 */
package com.intentia.mc.metadata.view;

/**
 * The input constraints of a list column.
 */
public interface IConstraints {

	/**
	 * 0 = alpha, others numeric.
	 */
	public int getType();
}
