/*
 * Stand-in for com.intentia.mc.metadata.view.ICheckBox,
 * the maker's view-definition metadata library, which can't be had here.
 * Only the members that tools.generator.dsp.XMLMetaData uses.
 */
package com.intentia.mc.metadata.view;

/**
 * A check box of a view.
 */
public interface ICheckBox {

	public String getName();

	public boolean isReadOnly();
}
