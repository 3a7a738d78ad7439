/*
 * Stand-in for com.intentia.movex.mpd.protocol.messages.GetUserInfoResponse,
 * a message of the maker's BCI protocol, which can't be had here.
 * Only the members that mvx.bci and mvx.os.bci use; the wire format is ours.
 */
package com.intentia.movex.mpd.protocol.messages;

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
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	public void deserialize(InputStream in) throws IOException {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}
}
