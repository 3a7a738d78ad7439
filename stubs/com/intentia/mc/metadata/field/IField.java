/*
 * Stand-in for com.intentia.mc.metadata.field.IField,
 * the maker's view-definition metadata library, which can't be had here.
 * Only the members that tools.generator.dsp.XMLMetaData uses.
 */
package com.intentia.mc.metadata.field;

/**
 * A field of a panel.
 */
public interface IField {

	public String getName();

	/**
	 * 0 = alpha, others numeric.
	 */
	public int getType();

	public int getLength();

	public int getNumberOfDigits();

	public int getNumberOfDecimals();

	public String getRefFile();

	public String getRefField();
}
