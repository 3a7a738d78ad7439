/*
 * Stand-in for com.intentia.mc.metadata.view.IList,
 * the maker's view-definition metadata library, which can't be had here.
 * Only the members that tools.generator.dsp.XMLMetaData uses.
 */
package com.intentia.mc.metadata.view;

/**
 * The list (subfile) of a control panel's view.
 */
public interface IList {

	public String getSubfile();

	public IListView[] getListViews();

	/**
	 * The field that holds the row type, or null.
	 */
	public String getRowTypeField();

	public IComboBox getViewSelector();

	public IEntryField getViewEditSelector();
}
