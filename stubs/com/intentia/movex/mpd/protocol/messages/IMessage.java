/*
 * Stand-in for com.intentia.movex.mpd.protocol.messages.IMessage,
 * a message of the maker's BCI protocol, which can't be had here.
 * Only the members that mvx.bci and mvx.os.bci use; the wire format is ours.
 */
package com.intentia.movex.mpd.protocol.messages;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A message of the BCI protocol. On the wire the package type (an int) comes first, written by
 * the sender before serialize and read by the receiver before deserialize.
 */
public interface IMessage {

	/** The package type: requests are even, their responses one more; 1 is an error. */
	int getPackageType();

	/** Writes the message body. */
	void serialize(OutputStream out) throws IOException;

	/** Reads the message body. */
	void deserialize(InputStream in) throws IOException;
}
