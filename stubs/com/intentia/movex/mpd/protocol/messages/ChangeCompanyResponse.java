/*
 * Stand-in for com.intentia.movex.mpd.protocol.messages.ChangeCompanyResponse,
 * a message of the maker's BCI protocol, which can't be had here.
 * Only the members that mvx.bci and mvx.os.bci use; the wire format is ours.
 */
package com.intentia.movex.mpd.protocol.messages;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Answer to a change of company.
 */
public class ChangeCompanyResponse implements IMessage {

	public static final int MESSAGE_TYPE = 19;

	public int getPackageType() {
		return MESSAGE_TYPE;
	}

	public void serialize(OutputStream out) throws IOException {
		// no fields
	}

	public void deserialize(InputStream in) throws IOException {
		// no fields
	}
}
