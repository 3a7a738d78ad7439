/*
 * Stand-in for com.intentia.movex.mpd.protocol.messages.GetUserViewpath,
 * a message of the maker's BCI protocol, which can't be had here.
 * Only the members that mvx.bci and mvx.os.bci use; the wire format is ours.
 */
package com.intentia.movex.mpd.protocol.messages;

/**
 * Asks for the view path of a session's user.
 */
public class GetUserViewpath extends SessionRequest {

	public static final int MESSAGE_TYPE = 14;

	public int getPackageType() {
		return MESSAGE_TYPE;
	}
}
