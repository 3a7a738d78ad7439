/*
 * Stand-in for com.intentia.movex.mpd.protocol.messages.GetMPDInfo,
 * a message of the maker's BCI protocol, which can't be had here.
 * Only the members that mvx.bci and mvx.os.bci use; the wire format is ours.
 */
package com.intentia.movex.mpd.protocol.messages;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Asks for the description of a program.
 */
public class GetMPDInfo implements IMessage {

	public static final int MESSAGE_TYPE = 10;

	private String sessionId;
	private String program;

	public String getSessionId() {
		return sessionId;
	}

	public String getProgram() {
		return program;
	}

	public int getPackageType() {
		return MESSAGE_TYPE;
	}

	public void serialize(OutputStream out) throws IOException {
		DataOutputStream d = Wire.out(out);
		Wire.writeString(d, sessionId);
		Wire.writeString(d, program);
		d.flush();
	}

	public void deserialize(InputStream in) throws IOException {
		DataInputStream d = Wire.in(in);
		sessionId = Wire.readString(d);
		program = Wire.readString(d);
	}
}
