/*
 * Stand-in for com.intentia.mc.metadata.panel.IPanel,
 * the maker's view-definition metadata library, which can't be had here.
 * Only the members that tools.generator.dsp.XMLMetaData uses.
 */
package com.intentia.mc.metadata.panel;

/**
 * A panel (record format) with its fields and arrays.
 */
public interface IPanel {

	/**
	 * The fields, as com.intentia.mc.metadata.field.IField objects.
	 */
	public Object[] getFieldArray();

	/**
	 * May be null.
	 */
	public IArray[] getArrays();

	/**
	 * 0 = control format, 1 = a panel DSPGen skips, others = input panels.
	 */
	public int getType();
}
