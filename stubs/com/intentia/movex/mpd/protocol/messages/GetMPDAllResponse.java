/*
 * Stand-in for com.intentia.movex.mpd.protocol.messages.GetMPDAllResponse,
 * a message of the maker's BCI protocol, which can't be had here.
 * Only the members that mvx.bci and mvx.os.bci use; the wire format is ours.
 */
package com.intentia.movex.mpd.protocol.messages;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The names of the programs.
 */
public class GetMPDAllResponse implements IMessage {

	public static final int MESSAGE_TYPE = 9;

	private List programNames = new ArrayList();

	public void addProgramName(String name) {
		programNames.add(name);
	}

	public int getPackageType() {
		return MESSAGE_TYPE;
	}

	public void serialize(OutputStream out) throws IOException {
		DataOutputStream d = Wire.out(out);
		Wire.writeList(d, programNames);
		d.flush();
	}

	public void deserialize(InputStream in) throws IOException {
		DataInputStream d = Wire.in(in);
		programNames.clear();
		Wire.readList(d, programNames);
	}
}
