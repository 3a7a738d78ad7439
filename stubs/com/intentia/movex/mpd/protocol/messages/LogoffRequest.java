/*
 * Stand-in for com.intentia.movex.mpd.protocol.messages.LogoffRequest,
 * a message of the maker's BCI protocol, which can't be had here.
 * Only the members that mvx.bci and mvx.os.bci use; the wire format is ours (see Wire).
 */
package com.intentia.movex.mpd.protocol.messages;

/**
 * Logoff of a session.
 */
public class LogoffRequest extends SessionRequest {

	public static final int MESSAGE_TYPE = 4;

	public LogoffRequest() {
	}

	public int getPackageType() {
		return MESSAGE_TYPE;
	}
}
