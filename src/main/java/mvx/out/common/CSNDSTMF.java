/*
 * Sends one file over TCP to a stream server and records the result in the CCTLSF control record
 * keyed "00". The constructor reads the codepage and the timeout from the directory settings. send
 * either marks the record when no server is defined or runs openFile, openSocket and sendFile in
 * that order, stopping at the first failure, and then always closes the socket and the file. Each
 * failing step writes status "MSG " and its own message id to the record. The wire protocol is a
 * 4-byte size, an echo of that size from the server, the file bytes, and a final int that must be
 * 0. setStat and resetStat mirror each phase into the current job status when that is enabled.
 */
package mvx.out.common;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PipedWriter;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;

import mvx.db.dta.CCTLSF;
import mvx.os.MvxJob;
import mvx.os.wm.MvxDirectoryProvider;
import mvx.os.wm.MvxDirectoryShim;
import mvx.util.KQLOG;

/**
 * Class for client sending of files to an MVXOut streamserver.
 */

public class CSNDSTMF {
    
    
    /**
     * Size of the socket output buffer; the send loop uses its own literal 1024-byte chunks.
     */
    private int BUFFSIZE = 1024;
    private FileInputStream fis = null;
    private Socket socket = null;
    private BufferedOutputStream socOutputStream = null;
    private DataInputStream socInputStream = null;
    private File f = null;
    private CCTLSF CTLSF = null;
    private boolean retVal = true;
   
    /**
     * Bounds both the connect and each reply read.
     */
    private int RESPONSE_TIMEOUT_MS = 10000;
    private String streamServeCodePage = "Default";
   
    public CSNDSTMF(CCTLSF cCTLSF_, File stmfName){
        MvxDirectoryShim mdir = MvxDirectoryProvider.getDirectory();
        streamServeCodePage = mdir.getMvxOutStreamServeCodepage("Default");
        // The setting is in seconds; any value below one second is raised to 1000 ms, so 0
        // configured gives 1000.
        RESPONSE_TIMEOUT_MS = mdir.getMvxOutConnectAndResponseTimeOutSeconds(10) * 1000;
        if (RESPONSE_TIMEOUT_MS < 1000) // Just check to make sure we didn't set this to too short.
            RESPONSE_TIMEOUT_MS = 1000;
        try {
            // Encoding by name throws for an unknown charset, which serves as the validity test;
            // on failure the value falls back to "Default".
            streamServeCodePage.getBytes(streamServeCodePage);
        } catch ( UnsupportedEncodingException uee ){
            KQLOG.E("mvx.out.common.CSNDSTMF: An unsupported codepage is given in the properties file 'runtime.mvxout.streamservecodepage="+streamServeCodePage+"'. Using 'Default' instead");
            streamServeCodePage = "Default";
        }
        CTLSF = cCTLSF_;
        f = stmfName; 
    }
    
    /**
     * Set the codepage identification used for the stream.
     * 
     * @return true if the codepage is found and accepted.
     */
    public boolean setCodePage(String codePage_)
    {
        try
        {
            // On rejection the previous codepage stays in place and false is returned.
            codePage_.getBytes(codePage_);
        } catch ( UnsupportedEncodingException uee )
        {
            return false;
        }

        streamServeCodePage = codePage_;
        return true;
    }
    
    public boolean send(){
        
        // MvxOut is not defined inside Movex yet
        CTLSF.CHAIN_LOCK("00",CTLSF.getKey("00"));
        // With no server defined, the record gets MN21201 and true is returned without opening the
        // file or the socket.
        if (CTLSF.getSVRA().EQ("NOSERVERDEF")) {
            CTLSF.setSSTA().move("MSG ");
            CTLSF.setMSID().moveLeftPad("MN21201");
            CTLSF.UPDAT("00");
            return true;
        }
        
        // The && chain short-circuits, so a failed step leaves later steps unrun and retVal false.
        retVal = false;
        if (   openFile() 
            && openSocket(CTLSF.getSVRA().toStringRTrim(), CTLSF.getPORT())
            && sendFile()) {
            retVal = true;
        }
        
        // Both close methods tolerate null fields, so cleanup is safe whichever step failed.
        closeSocket(); 
        closeFile();
        return retVal;
    }
    
