/*
 * Stand-in for com.intentia.movex.mpd.common.MPD,
 * the maker's BCI script ("MPD"), which can't be had here.
 * Only the members that mvx.bci and mvx.os.bci use.
 */
package com.intentia.movex.mpd.common;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A BCI script: the main program with its panels, fields and called programs, and properties
 * (CONO, DIVI, LANG, and INTERACTIVE_HOST / INTERACTIVE_PORT of the ME client that takes over
 * the interactive panels).
 */
public class MPD {

	public static final String INTERACTIVE_HOST = "INTERACTIVE_HOST";
	public static final String INTERACTIVE_PORT = "INTERACTIVE_PORT";

	public String Name;

	public MPDProgram MainProgram;

	private Map properties = new TreeMap();

	/** The properties by name, in name order. */
	public Map getProperties() {
		return properties;
	}

	public String getProperty(String name) {
		return (String) properties.get(name);
	}

	public void setProperty(String name, String value) {
		properties.put(name, value);
	}

	/** True when the script names an ME client for its interactive panels. */
	public boolean isInteractive() {
		return getInteractiveHost() != null && getInteractivePort() > 0;
	}

	public String getInteractiveHost() {
		return getProperty(INTERACTIVE_HOST);
	}

	/** The port of the ME client, or -1 when not given. */
	public int getInteractivePort() {
		String port = getProperty(INTERACTIVE_PORT);
		if (port == null) {
			return -1;
		}
		try {
			return Integer.parseInt(port.trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/** The script as XML, for logs. */
	public String toXML() {
		StringBuffer sb = new StringBuffer();
		sb.append("<MPD Name=\"").append(escape(Name)).append("\">\n");
		Iterator it = properties.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry e = (Map.Entry) it.next();
			sb.append("  <Property Name=\"").append(escape((String) e.getKey()))
				.append("\" Value=\"").append(escape((String) e.getValue())).append("\"/>\n");
		}
		if (MainProgram != null) {
			appendProgram(sb, MainProgram, "  ");
		}
		sb.append("</MPD>\n");
		return sb.toString();
	}

	private static void appendProgram(StringBuffer sb, MPDProgram pgm, String indent) {
		sb.append(indent).append("<Program Name=\"").append(escape(pgm.Name)).append("\">\n");
		List panels = pgm.Panels;
		for (int i = 0; i < panels.size(); i++) {
			MPDPanel p = (MPDPanel) panels.get(i);
			sb.append(indent).append("  <Panel Name=\"").append(escape(p.Name))
				.append("\" Mode=\"").append(p.Mode)
				.append("\" PXFKey=\"").append(escape(p.PXFKey)).append("\">\n");
			for (int j = 0; j < p.Fields.size(); j++) {
				MPDField f = (MPDField) p.Fields.get(j);
				sb.append(indent).append("    <Field Name=\"").append(escape(f.Name))
					.append("\" Value=\"").append(escape(f.Value)).append("\"/>\n");
			}
			sb.append(indent).append("  </Panel>\n");
		}
		for (int i = 0; i < pgm.Programs.size(); i++) {
			appendProgram(sb, (MPDProgram) pgm.Programs.get(i), indent + "  ");
		}
		sb.append(indent).append("</Program>\n");
	}

	private static String escape(String s) {
		if (s == null) {
			return "";
		}
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '&': sb.append("&amp;"); break;
				case '"': sb.append("&quot;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
