/*
 * Stand-in for com.intentia.movex.mpd.protocol.messages.Logon3Request,
 * a message of the maker's BCI protocol, which can't be had here.
 * Only the members that mvx.bci and mvx.os.bci use; the wire format is ours.
 */
package com.intentia.movex.mpd.protocol.messages;

/**
 * Logon of an untrusted user in a company and division (the password is always checked).
 */
public class Logon3Request extends Logon2Request {

	public static final int MESSAGE_TYPE = 20;

	public int getPackageType() {
		return MESSAGE_TYPE;
	}
}
