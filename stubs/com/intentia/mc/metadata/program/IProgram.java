/*
 * Stand-in for com.intentia.mc.metadata.program.IProgram,
 * the maker's view-definition metadata library, which can't be had here.
 * Only the members that tools.generator.dsp.XMLMetaData uses.
 */
package com.intentia.mc.metadata.program;

import com.intentia.mc.metadata.panel.IPanel;
import com.intentia.mc.metadata.view.IViewPanel;

/**
 * The view definition of one program: its panels (record formats) by name.
 */
public interface IProgram {

	public String[] getPanelNames();

	public IPanel get(String panelName);

	public IViewPanel getViewPanel(String panelName);
}
