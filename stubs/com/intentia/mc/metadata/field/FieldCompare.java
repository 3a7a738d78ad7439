/*
 * Stand-in for com.intentia.mc.metadata.field.FieldCompare,
 * the maker's view-definition metadata library, which can't be had here.
 * Only the members that tools.generator.dsp.XMLMetaData uses.
 */
package com.intentia.mc.metadata.field;

import java.util.Comparator;

/**
 * Orders the IField objects of a panel.
 */
public class FieldCompare implements Comparator {

	public FieldCompare(int order) {
	}

	/**
	 * Order 0, the one the callers ask for, sorts by field name; the stand-in's fields have no
	 * other order.
	 */
	public int compare(Object o1, Object o2) {
		return ((IField) o1).getName().compareTo(((IField) o2).getName());
	}
}
