/*
 * Stand-in for com.intentia.mc.metadata.view.IEntryField,
 * the maker's view-definition metadata library, which can't be had here.
 * Only the members that tools.generator.dsp.XMLMetaData uses.
 */
package com.intentia.mc.metadata.view;

/**
 * An entry field of a view.
 */
public interface IEntryField {

	public String getName();

	public boolean isReadOnly();
}
