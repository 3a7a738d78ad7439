/*
 * Stand-in for com.intentia.movex.mpd.protocol.messages.ExecuteRequest,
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
 * Runs a script (MPD) in a session.
 */
public class ExecuteRequest implements IMessage {

	public static final int MESSAGE_TYPE = 6;

	private String sessionId;

	private MPD mpd;

	public ExecuteRequest() {
	}

	public MPD getMPD() {
		return mpd;
	}

	public String getSessionId() {
		return sessionId;
	}

	public int getPackageType() {
		return MESSAGE_TYPE;
	}

	public void serialize(OutputStream out) throws IOException {
		DataOutputStream d = Wire.out(out);
		Wire.writeString(d, sessionId);
		Wire.writeMPD(d, mpd);
		d.flush();
	}

	public void deserialize(InputStream in) throws IOException {
		DataInputStream d = Wire.in(in);
		sessionId = Wire.readString(d);
		mpd = Wire.readMPD(d);
	}
}
