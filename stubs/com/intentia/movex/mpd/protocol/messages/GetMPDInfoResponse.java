/*
 * Stand-in for com.intentia.movex.mpd.protocol.messages.GetMPDInfoResponse,
 * a message of the maker's BCI protocol, which can't be had here.
 * Only the members that mvx.bci and mvx.os.bci use; the wire format is ours.
 */
package com.intentia.movex.mpd.protocol.messages;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import com.intentia.movex.mpd.common.MPDMetaProgram;

/**
 * The description of a program: panels and fields.
 */
public class GetMPDInfoResponse implements IMessage {

	public static final int MESSAGE_TYPE = 11;

	private MPDMetaProgram program;

	public GetMPDInfoResponse() {
	}

	public GetMPDInfoResponse(MPDMetaProgram program) {
		this.program = program;
	}

	public int getPackageType() {
		return MESSAGE_TYPE;
	}

	public void serialize(OutputStream out) throws IOException {
		DataOutputStream d = Wire.out(out);
		Wire.writeMeta(d, program);
		d.flush();
	}

	public void deserialize(InputStream in) throws IOException {
		DataInputStream d = Wire.in(in);
		program = Wire.readMeta(d);
	}
}
