/*
 * Stand-in for com.intentia.movex.mpd.protocol.messages.GetUserInfoResponse,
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
 * The environment of the user (from MES101).
 */
public class GetUserInfoResponse implements IMessage {

	public static final int MESSAGE_TYPE = 13;

	private String cono;
	private String divi;
	private String lanc;
	private String cofn;
	private String difn;
	private String whlo;
	private String usfn;
	private String dfmn;
	private String mnvr;
	private String mnlc;
	private String mnmn;

	public void setCONO(String cono) {
		this.cono = cono;
	}

	public void setDIVI(String divi) {
		this.divi = divi;
	}

	public void setLANC(String lanc) {
		this.lanc = lanc;
	}

	public void setCOFN(String cofn) {
		this.cofn = cofn;
	}

	public void setDIFN(String difn) {
		this.difn = difn;
	}

	public void setWHLO(String whlo) {
		this.whlo = whlo;
	}

	public void setUSFN(String usfn) {
		this.usfn = usfn;
	}

	public void setDFMN(String dfmn) {
		this.dfmn = dfmn;
	}

	public void setMNVR(String mnvr) {
		this.mnvr = mnvr;
	}

	public void setMNLC(String mnlc) {
		this.mnlc = mnlc;
	}

	public void setMNMN(String mnmn) {
		this.mnmn = mnmn;
	}

	public int getPackageType() {
		return MESSAGE_TYPE;
	}

	public void serialize(OutputStream out) throws IOException {
		DataOutputStream d = Wire.out(out);
		Wire.writeString(d, cono);
		Wire.writeString(d, divi);
		Wire.writeString(d, lanc);
		Wire.writeString(d, cofn);
		Wire.writeString(d, difn);
		Wire.writeString(d, whlo);
		Wire.writeString(d, usfn);
		Wire.writeString(d, dfmn);
		Wire.writeString(d, mnvr);
		Wire.writeString(d, mnlc);
		Wire.writeString(d, mnmn);
		d.flush();
	}

	public void deserialize(InputStream in) throws IOException {
		DataInputStream d = Wire.in(in);
		cono = Wire.readString(d);
		divi = Wire.readString(d);
		lanc = Wire.readString(d);
		cofn = Wire.readString(d);
		difn = Wire.readString(d);
		whlo = Wire.readString(d);
		usfn = Wire.readString(d);
		dfmn = Wire.readString(d);
		mnvr = Wire.readString(d);
		mnlc = Wire.readString(d);
		mnmn = Wire.readString(d);
	}
}
