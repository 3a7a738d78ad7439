/*
 * Stand-in for com.intentia.mc.metadata.view.IListView,
 * the maker's view-definition metadata library, which can't be had here.
 * Only the members that tools.generator.dsp.XMLMetaData uses.
 */
package com.intentia.mc.metadata.view;

/**
 * One view of a list, with its columns per row type.
 */
public interface IListView {

	public int getRowTypeCount();

	public IListColumn[] getListColumns(int rowType);

	public IListColumn[] getListColumns();

	/**
	 * An indicator expression such as "IN81&!IN82", or null.
	 */
	public String getVisibleCondition();
}
