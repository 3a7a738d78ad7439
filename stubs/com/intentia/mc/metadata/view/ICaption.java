/*
 * Stand-in for com.intentia.mc.metadata.view.ICaption,
 * the maker's view-definition metadata library, which can't be had here.
 * Only the members that tools.generator.dsp.XMLMetaData uses.
 */
package com.intentia.mc.metadata.view;

/**
 * A caption (output text) of a view.
 */
public interface ICaption {

	public String getName();
}
