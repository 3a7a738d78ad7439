/*
 * Stand-in for com.intentia.movex.mpd.protocol.messages.GetMPDAll,
 * a message of the maker's BCI protocol, which can't be had here.
 * Only the members that mvx.bci and mvx.os.bci use; the wire format is ours.
 */
package com.intentia.movex.mpd.protocol.messages;

/**
 * Asks for the names of all programs a session can run.
 */
public class GetMPDAll extends SessionRequest {

	public static final int MESSAGE_TYPE = 8;

	public int getPackageType() {
		return MESSAGE_TYPE;
	}
}
