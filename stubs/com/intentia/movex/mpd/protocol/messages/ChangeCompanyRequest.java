/*
 * Stand-in for com.intentia.movex.mpd.protocol.messages.ChangeCompanyRequest,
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
 * Moves a session to another company and division.
 */
public class ChangeCompanyRequest implements IMessage {

	public static final int MESSAGE_TYPE = 18;

	private String sessionId;
	private String company;
	private String division;

	public String getSessionId() {
		return sessionId;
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
		Wire.writeString(d, sessionId);
		Wire.writeString(d, company);
		Wire.writeString(d, division);
		d.flush();
	}

	public void deserialize(InputStream in) throws IOException {
		DataInputStream d = Wire.in(in);
		sessionId = Wire.readString(d);
		company = Wire.readString(d);
		division = Wire.readString(d);
	}
}
