/*
 * Part of the stand-ins for com.intentia.movex.mpd.protocol.messages, the maker's BCI protocol,
 * which can't be had here: the requests that carry only a session id.
 */
package com.intentia.movex.mpd.protocol.messages;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A request on a session; its wire form is the session id alone.
 */
abstract class SessionRequest implements IMessage {

	private String sessionId;

	SessionRequest() {
	}

	public String getSessionId() {
		return sessionId;
	}

	public void serialize(OutputStream out) throws IOException {
		DataOutputStream d = Wire.out(out);
		Wire.writeString(d, sessionId);
		d.flush();
	}

	public void deserialize(InputStream in) throws IOException {
		DataInputStream d = Wire.in(in);
		sessionId = Wire.readString(d);
	}
}
