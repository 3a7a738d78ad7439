/*
 * Stand-in for com.intentia.movex.mpd.protocol.messages.LogonRequest,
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
 * Logon of a user.
 */
public class LogonRequest implements IMessage {

	public static final int MESSAGE_TYPE = 2;

	private String username;
	private String password;

	public LogonRequest() {
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	public int getPackageType() {
		return MESSAGE_TYPE;
	}

	public void serialize(OutputStream out) throws IOException {
		DataOutputStream d = Wire.out(out);
		Wire.writeString(d, username);
		Wire.writeString(d, password);
		d.flush();
	}

	public void deserialize(InputStream in) throws IOException {
		DataInputStream d = Wire.in(in);
		username = Wire.readString(d);
		password = Wire.readString(d);
	}
}
