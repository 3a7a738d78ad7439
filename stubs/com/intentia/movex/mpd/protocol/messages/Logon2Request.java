/*
 * Stand-in for com.intentia.movex.mpd.protocol.messages.Logon2Request,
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
 * Logon of a user in a company and division.
 */
public class Logon2Request implements IMessage {

	public static final int MESSAGE_TYPE = 16;

	private String username;
	private String password;
	private String company;
	private String division;

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	public String getCompany() {
		return company;
	}

	public String getDivision() {
		return division;
	}

	public int getPackageType() {
		return MESSAGE_TYPE;
	}

	public void serialize(OutputStream out) throws IOException {
		DataOutputStream d = Wire.out(out);
		Wire.writeString(d, username);
		Wire.writeString(d, password);
		Wire.writeString(d, company);
		Wire.writeString(d, division);
		d.flush();
	}

	public void deserialize(InputStream in) throws IOException {
		DataInputStream d = Wire.in(in);
		username = Wire.readString(d);
		password = Wire.readString(d);
		company = Wire.readString(d);
		division = Wire.readString(d);
	}
}
