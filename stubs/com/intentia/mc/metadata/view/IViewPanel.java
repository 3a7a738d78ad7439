/*
 * Stand-in for com.intentia.mc.metadata.view.IViewPanel,
 * the maker's view-definition metadata library, which can't be had here.
 * Only the members that tools.generator.dsp.XMLMetaData uses.
 */
package com.intentia.mc.metadata.view;

/**
 * The view (screen layout) of a panel. Each getter may give null.
 */
public interface IViewPanel {

	public IEntryField[] getEntryFields();

	public ICaption[] getCaptions();

	public ICheckBox[] getCheckBoxes();

	public IComboBox[] getComboBoxes();

	public IList getList();
}
