/*
 * Stand-in for com.intentia.mc.metadata.programloader.ProgramLoaderFactory,
 * the maker's view-definition metadata library, which can't be had here.
 * Only the members that tools.generator.dsp.XMLMetaData uses. Its loaders read a view definition
 * XML of this project's own, <program>.xml in a subfolder of the load path (the subfolders
 * XMLPrograms scans):
 *
 * <Program>
 *   <Panel Name="MMA00101" Type="2">           Type 0 control format, 1 skipped, others input
 *     <Field Name="WWITNO" Type="0" Length="15" Digits="0" Decimals="0" RefFile="" RefField=""/>
 *     <Array Name="AR" Fields="WWQT01 WWQT02"/>
 *     <EntryField Name="WWITNO" ReadOnly="false"/>  also Caption (Name), CheckBox and ComboBox
 *     <List Subfile="MMA00102" RowTypeField="W1GULT">
 *       <ViewSelector Name="" ReadOnly=""/>        a combo box; ViewEditSelector an entry field
 *       <ListView VisibleCondition="IN81&amp;!IN82">
 *         <Row>                                   one per row type
 *           <Column Name="W1ITNO" SplitField="S1LINE" SplitSize="15" Width="15" SplitPos="0"
 *                   Type="0" RefFile="" RefField="">   Type: of the constraints (none: alpha)
 *             <EntryField Name="W1ITNO" ReadOnly="true"/>
 *           </Column>
 *         </Row>
 *       </ListView>
 *     </List>
 *   </Panel>
 * </Program>
 *
 * Numbers default to 0, SplitField to Name.
 */
package com.intentia.mc.metadata.programloader;

import java.io.File;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.intentia.mc.metadata.field.IField;
import com.intentia.mc.metadata.panel.IArray;
import com.intentia.mc.metadata.panel.IPanel;
import com.intentia.mc.metadata.program.IProgram;
import com.intentia.mc.metadata.view.ICaption;
import com.intentia.mc.metadata.view.ICheckBox;
import com.intentia.mc.metadata.view.IComboBox;
import com.intentia.mc.metadata.view.IConstraints;
import com.intentia.mc.metadata.view.IEntryField;
import com.intentia.mc.metadata.view.IList;
import com.intentia.mc.metadata.view.IListColumn;
import com.intentia.mc.metadata.view.IListView;
import com.intentia.mc.metadata.view.IViewPanel;

/**
 * Hands out and takes back program loaders.
 */
public class ProgramLoaderFactory {

	public static IProgramLoader create() {
		return new IProgramLoader() {
			public IProgram loadProgram(String xmlLoadPath, String pgmName) {
				File[] folders = new File(xmlLoadPath).listFiles();
				for (int i = 0; folders != null && i < folders.length; i++) {
					File xml = new File(folders[i], pgmName + ".xml");
					if (xml.isFile()) {
						try {
							return new View(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml)
								.getDocumentElement());
						} catch (Exception e) {
							return null;
						}
					}
				}
				return null;
			}
		};
	}

	/**
	 * The stand-in's loaders hold nothing that needs releasing.
	 */
	public static void destroy(IProgramLoader loader) {
	}

	/**
	 * An element of the view definition, seen as the program, panel, field, array, list, list
	 * view, column, constraints or control that it is.
	 */
	private static class View implements IProgram, IPanel, IViewPanel, IField, IArray, IList, IListView,
			IListColumn, IConstraints, IEntryField, ICaption, ICheckBox, IComboBox {

		private Element e;

		View(Element e) {
			this.e = e;
		}

		private String text(String name) {
			return e.hasAttribute(name) ? e.getAttribute(name) : null;
		}

		private int number(String name) {
			return e.hasAttribute(name) ? Integer.parseInt(e.getAttribute(name).trim()) : 0;
		}

		private View[] children(String name) {
			ArrayList list = new ArrayList();
			for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
				if (n instanceof Element && n.getNodeName().equals(name))
					list.add(new View((Element) n));
			return (View[]) list.toArray(new View[list.size()]);
		}

		private View child(String name) {
			View[] v = children(name);
			return v.length == 0 ? null : v[0];
		}

		private View panel(String name) {
			View[] panels = children("Panel");
			for (int i = 0; i < panels.length; i++)
				if (name.equals(panels[i].getName()))
					return panels[i];
			return null;
		}

		public String getName() {
			return text("Name");
		}

		public int getType() {
			return number("Type");
		}

		public boolean isReadOnly() {
			return "true".equals(text("ReadOnly"));
		}

		// program

		public String[] getPanelNames() {
			View[] panels = children("Panel");
			String[] names = new String[panels.length];
			for (int i = 0; i < panels.length; i++)
				names[i] = panels[i].getName();
			return names;
		}

		public IPanel get(String panelName) {
			return panel(panelName);
		}

		public IViewPanel getViewPanel(String panelName) {
			return panel(panelName);
		}

		// panel

		public Object[] getFieldArray() {
			return children("Field");
		}

		public IArray[] getArrays() {
			return children("Array");
		}

		public IEntryField[] getEntryFields() {
			return children("EntryField");
		}

		public ICaption[] getCaptions() {
			return children("Caption");
		}

		public ICheckBox[] getCheckBoxes() {
			return children("CheckBox");
		}

		public IComboBox[] getComboBoxes() {
			return children("ComboBox");
		}

		public IList getList() {
			return child("List");
		}

		// field

		public int getLength() {
			return number("Length");
		}

		public int getNumberOfDigits() {
			return number("Digits");
		}

		public int getNumberOfDecimals() {
			return number("Decimals");
		}

		public String getRefFile() {
			return text("RefFile");
		}

		public String getRefField() {
			return text("RefField");
		}

		// array

		public String[] getArrayFields() {
			return text("Fields").trim().split("\\s+");
		}

		// list

		public String getSubfile() {
			return text("Subfile");
		}

		public IListView[] getListViews() {
			return children("ListView");
		}

		public String getRowTypeField() {
			return text("RowTypeField");
		}

		public IComboBox getViewSelector() {
			return child("ViewSelector");
		}

		public IEntryField getViewEditSelector() {
			return child("ViewEditSelector");
		}

		// list view

		public int getRowTypeCount() {
			return children("Row").length;
		}

		public IListColumn[] getListColumns(int rowType) {
			return children("Row")[rowType].children("Column");
		}

		public IListColumn[] getListColumns() {
			ArrayList list = new ArrayList();
			for (int i = 0; i < getRowTypeCount(); i++) {
				IListColumn[] columns = getListColumns(i);
				for (int j = 0; j < columns.length; j++)
					list.add(columns[j]);
			}
			return (IListColumn[]) list.toArray(new IListColumn[list.size()]);
		}

		public String getVisibleCondition() {
			return text("VisibleCondition");
		}

		// column

		public String getSplitField() {
			return e.hasAttribute("SplitField") ? text("SplitField") : getName();
		}

		public int getSplitSize() {
			return number("SplitSize");
		}

		public int getWidth() {
			return number("Width");
		}

		public int getSplitPos() {
			return number("SplitPos");
		}

		public IConstraints getConstraints() {
			return e.hasAttribute("Type") ? this : null;
		}

		public IEntryField getEntryField() {
			return child("EntryField");
		}
	}
}