    /**
     * Opens the file given in the constructor.
     * 
     * @return true if everything goes right
     */
    public boolean openFile() {
        try{
            // A missing or unreadable file is recorded as CR_0020, with the file name and
            // "CSNDSTMF" placed at position 26 of MSGD.
            if (f.exists() && f.canRead()){
                fis = new FileInputStream(f);
            } else{              
                CTLSF.setSSTA().move("MSG ");
                CTLSF.setMSGD().moveLeftPad(f.getName());
                CTLSF.setMSGD().setAppendPos(26);
                CTLSF.setMSGD().append("CSNDSTMF");
                
                CTLSF.setMSID().moveLeftPad("CR_0020");
                CTLSF.UPDAT("00");
                return false;
            }
        } catch (IOException e) {
            e.printStackTrace();
            CTLSF.setSSTA().move("MSG ");
            CTLSF.setMSGD().moveLeftPad(f.getName());
            CTLSF.setMSGD().setAppendPos(26);
            CTLSF.setMSGD().append("CSNDSTMF");
            
            CTLSF.setMSID().moveLeftPad("CR_0020");
            CTLSF.UPDAT("00");
            return false;
        }       
        return true;
    }
   
    
    /**
     * Opens a connection to the StreamServer
     * @param address
     * @param port
     * @return true if everything goes right
     */
    private boolean openSocket(String address, int port) {
        address = address.trim();
        try{
            setStat("OUT","CONNECTING");

            socket = new Socket();
            // The connect waits at most RESPONSE_TIMEOUT_MS instead of the platform's default.
            socket.connect(new InetSocketAddress(address, port), RESPONSE_TIMEOUT_MS);
            socOutputStream = new BufferedOutputStream(socket.getOutputStream(), BUFFSIZE);
            socInputStream = new DataInputStream(socket.getInputStream());	
        } catch(IOException ioe){
            // Failure is recorded as CR_0025, with the address and port in MSGD.
            KQLOG.W("CSNDSTMF: Unable to connect to MvxOut server at "+address+":"+port+" - "+ioe);
            CTLSF.setSSTA().move("MSG ");
            CTLSF.setMSID().moveLeftPad("CR_0025");
            CTLSF.setMSGD().moveLeftPad(address+":"+port);
            CTLSF.UPDAT("00");
            return false;
        }finally{
        	// Runs on success and failure alike, so the CONNECTING status never lingers.
        	resetStat();
        }

        return true;
    }
    
    /**
     * Closes the file
     */
    private void closeFile(){
        try	{
            if (fis != null)
            {
                fis.close();
                // Clearing the field makes a second close a no-op.
                fis=null;
            }
        } catch (IOException e) {
            
        }
    }
    
