/*
 * Stand-in for com.intentia.movex.mpd.protocol.messages.ErrorMessage,
 * a message of the maker's BCI protocol, which can't be had here.
 * Only the members that mvx.bci and mvx.os.bci use; the wire format is ours (see Wire).
 */
package com.intentia.movex.mpd.protocol.messages;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * An error answer: a code and its text.
 */
public class ErrorMessage implements IMessage {

	public static final int MESSAGE_TYPE = 1;

	private int code;
	private String message;

	public ErrorMessage() {
	}

	public ErrorMessage(int code, String message) {
		this.code = code;
		this.message = message;
	}

	public int getPackageType() {
		return MESSAGE_TYPE;
	}

	public void serialize(OutputStream out) throws IOException {
		DataOutputStream d = Wire.out(out);
		d.writeInt(code);
		Wire.writeString(d, message);
		d.flush();
	}

	public void deserialize(InputStream in) throws IOException {
		DataInputStream d = Wire.in(in);
		code = d.readInt();
		message = Wire.readString(d);
	}
}
