/*
 * Part of the stand-ins for com.intentia.movex.mpd.protocol.messages, the maker's BCI protocol,
 * which can't be had here: the wire form the stand-in messages share. It only has to agree
 * between the BCI client side (mvx.bci.BCIEntry, Connection) and BCISession.
 */
package com.intentia.movex.mpd.protocol.messages;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import com.intentia.movex.mpd.common.MPD;
import com.intentia.movex.mpd.common.MPDField;
import com.intentia.movex.mpd.common.MPDMetaField;
import com.intentia.movex.mpd.common.MPDMetaPanel;
import com.intentia.movex.mpd.common.MPDMetaProgram;
import com.intentia.movex.mpd.common.MPDPanel;
import com.intentia.movex.mpd.common.MPDProgram;

/**
 * Strings go as a presence flag and UTF, lists as a count and their elements. A script (MPD):
 * its name, its properties, then its main program; a program: its name, its panels (name, mode,
 * key, fields with their values), then the programs it calls.
 */
class Wire {

	static DataOutputStream out(OutputStream out) {
		return out instanceof DataOutputStream ? (DataOutputStream) out : new DataOutputStream(out);
	}

	static DataInputStream in(InputStream in) {
		return in instanceof DataInputStream ? (DataInputStream) in : new DataInputStream(in);
	}

	static void writeString(DataOutputStream out, String s) throws IOException {
		out.writeBoolean(s != null);
		if (s != null)
			out.writeUTF(s);
	}

	static String readString(DataInputStream in) throws IOException {
		return in.readBoolean() ? in.readUTF() : null;
	}

	static void writeMPD(DataOutputStream out, MPD mpd) throws IOException {
		writeString(out, mpd.Name);
		Map properties = mpd.getProperties();
		out.writeInt(properties.size());
		for (Iterator it = properties.entrySet().iterator(); it.hasNext();) {
			Map.Entry e = (Map.Entry) it.next();
			writeString(out, (String) e.getKey());
			writeString(out, (String) e.getValue());
		}
		out.writeBoolean(mpd.MainProgram != null);
		if (mpd.MainProgram != null)
			writeProgram(out, mpd.MainProgram);
	}

	static MPD readMPD(DataInputStream in) throws IOException {
		MPD mpd = new MPD();
		mpd.Name = readString(in);
		for (int n = in.readInt(); n > 0; n--)
			mpd.setProperty(readString(in), readString(in));
		if (in.readBoolean())
			mpd.MainProgram = readProgram(in);
		return mpd;
	}

	private static void writeProgram(DataOutputStream out, MPDProgram pgm) throws IOException {
		writeString(out, pgm.Name);
		out.writeInt(pgm.Panels.size());
		for (int i = 0; i < pgm.Panels.size(); i++) {
			MPDPanel p = (MPDPanel) pgm.Panels.get(i);
			writeString(out, p.Name);
			out.writeInt(p.Mode);
			writeString(out, p.PXFKey);
			out.writeInt(p.Fields.size());
			for (int j = 0; j < p.Fields.size(); j++) {
				MPDField f = (MPDField) p.Fields.get(j);
				writeString(out, f.Name);
				writeString(out, f.Value);
			}
		}
		out.writeInt(pgm.Programs.size());
		for (int i = 0; i < pgm.Programs.size(); i++)
			writeProgram(out, (MPDProgram) pgm.Programs.get(i));
	}

	private static MPDProgram readProgram(DataInputStream in) throws IOException {
		MPDProgram pgm = new MPDProgram();
		pgm.Name = readString(in);
		for (int n = in.readInt(); n > 0; n--) {
			MPDPanel p = new MPDPanel();
			p.Name = readString(in);
			p.Mode = in.readInt();
			p.PXFKey = readString(in);
			for (int m = in.readInt(); m > 0; m--)
				p.Fields.add(new MPDField(readString(in), readString(in)));
			pgm.Panels.add(p);
		}
		for (int n = in.readInt(); n > 0; n--)
			pgm.Programs.add(readProgram(in));
		return pgm;
	}

	static void writeMeta(DataOutputStream out, MPDMetaProgram pgm) throws IOException {
		out.writeBoolean(pgm != null);
		if (pgm == null)
			return;
		writeString(out, pgm.Name);
		out.writeInt(pgm.Panels.size());
		for (int i = 0; i < pgm.Panels.size(); i++) {
			MPDMetaPanel p = (MPDMetaPanel) pgm.Panels.get(i);
			writeString(out, p.Name);
			out.writeInt(p.Fields.size());
			for (int j = 0; j < p.Fields.size(); j++) {
				MPDMetaField f = (MPDMetaField) p.Fields.get(j);
				writeString(out, f.Name);
				writeString(out, f.Description);
				out.writeInt(f.Kind);
				out.writeInt(f.DataType);
				out.writeInt(f.Length);
			}
		}
	}

	static MPDMetaProgram readMeta(DataInputStream in) throws IOException {
		if (!in.readBoolean())
			return null;
		MPDMetaProgram pgm = new MPDMetaProgram();
		pgm.Name = readString(in);
		for (int n = in.readInt(); n > 0; n--) {
			MPDMetaPanel p = new MPDMetaPanel();
			p.Name = readString(in);
			for (int m = in.readInt(); m > 0; m--) {
				MPDMetaField f = new MPDMetaField();
				f.Name = readString(in);
				f.Description = readString(in);
				f.Kind = in.readInt();
				f.DataType = in.readInt();
				f.Length = in.readInt();
				p.Fields.add(f);
			}
			pgm.Panels.add(p);
		}
		return pgm;
	}

	static void writeList(DataOutputStream out, List strings) throws IOException {
		out.writeInt(strings.size());
		for (int i = 0; i < strings.size(); i++)
			writeString(out, (String) strings.get(i));
	}

	static void readList(DataInputStream in, List strings) throws IOException {
		for (int n = in.readInt(); n > 0; n--)
			strings.add(readString(in));
	}
}
