/*
 * Stand-in for com.intentia.mc.metadata.view.IComboBox,
 * the maker's view-definition metadata library, which can't be had here.
 * Only the members that tools.generator.dsp.XMLMetaData uses.
 */
package com.intentia.mc.metadata.view;

/**
 * A combo box of a view.
 */
public interface IComboBox {

	public String getName();

	public boolean isReadOnly();
}
