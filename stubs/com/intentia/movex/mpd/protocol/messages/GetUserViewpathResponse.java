/*
 * Stand-in for com.intentia.movex.mpd.protocol.messages.GetUserViewpathResponse,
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
 * The view path, entries joined with ";".
 */
public class GetUserViewpathResponse implements IMessage {

	public static final int MESSAGE_TYPE = 15;

	private String viewpath;

	public void setViewpath(String viewpath) {
		this.viewpath = viewpath;
	}

	public int getPackageType() {
		return MESSAGE_TYPE;
	}

	public void serialize(OutputStream out) throws IOException {
		DataOutputStream d = Wire.out(out);
		Wire.writeString(d, viewpath);
		d.flush();
	}

	public void deserialize(InputStream in) throws IOException {
		DataInputStream d = Wire.in(in);
		viewpath = Wire.readString(d);
	}
}