    /**
     * Closes the connection to the StreamServer.
     */
    private void closeSocket(){
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Sends the file to the StreamServer.
     * 
     * @return  true if everything goes right
     */
    private boolean sendFile() {
        //Update status
        CTLSF.setSSTA().moveLeft("SND ");
        // The SND status and tracking fields are stored before any network traffic, so the record
        // shows that a send was attempted.
        GenericOUT.updateTrackingFields(CTLSF);
        
        CTLSF.UPDAT("00");
        try{
            // Send Integer (32 bits) containing filesize in bytes
            // indicating number of bytes to be sent
            int sendSize = (int)f.length();
            byte[] buffer = new byte[1024];
            // Send indicating streamSize
            setStat("OUT","SEND STREAM SIZE");
            // The server must echo the size back; any other value is recorded as CR_0102.
            sendInt(sendSize);
            resetStat();
            // wait for reply containing the size
            setStat("OUT","RECEIVE STREAM SIZE ACK");
            int repl = readInt(RESPONSE_TIMEOUT_MS);        
            resetStat();
            if (repl != sendSize) {
                // The record is chained and locked again before each update after the one above.
                CTLSF.CHAIN_LOCK("00",CTLSF.getKey("00"));
                CTLSF.setSSTA().move("MSG ");
                CTLSF.setMSID().moveLeftPad("CR_0102");
                CTLSF.UPDAT("00");
                return false;
            }
            // start sending the bytes
            setStat("OUT","SEND STREAM DATA");
            int size = sendSize;
            // Sends in chunks of at most 1024 bytes: 2500 bytes go as 1024, 1024 and 452.
            while (size > 0) {
                int nrBytes = size > 1024 ? 1024 : size;
                size -= nrBytes;
                int nrRead = 0;
                while (nrRead < nrBytes) {
                    // One read may return fewer bytes than asked for, so reading repeats until the
                    // chunk is full.
                    nrRead += fis.read(buffer, nrRead, nrBytes-nrRead);
                }
                sendBytes(buffer, 0, nrBytes);
            }
            resetStat();
            // read the confirmation, that everything transported
            setStat("OUT","RECEIVE STREAM DONE ACK");
            
            repl = readInt(RESPONSE_TIMEOUT_MS);
            resetStat();
            // A reply of 0 means the server received everything; any other value is recorded as
            // CR_0103.
            if (repl == 0) {
                return true;
            } else {
                CTLSF.CHAIN_LOCK("00",CTLSF.getKey("00"));
                CTLSF.setSSTA().move("MSG ");
                CTLSF.setMSID().moveLeftPad("CR_0103");
                CTLSF.UPDAT("00");
                return false;
            }
        } catch (Exception e) {           
            // The job status still holds the phase name, which the log uses to show where the send
            // stopped; the record gets CR_0026.
            KQLOG.W("CSNDSTMF: Exception while sending stream (current status='"+getCurrentStat()+"'): "+e);
            resetStat();
            CTLSF.CHAIN_LOCK("00",CTLSF.getKey("00"));
            CTLSF.setSSTA().move("MSG ");
            CTLSF.setMSID().moveLeftPad("CR_0026");
            CTLSF.UPDAT("00");
            return false;
        }
    }
    
    private void sendInt(int val) throws IOException {
        ByteArrayOutputStream bytestream = new ByteArrayOutputStream(4);
        DataOutputStream out = new DataOutputStream(bytestream);
        // writeInt emits 4 big-endian bytes, which are copied to the socket and flushed so the
        // server has the size before the reply is awaited.
        out.writeInt(val);            
        socOutputStream.write(bytestream.toByteArray(), 0, 4);
        socOutputStream.flush();
    }
    
    private int readInt(int timeoutMs) throws IOException {
        int oldTimeout = -1;
        if (timeoutMs > 0) { 
            // The old socket timeout is saved and restored, so only this read is bounded by
            // timeoutMs; zero or less leaves the timeout as it is.
            oldTimeout = socket.getSoTimeout();
            socket.setSoTimeout(timeoutMs);
        }
        // Reads exactly 4 bytes as a big-endian int.
        int result = socInputStream.readInt();
        if (timeoutMs > 0) {
            socket.setSoTimeout(oldTimeout);
        }
        return result;
    }
    
    private void sendBytes(byte []b, int ofs, int len) throws IOException {
        // Each chunk is flushed at once rather than held in the buffer.
        socOutputStream.write(b, ofs, len);            
        socOutputStream.flush();
    }

	public void sendInteractive(PipedWriter out,  String ip, int port, boolean trace) {
		
		// Only reports that interactive sending is unsupported; the address, port and trace flag
		// are not used.
		println(out, "mvx.out.common.CSNDSTMF.sendInteractive is no longer supported.");
	}
	
    private void println(PipedWriter out, String s) {
        // With no writer, or when writing fails, the text goes to standard output.
        if (out == null) {
            System.out.println(s);
        } else {
        	try {
        		out.write(s + '\n');
		    	out.flush();
        	}
        	catch (Exception e) {
        		System.out.println(s);
        	}
        }
    }
    
    private boolean statOn = true;
    private void setStat(String stat, String msg) {
        // Status is recorded only when both this instance flag and the global job flag are on;
        // otherwise getCurrentStat returns "NULL".
        if (statOn && MvxJob.STAT) {
            MvxJob.currentMvxJob().setStatus(stat, msg);
        }
    }
    
    private String getCurrentStat() {
        if (statOn && MvxJob.STAT) {
            return MvxJob.currentMvxJob().getStatus();
        } else {
            return "NULL"; 
        }
    }

    private void resetStat() {
        if (statOn && MvxJob.STAT) {
            MvxJob.currentMvxJob().resetStatus();
        }
    }
    
    public static void main(String []args) {
        // Needs four or five arguments; for the fifth only its presence counts.
        if (args.length < 4 || args.length > 5) {
            System.out.println("Usage: java CSNDSTMF FILENAME IPADDR PORT CODEPAGE [trace]");
            System.out.println(" CODEPAGE - put '.' here to use the Movex.properties-setting");
            System.out.println(" trace - just put anything here to get traces");
            return;
        }
        File f = new File(args[0]);
        // A null control record is passed, which the constructor only stores.
        CSNDSTMF sender = new CSNDSTMF(null, f);
        // "." keeps the codepage taken from the properties.
        if (!(args[3].equals("."))) {
            sender.setCodePage(args[3]);
        }
        sender.sendInteractive(null, args[1], Integer.parseInt(args[2]), args.length == 5);
    }

    public static String version = "$Revision: /main/DEV_12/SP_12.4.6/13 $";
}
