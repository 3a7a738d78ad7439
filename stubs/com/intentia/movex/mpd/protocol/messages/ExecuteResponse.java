/*
 * Stand-in for com.intentia.movex.mpd.protocol.messages.ExecuteResponse,
 * a message of the maker's BCI protocol, which can't be had here.
 * Only the members that mvx.bci and mvx.os.bci use; the wire format is ours (see Wire).
 */
package com.intentia.movex.mpd.protocol.messages;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import com.intentia.movex.mpd.common.MPD;

/**
 * Answer to an execute: the script with the returned values.
 */
public class ExecuteResponse implements IMessage {

	public static final int MESSAGE_TYPE = 7;

	private MPD mpd;

	public void setMPD(MPD mpd) {
		this.mpd = mpd;
	}

	public int getPackageType() {
		return MESSAGE_TYPE;
	}

	public void serialize(OutputStream out) throws IOException {
		DataOutputStream d = Wire.out(out);
		Wire.writeMPD(d, mpd);
		d.flush();
	}

	public void deserialize(InputStream in) throws IOException {
		DataInputStream d = Wire.in(in);
		mpd = Wire.readMPD(d);
	}
}
