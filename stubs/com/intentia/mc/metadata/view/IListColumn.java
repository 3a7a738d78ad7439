/*
 * Stand-in for com.intentia.mc.metadata.view.IListColumn,
 * the maker's view-definition metadata library, which can't be had here.
 * Only the members that tools.generator.dsp.XMLMetaData uses.
 */
package com.intentia.mc.metadata.view;

/**
 * A column of a list view.
 */
public interface IListColumn {

	public String getName();

	public String getSplitField();

	public int getSplitSize();

	public int getWidth();

	public int getSplitPos();

	public IConstraints getConstraints();

	public IEntryField getEntryField();

	public String getRefFile();

	public String getRefField();
}
