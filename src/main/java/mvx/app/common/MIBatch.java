/*
 * Runs a program's side of a socket conversation with an MI client. ACCEPT gets the socket from
 * the thread group's port resolver and sends an accept or reject code. READ receives
 * length-prefixed two-byte characters, optionally deflate-compressed, and keeps answering built-in
 * control transactions (loopback, compression, date format, list size, field layouts, blobs) until
 * a message passes checkTrans. The WRITE methods reply in the same framing. The `called` state
 * separates programs served over a socket (0 or 3) from programs given one prepared transaction
 * (1, then 2), and this changes what ACCEPT, READ and CLOSE do. Any I/O failure sets CMRTCD to 1,
 * and most failures also set lostConnection, so later reads and writes return at once.
 */
package mvx.app.common;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.lang.reflect.Field;
import java.net.SocketException;
import java.util.Vector;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import mvx.db.dta.CMIFLD;
import mvx.db.dta.FPWAUT;
import mvx.os.MvxJob;
import mvx.os.MvxSocket;
import mvx.os.MvxThreadGroup;
import mvx.os.wm.MvxDirectoryProvider;
import mvx.os.wm.MvxDirectoryShim;
import mvx.os.wm.MvxSubs;
import mvx.os.wm.PortResolver;
import mvx.runtime.FNDMessage;
import mvx.util.KQLOG;
import mvx.util.MvxCalendar;
import mvx.util.MvxHashtable;
import mvx.util.MvxRecord;
import mvx.util.MvxString;

/**
 * Base class for all programs communicating with the MI clients.
 */
public class MIBatch extends Batch {

  /**
   * Key used to wait for and remove this program's socket in the port resolver; -1 until
   * unpackEntryParams sets it, and reset to -1 by clearInstance.
   */
  public int portId = -1;

  /**
   * Null before ACCEPT, when the resolver has no socket, and after CLOSE or finalCleanup.
   */
  MvxSocket sock;

  /**
   * Return code of the last operation
   */
  public long CMRTCD;

  /**
   * Length of the last received message
   */
  public long CMRCLN;

  /**
   * Number of characters sent by WRITE(MvxString)
   */
  public long CMSDLN;

  /**
   * Return code for success
   */
  public long CMOK = 0;

  /**
   * Maximum number of list records returned to the client.
   */
  public int XXMRCD = 100;

  /**
   * Set by SetDateFormat, which accepts only YMD8, YMD6, MDY6, DMY6 or YWD5.
   */
  public MvxString dateFormat_DTFM = new MvxString(4);

  /**
   * Taken from the character right after the four-character format code in SetDateFormat, or blank
   * when the message ends there.
   */
  public char dateSeparator_DSEP = ' ';

  /**
   * Upper bound for XXMRCD; SetLstMaxRec uses it whenever the requested count is not strictly
   * between zero and this value.
   */
  public static final int MAX_LIST_RECS = getIntMax(8);

  public MvxString CMCVID = new MvxString(8);

  public long CMRQLN;

  public long CMDTRC;

  public long CMSTRC;

  public long CMCIRC;

  public long CMCVIS;

  /**
   * Holds an outgoing message as two bytes per character before deflation, and inflated input in
   * READ; WRITE replaces it when a message needs more room.
   */
  private byte[] zipBuffer = new byte[4096];

  /**
   * Scratch chunk for each deflate or inflate step; each pass copies its output out before the
   * next step.
   */
  private byte[] zipWorkBuffer = new byte[512];

  /**
   * Reused for every message and reset after each one, so each compressed message is a separate
   * complete stream; released in destruct.
   */
  private Deflater deflater = new Deflater();

  private Inflater inflater = new Inflater();

  /**
   * Switched by the ZipTransOn and ZipTransOff transactions and cleared by CLOSE and
   * clearInstance; when true, both directions send a byte count followed by deflate data instead
   * of raw characters.
   */
  private boolean zippedTransactions = false;

  public static final String GET_MI_BUILD = "GetMIBuild";

  public static final String GET_USER_INFO = "GetUserInfo";

  public static final String SET_DATE_FORMAT = "SetDateFormat";

  public static final String SET_LST_MAX_REC = "SetLstMaxRec";

  public static final String CLEAR_FIELD = "?";

  /**
   * Width of the fixed name or status prefix of a message: control-transaction arguments start at
   * this offset, and OK or NOK replies are padded to this width.
   */
  public static final int NO_RETURN_LENGTH = 15;

  /**
   * 0 when started without a record, 3 when started with a record and getDSNPP() is 1, 1 when
   * started with a prepared transaction in CALLTRANS, and 2 once READ has handed that transaction
   * over.
   */
  public int called = 0;

  /**
   * Copy of the last received message, and the transaction passed to and from programs started
   * through miCall.
   */
  public MvxString CALLTRANS = new MvxString(5000);

  /**
   * Raw bytes of the last message read; READ grows it as needed, and compressed writes also use it
   * as their output area.
   */
  private byte[] buffer = new byte[4096];

  /**
   * Set on any failed read or write so that later READ and WRITE calls return code 1 without
   * touching the socket; ACCEPT clears it.
   */
  private boolean lostConnection = false;

  /**
   * Set after the PWAUT lookup has run once, so later transactions reuse its results; cleared by
   * clearInstance.
   */
  public boolean authorityChecked = false;

  private boolean allProgramsOk = false;

  private boolean allTransactionsOk = false;

  /**
   * Transaction names allowed for this user and program, filled only when neither wildcard PWAUT
   * entry exists.
   */
  private MvxHashtable allowedTransactions = new MvxHashtable();

  /**
   * List records collected by addEntries and handed out in sorted order by getEntries or
   * removeEntries.
   */
  private MvxString[] entries;

  private boolean sorted = false;

  /**
   * Next entry that getEntries will return.
   */
  private int readPos = 0;

  /**
   * Next entry that removeEntries will return.
   */
  private int removePos = 0;

  /**
   * Number of entries added; only the first insertPos slots are sorted and handed out.
   */
  private int insertPos = 0;

  /**
   * Chunk size for stream blobs: 1024 bytes per socket write.
   */
  private byte[] sendBlobBuffer = new byte[1024];

  private byte[] currentRecvBlob = null;

  private byte[] currentSendBlob = null;

  private InputStream currentSendBlobStream = null;

  /**
   * Declared byte count of a sized send stream; -1 means a chunked stream or no stream.
   */
  private int sendBlobSize = -1;

  // External databases
  public CMIFLD MIFLD;

  public FPWAUT PWAUT;

  /**
   * Time a single READ may wait for a message before giving up.
   */
  private static int READ_TIMEOUT_MS;

  /**
   * Static, so setPerformAuthorization changes it for every instance in the JVM.
   */
  private static boolean performAuthorization = false;

  static {
    // Read once when the class loads: whether PWAUT checks run, and the read timeout in seconds
    // from getApiTimeout(600), converted to milliseconds, e.g. 600 gives 600000.
    MvxDirectoryShim mdir = MvxDirectoryProvider.getDirectory();
    performAuthorization = mdir.getApiAuthorization();
    int timeoutSeconds = mdir.getApiTimeout(600);
    READ_TIMEOUT_MS = timeoutSeconds * 1000;
  }

  /**
   * Source revision
   **/
  public static String version = "$Revision: /main/DEV_12/SP_12.4.6/SP_1.2.5/5 $";

  /**
   * Waits for the client socket and accepts the connection.
   *
   * @return true if the client socket is available
   */
  public boolean ACCEPT() {
    // Accepts unconditionally; ACCEPT(false) sends the reject code instead.
    return ACCEPT(true);
  }

  /**
   * Waits for the client socket and sends the accept or reject answer.
   * @param doAccept boolean
   * @return boolean
   */
  public boolean ACCEPT(boolean doAccept) {

    // Cleared first so a new connection is usable after an earlier one failed.
    lostConnection = false;

    // The casts require the current thread to belong to an MvxThreadGroup whose owner is an
    // MvxSubs.
    PortResolver portRes = ((MvxSubs) ((MvxThreadGroup) Thread.currentThread().getThreadGroup()).getOwner())
        .getPortRes();

    if (MvxJob.STAT) MvxJob.currentMvxJob().setStatus("DSP", "MI_ACCEPT");

    sock = portRes.waitSocket(portId);

    if (MvxJob.STAT) MvxJob.currentMvxJob().resetStatus();

    // When no socket is available, nothing is sent and later READ or WRITE calls fail at once
    // through lostConnection.
    if (sock == null) {

      KQLOG.E("MIBatch: Client socket for program " + this + " not available!");

      lostConnection = true;
      CMRTCD = 1;

      return false;

    }

    // Only programs started without a prepared transaction (called 0 or 3) send the handshake.
    if (called == 0 || called == 3) {
      try {
        // The 30-second timeout stays set for later reads, where each expiry lets READ() check the
        // overall timeout and shutdown; a failure to set it is ignored.
        sock.setSoTimeout(30000);
      } catch (SocketException se) {
      }
      try {
        // The answer is a single int: 0 accepts and 1 rejects.
        sock.writeInt(doAccept ? 0 : 1);
        sock.flush();
      } catch (Exception ex) {
        lostConnection = true;
        CMRTCD = 1;
        return false;
      }
    }

    return true;

  }

  /**
   * Writes a message out to a com socket.
   * @param msg mvxstring
   * @return int
   */
  public int WRITE(MvxString msg) {

    if (lostConnection) {
      CMRTCD = 1;
      return -1;
    }

    if (MvxJob.STAT) MvxJob.currentMvxJob().setStatus("DSP", "MI_WRITE");

    try {
      // At most CMSDLN characters are sent. Uncompressed, the message is padded with blanks to
      // CMSDLN, e.g. CMSDLN 20 and a 15-character message send length 40, 15 characters and 5
      // blanks; the compressed path sends only the len characters.
      int len = Math.min((int) CMSDLN, msg.length());
      if (zippedTransactions) {
        // Each character becomes two bytes, high byte first, the order that READ decodes.
        if (zipBuffer.length < len * 2) zipBuffer = new byte[len * 2];
        int bOffs = 0;
        for (int j = 0; j < len; j++) {
          char c = msg.charAt(j);
          zipBuffer[bOffs++] = (byte) ((c >> 8) & 0xff);
          zipBuffer[bOffs++] = (byte) (c & 0xff);
        }
        // getZippedBytes may replace the buffer field with a larger array, so the next lines read
        // the field again instead of a reference saved earlier.
        int newSize = getZippedBytes(zipBuffer, 0, bOffs, buffer);
        sock.writeInt(newSize);
        sock.write(buffer, 0, newSize);
      }
      else {
        // The length header counts bytes, two per character.
        sock.writeInt((int) CMSDLN * 2);
        for (int i = 0; i < len; i++)
          sock.writeChar(msg.charAt(i));
        for (int i = len; i < CMSDLN; i++)
          sock.writeChar(' ');
      }
      sock.flush();
    }
    catch (IOException e) {

      if (MvxJob.STAT) MvxJob.currentMvxJob().resetStatus();

      KQLOG.E(
          "MIBatch: Client for program " + this + " disconnected! [" + e
              + "]");

      lostConnection = true;
      // A failed write also releases the socket before reporting code 1.
      CLOSE();
      CMRTCD = 1;
      return -1;
    }

    if (MvxJob.STAT) MvxJob.currentMvxJob().resetStatus();

    CMRTCD = CMOK;
    // Returns the uncompressed byte count CMSDLN*2, even when fewer compressed bytes were sent.
    return (int) (CMSDLN * 2);
  }

  /**
   * Compresses len bytes into buffer and returns the compressed length. When a chunk does not fit,
   * it allocates at least twice the old size and also stores the new array in the buffer field so
   * the caller sees it.
   */
  private int getZippedBytes(byte[] zipBuffer, int offs, int len, byte[] buffer) {
    deflater.setInput(zipBuffer, offs, len);
    // finish() marks the input complete, so the loop runs until finished() reports that all
    // compressed output has been taken.
    deflater.finish();
    int newSize = 0;
    while (!deflater.finished()) {
      int cSize = deflater.deflate(zipWorkBuffer);
      if (cSize > 0) {
        if (newSize + cSize > buffer.length) {
          byte[] tmp = new byte[Math.max(buffer.length * 2, newSize + cSize)];
          System.arraycopy(buffer, 0, tmp, 0, newSize);
          buffer = tmp;
          this.buffer = tmp;
        }
        System.arraycopy(zipWorkBuffer, 0, buffer, newSize, cSize);
        newSize += cSize;
      }
    }
    // Reset so the next message starts a new stream with no carried-over state.
    deflater.reset();
    return newSize;
  }

  /**
   * Writes a message out to a com socket.
   * @param msg String
   * @return int
   */
  public int WRITE(String msg) {

    if (lostConnection) {
      CMRTCD = 1;
      return -1;
    }

    if (MvxJob.STAT) MvxJob.currentMvxJob().setStatus("DSP", "MI_WRITE");

    try {
      // Unlike WRITE(MvxString), the whole string is sent, with no CMSDLN trimming or padding.
      if (zippedTransactions) {
        int len = msg.length();
        if (zipBuffer.length < len * 2) zipBuffer = new byte[len * 2];
        int bOffs = 0;
        for (int j = 0; j < len; j++) {
          char c = msg.charAt(j);
          zipBuffer[bOffs++] = (byte) ((c >> 8) & 0xff);
          zipBuffer[bOffs++] = (byte) (c & 0xff);
        }
        int newSize = getZippedBytes(zipBuffer, 0, bOffs, buffer);
        sock.writeInt(newSize);
        sock.write(buffer, 0, newSize);
      }
      else {
        sock.writeInt(msg.length() * 2);
        sock.writeChars(msg);
      }
      sock.flush();
    }
    catch (IOException e) {

      if (MvxJob.STAT) MvxJob.currentMvxJob().resetStatus();

      KQLOG.E(
          "MIBatch: Client for program " + this + " disconnected! [" + e
              + "]");

      lostConnection = true;
      CLOSE();
      CMRTCD = 1;
      return -1;
    }

    if (MvxJob.STAT) MvxJob.currentMvxJob().resetStatus();

    CMRTCD = CMOK;
    // Returns the uncompressed byte count, two per character.
    return msg.length() * 2;
  }

  /**
   * Reads a message from a com socket into dst, handling special
   * transactions before returning.
   * @param dst MvxString
   * @see #CLOSE
   * @see #READ
   * @see #WRITE
   */
  public void READ(MvxString dst) {

    if (lostConnection) {
      CMRTCD = 1;
      return;
    }

    CMRTCD = 0;

    // A program started with a prepared transaction gets it from CALLTRANS on the first READ; any
    // later READ returns code 1 and leaves dst unchanged.
    if (called == 1) {
      dst.moveLeftPad(CALLTRANS);
      called = 2;
      return;
    }
    else if (called == 2) {
      CMRTCD = 1;
      return;
    }

    do {

      // Byte count now in buffer, or -1 on timeout, shutdown or disconnect.
      int len = READ();

      if (len < 0) {
        lostConnection = true;
        // dst is set to CLOSE with code 1, matching what a client CLOSE transaction returns.
        dst.moveLeftPad("CLOSE");
        CMRTCD = 1;
        return;
      }

      // Do decompression if necessary
      if (zippedTransactions) {
        // Inflates into zipBuffer until the stream ends, then copies the result back into buffer
        // so the decoding below reads from the same place in both modes.
        int newSize = 0;
        try {
          inflater.setInput(buffer, 0, len);
          while (!inflater.finished()) {
            int count = inflater.inflate(zipWorkBuffer);
            if (count > 0) {
              System.arraycopy(zipWorkBuffer, 0, zipBuffer, newSize, count);
              newSize += count;
            }
          }
        }
        catch (DataFormatException dfe) {
          CLOSE();
          // Corrupt compressed data releases the socket and ends the program's run through an
          // unchecked exception.
          throw new RuntimeException(FNDMessage.FND0134(), dfe);
        }
        inflater.reset();
        System.arraycopy(zipBuffer, 0, buffer, 0, newSize);
        len = newSize;
      }

      // Characters decoded are half the byte count, capped at dst's length; e.g. 30 bytes into a
      // 10-character dst give ln 10, and the other 5 characters are dropped.
      int ln = ((len / 2) < dst.length()) ? (len / 2) : dst.length();

      CMRCLN = ln;

      for (int i = 0; i < ln; i++)
        // conversion from network format
        dst.setCharAt(i,
            (char) (((buffer[i * 2] & 0xff) << 8) | ((buffer[i * 2 + 1]) & 0xff)));

      // Blank-pads the rest so no text from the previous message is left.
      for (int i = ln; i < dst.length(); i++)
        dst.setCharAt(i, ' ');
      // The loop reads again whenever checkTrans has answered a control transaction itself or
      // refused the message.
      CALLTRANS.moveLeftPad(dst);
      // Now we got data in the dst buffer, but check for special transactions before returning
    }
    while (!checkTrans(dst));
  }

  /**
   * Handles special transactions and checks authorization.
   * @param data mvxstring
   * @return true if the transaction is to be passed to the program
   */
  private boolean checkTrans(MvxString data) {
    // Prefixes are tested in this order, so getblobsize must come before getblob, which is also a
    // prefix of it.
    if (data.startsWith("LOOPB")) {
      // Loopback test; reply with a fixed string
      WRITE("LOOPBACK");
      return false;
    }
    else if (data.startsWith("getblobsize")) {
      transGetBlobSize();
      return false;
    }
    else if (data.startsWith("getblob")) {
      transGetBlob();
      return false;
    }
    else if (data.startsWith("setblob        ")) {
      transSetBlob();
      return false;
    }
    else if (data.startsWith("FpwVersion")) {
      WRITE("OK             2.0.0");
      return false;
    }
    else if (data.startsWith("ZipTransOn ")) {
      // The reply is written before the switch, so the ZipTransOn answer goes out uncompressed and
      // the ZipTransOff answer goes out compressed.
      WRITE("OK             ");
      zippedTransactions = true;
      return false;
    }
    else if (data.startsWith("ZipTransOff ")) {
      WRITE("OK             ");
      zippedTransactions = false;
      return false;
    }
    else if (data.startsWith("GetInLayout")) {
      // The transaction name comes from the 15 characters after the prefix, trimmed on the right.
      getLayout(data.substring(NO_RETURN_LENGTH, NO_RETURN_LENGTH + 15).toStringRTrim(),
          'I');
      return false;
    }
    else if (data.startsWith("GetOutLayout")) {
      getLayout(data.substring(NO_RETURN_LENGTH, NO_RETURN_LENGTH + 15).toStringRTrim(),
          'O');
      return false;
    }
    else if (data.startsWith(GET_MI_BUILD)) {
      WRITE(getMIBuild());
      return false;
    }
    else if (data.startsWith("GetServerTime")) {
      // Reply layout: OK prefix, the date left-aligned in 10 characters, 6 time characters, then
      // the millisecond timestamp left-aligned in 18.
      MvxCalendar calendar = new MvxCalendar();
      long timeMillis = calendar.getTimeStamp();
      MvxString ymd10 = new MvxString(10);
      ymd10.moveLeftPad(Integer.toString(calendar.movexDate(timeMillis)));
      MvxString hms = new MvxString(6);
      hms.move(calendar.movexTime(timeMillis));
      MvxString timeStamp = new MvxString(18);
      timeStamp.moveLeftPad(Long.toString(timeMillis));
      WRITE("OK             " + ymd10 + hms + timeStamp);
      return false;

    }
    else if (data.startsWith("CLOSE")) {
      // This is a hard close!
      CLOSE();
      // Returning true makes READ return, with dst holding CLOSE and CMRTCD set to 1.
      CMRTCD = 1;
      return true;
    }
    else if (data.startsWith(SET_DATE_FORMAT)) {
      // Set date format and date separator
      boolean ok = false;
      MvxString Q1DTFM = new MvxString(4);
      // The format code needs at least 19 characters; the separator is the optional 20th.
      if (data.length() >= (NO_RETURN_LENGTH + 4)) {
        Q1DTFM = data.substring(NO_RETURN_LENGTH, NO_RETURN_LENGTH + 4);
        char Q1DSEP = (data.length() >= (NO_RETURN_LENGTH + 5)) ? data
            .charAt(NO_RETURN_LENGTH + 4) : ' ';
        if (Q1DTFM.EQ("YMD8") || Q1DTFM.EQ("YMD6") || Q1DTFM.EQ("MDY6")
            || Q1DTFM.EQ("DMY6") || Q1DTFM.EQ("YWD5")) {
          dateFormat_DTFM.move(Q1DTFM);
          dateSeparator_DSEP = Q1DSEP;
          ok = true;
        }
      }
      if (ok) WRITE("OK             ");
      else WRITE("NOK            Invalid date format");
      return false;
    }
    if (data.startsWith("SetLstMaxRec")) {
      // These work fields are prepared for SRCOMNUM.COMNUM to convert up to five characters after
      // the prefix into PXNUM; the success path runs only when PXNMER is 0.
      PXDCCD = 0;
      PXFLDD = 5;
      PXEDTC = '4';
      PXDCFM = '0';
      PXNUM = 0.0;
      PXALPH.clear();
      int endIndex = Math.min(NO_RETURN_LENGTH + 5, data.length());
      boolean ok = false;
      if (endIndex > NO_RETURN_LENGTH) {
        MvxString Q0MRCD = data.substring(NO_RETURN_LENGTH, endIndex);
        PXALPH.moveLeftPad(Q0MRCD);
        SRCOMNUM.COMNUM();
        if (SRCOMNUM.PXNMER == 0) {
          int PXNUM_int = (int) PXNUM;
          // The value is truncated toward zero. For example, 50 sets XXMRCD to 50, while 0, a
          // negative value, or a value at or above MAX_LIST_RECS sets MAX_LIST_RECS.
          if (PXNUM > 0 && PXNUM < MAX_LIST_RECS) {
            XXMRCD = PXNUM_int;
          }
          else {
            XXMRCD = MAX_LIST_RECS;
          }
          WRITE("OK             ");
          ok = true;

          // Propagate the new value to XXMRCD fields declared in subclasses
          Field subClassField = null;
          // Walks up from the runtime class, stopping at MIBatch or at any class whose name starts
          // with mvx.app.common. It sets an int field named XXMRCD declared in each class passed,
          // so subclass fields that hide this one get the same value.
          Class subClass = getClass();
          Class superClass = subClass;
          while (superClass != null
              && superClass != MIBatch.class
              && !superClass.getName().startsWith("mvx.app.common")) {
            subClass = superClass;
            superClass = superClass.getSuperclass();
            try {
              subClassField = subClass.getDeclaredField("XXMRCD");
              if (subClassField.getType() == int.class) {
                subClassField.setInt(this, XXMRCD);
              }
            }
            catch (Exception e) {
              // field missing or not accessible; ignore
            }
          }
        }
      }

      if (!ok) {
        // Reply layout: the NOK prefix, the message padded to 256 characters, 8 blanks, then the
        // message id padded to 10.
        COMRTM("XX00001", "");
        SRCOMRCM.MSG.toString();

        // Prepare return message.
        StringBuffer sb = new StringBuffer("NOK            ");
        sb.append(SRCOMRCM.MSG);
        while (sb.length() < 256)
          sb.append(' ');
        sb.append("        ");
        sb.append("XX00001   ");

        WRITE(sb.toString());
      }
      return false;
    }

    // Only perform access test if specified in configuration.
    if (!performAuthorization) return true;

    // Check if the calling program is allowed to run the transaction request.
    if (!authorityChecked) { // Only perform the authorization check once

      // For these programs every transaction is allowed, and PWAUT is not read.
      String pgmName = getProgramName();
      // These programs are always allowed
      if (pgmName.equals("RTVLIDMI")
          || pgmName.equals("RTVLICMI")
          || pgmName.equals("MNS111MI")
          || pgmName.equals("MNS410MI")
          || pgmName.equals("CRS990MI")) allTransactionsOk = true;
      else {
        // First lookup: the user with program *ALL allows every program. Second: this program with
        // transaction *ALL allows all its transactions. Otherwise each PWAUT record for the user
        // and program adds its transaction name to allowedTransactions.
        PWAUT.setUSID().moveLeftPad(DSUSS);
        PWAUT.setPGNM().moveLeftPad("*ALL");
        allProgramsOk = PWAUT.CHAIN("00", PWAUT.getKey("00", 2));
        if (!allProgramsOk) {
          PWAUT.setPGNM().moveLeftPad(pgmName);
          PWAUT.setTRNM().moveLeftPad("*ALL");
          allTransactionsOk = PWAUT.CHAIN("00", PWAUT.getKey("00", 3));
          if (!allTransactionsOk) {
            // Only transactions with allow entries in PWAUT will be granted access.
            allowedTransactions.clear();
            PWAUT.SETLL("00", PWAUT.getKey("00", 2));
            while (PWAUT.READE("00", PWAUT.getKey("00", 2))) {
              allowedTransactions.put(PWAUT.getTRNM().toStringRTrim(), "");
            }
            // Transactions always allowed for MNS150MI
            if (pgmName.equals("MNS150MI")) {
              allowedTransactions.put("GetUserData", "");
              allowedTransactions.put("LstCmpDivi", "");
              allowedTransactions.put("SelUsers", "");
            }
          }
        }
      }
      authorityChecked = true;
    }

    // Do the test. If we do not recognize the specific transaction in PWAUT, block it.
    String pgm = data.substring(0, NO_RETURN_LENGTH).toStringRTrim();
    if (allProgramsOk
        || allTransactionsOk
        || allowedTransactions.get(pgm) != null) return true;

    // A refused transaction is answered here, and READ goes on to read the next message.
    WRITE("NOK            Not allowed");
    return false;
  }

  private String getMIBuild() {
    // The reply is built from public fields _version (2 characters, zero-filled), _release (1),
    // _build (15, zero-filled), 6 blanks and _pgmName (10), read by reflection from the runtime
    // class; a missing field becomes padding only.
    StringBuffer sb = new StringBuffer("OK             ");
    Class c = this.getClass();
    sb.append(getField(c, "_version", 2, true));
    sb.append(getField(c, "_release", 1, false));
    sb.append(getField(c, "_build", 15, true));
    sb.append(assertSize("", 6, false));
    sb.append(getField(c, "_pgmName", 10, false));
    return sb.toString();
  }

  private String getField(Class c, String field, int len, boolean num) {
    String s = null;
    try {
      Field f = c.getField(field);
      s = f.get(this).toString();
    }
    catch (Exception e) {
      s = null;
    }
    s = assertSize(s, len, num);
    return s;
  }

  /**
   * Forces exactly len characters: longer input is cut, and shorter input gets zeros in front when
   * num is set or blanks after. For example, "7" with len 2 and num gives "07"; null counts as
   * empty.
   */
  private String assertSize(String s, int len, boolean num) {
    if (s == null) s = "";
    if (s.length() == len)
      return s;
    else if (s.length() > len)
      return s.substring(0, len);
    else {
      while (s.length() != len) {
        if (num)
          s = "0" + s;
        else s = s + " ";
      }
      return s;
    }
  }

  /**
   * Writes the field layout of a transaction to the client.
   * @param trans java.lang.String
   * @param type char
   */
  private void getLayout(String trans, char type) {

    String pgm = getProgramName();

    MIFLD.setMINM().moveLeftPad(pgm);
    MIFLD.setTRNM().moveLeftPad(trans);
    MIFLD.setTRTP(type);
    MIFLD.SETLL("10", MIFLD.getKey("10", 3));
    MvxString ms = new MvxString(65536);
    boolean done = false;
    int nr = 0;
    ms.append("OK             ");
    while (true) {
      if (MIFLD.READE("10", MIFLD.getKey("10", 3))) {
        ms.append(';');
        ms.append(MIFLD.getFLNM().toStringRTrim());
        ms.append(',');
        ms.append(MIFLD.getFRPO());
        ms.append(',');
        ms.append(MIFLD.getLENG());
        nr++;
      }
      else {
        // done limits the GENERAL retry to one, so the loop ends after the second empty search.
        if (nr == 0 && !done) {
          MIFLD.setMINM().moveLeftPad("GENERAL");
          MIFLD.SETLL("10", MIFLD.getKey("10", 3));
          done = true;
        }
        else break;
      }
    }

    if (nr == 0) {
      ms.clear();
      ms.append("NOK            Failed to retrieve layout for \"" + trans + "\"");
    }
    // Only the text up to the append position is sent, not the whole 65536-character area.
    WRITE(ms.toStringToApnPos());
  }

  public void CLOSE() {

    // Compression is switched off on every call, even when the socket is kept.
    zippedTransactions = false;

    // Programs started with a prepared transaction (called 1 or 2) leave the socket alone.
    if (called == 0 || called == 3) {

      if (MvxJob.STAT) MvxJob.currentMvxJob().setStatus("DSP", "MI_CLOSE");

      if (sock != null) {

        PortResolver portRes = ((MvxSubs) ((MvxThreadGroup) Thread.currentThread().getThreadGroup())
            .getOwner()).getPortRes();

        // The socket is unregistered from the resolver before it is closed.
        portRes.removeSocket(portId);

        try {
          // Waits up to 500 ms for one byte from the client before closing, ignoring any error or
          // timeout.
          sock.setSoTimeout(500);
          sock.readByte();
        }
        catch (Exception ex) {}

        sock.close();
        sock = null;
      }

      if (MvxJob.STAT) MvxJob.currentMvxJob().resetStatus();

      CMRTCD = CMOK;

    }
  }

  /**
   * Reads a message from a com socket and places it in the buffer
   * @return int
   */
  private int READ() {

    try {
      if (MvxJob.STAT) MvxJob.currentMvxJob().setStatus("DSP", "MI_READ");
      // Reads a 4-byte length, then that many bytes into buffer. Each socket timeout returns to a
      // loop. While waiting for the length, a timeout gives -1 once READ_TIMEOUT_MS has passed or
      // mvxSHTDN() is true; while reading the body, only the elapsed time is checked.
      long now = System.currentTimeMillis();
      int lenTotal = 0;
      while (true) {
        try {
          lenTotal = sock.readInt();
        }
        catch (InterruptedIOException ste) {
          if (System.currentTimeMillis() - now > READ_TIMEOUT_MS) {
            sock.setSoLinger(true, 0); // this forces the socket to send a reset
            return -1;
          }

          if (mvxSHTDN()) {
            sock.setSoLinger(true, 0); // this forces the socket to send a reset
            return -1;
          }
          continue;
        }
        break;
      }

      // A negative length counts as a disconnect.
      if (lenTotal < 0) return -1;

      if (buffer == null)
        buffer = new byte[Math.min(lenTotal, 4096)];

      int lenRead = 0;
      // The body's timeout is measured from the end of the length read, not from the start of
      // READ.
      now = System.currentTimeMillis();
      while (lenRead < lenTotal) {

        if (lenRead == buffer.length) {
          // Grows by doubling, capped at lenTotal; e.g. a 10000-byte message into a 4096-byte
          // buffer grows to 8192 and then to 10000.
          byte[] tmp = new byte[(int) Math.min((long) lenTotal,
              Math.max(1L, (long) buffer.length * 2))];
          System.arraycopy(buffer, 0, tmp, 0, lenRead);
          buffer = tmp;
        }

        int lenSock = 0;

        try {
          // Each read asks only for what fits up to the end of the buffer or of the message.
          lenSock = sock.read(buffer, lenRead, Math.min(buffer.length, lenTotal) - lenRead);
        }
        catch (InterruptedIOException ste) {
          if (System.currentTimeMillis() - now > READ_TIMEOUT_MS) {
            sock.setSoLinger(true, 0); // this forces the socket to send a reset
            return -1;
          }
          continue;
        }

        if (lenSock < 0) return -1;

        lenRead += lenSock;
      }

      return lenRead;
    }
    catch (Exception ex) {
      KQLOG.E("MIBatch: Client for program " + this + " disconnected! ["
          + ex + "]");

      return -1;
    }
    finally {
      if (MvxJob.STAT) MvxJob.currentMvxJob().resetStatus();
    }
  }

  /**
   * Resets the entry positions.
   */
  public void resetIndex() {
    // Only the positions are reset; stored entries stay and are overwritten by the next
    // addEntries.
    readPos = 0;
    insertPos = 0;
    removePos = 0;
    sorted = false;
  }

  /**
   * Adds copies of the first numberUsed entries.
   */
  public void addEntries(MvxString[] srcEntries, int numberUsed) {

    // The first call sizes the array to twice srcEntries' length; later growth adds that much
    // again, e.g. a 10-slot source starts at 20 slots and grows to 40.
    if (entries == null)
      entries = new MvxString[srcEntries.length * 2];

    if (insertPos + numberUsed > entries.length) {
      MvxString[] tmpEntries = new MvxString[entries.length + (srcEntries.length * 2)];
      System.arraycopy(entries, 0, tmpEntries, 0, insertPos);
      entries = tmpEntries;
    }

    for (int i = 0; i < numberUsed; i++) {
      // Existing MvxString slots are reused; move copies the contents, so later changes to
      // srcEntries do not affect stored entries.
      if (entries[insertPos] == null)
        entries[insertPos] = new MvxString(srcEntries[i].length());
      entries[insertPos].move(srcEntries[i]);
      insertPos++;
    }

    sorted = false;
  }

  /**
   * Copies the next sorted entries into dstEntries.
   */
  public int getEntries(MvxString[] dstEntries) {

    // The first call after any addition trims the array to insertPos, sorts it with sortArrayDec
    // and restarts both read positions.
    if (sorted == false) {

      if (entries.length != insertPos) {
        MvxString[] tmpEntries = new MvxString[insertPos];
        System.arraycopy(entries, 0, tmpEntries, 0, insertPos);
        entries = tmpEntries;
      }

      readPos = 0;
      removePos = 0;
      sortArrayDec(entries);
      sorted = true;
    }

    // Returns how many entries were copied, e.g. 25 entries and a 10-slot destination give 10, 10,
    // 5 and then 0.
    int len = (dstEntries.length < (entries.length - readPos)) ? dstEntries.length : (entries.length - readPos);
    for (int i = 0; i < len; i++)
      dstEntries[i].move(entries[readPos++]);

    return len;
  }

  /**
   * Copies the next sorted entries into dstEntries and removes them.
   */
  public int removeEntries(MvxString[] dstEntries) {

    if (sorted == false) {

      // Unlike getEntries, this copies and sorts even when the array is already the right size.
      MvxString[] tmpEntries = new MvxString[insertPos];
      System.arraycopy(entries, 0, tmpEntries, 0, insertPos);
      entries = tmpEntries;
      readPos = 0;
      removePos = 0;
      sortArrayDec(entries);
      sorted = true;
    }

    int len = (dstEntries.length < (entries.length - removePos)) ? dstEntries.length : (entries.length - removePos);
    for (int i = 0; i < len; i++)
      dstEntries[i].move(entries[removePos++]);

    // Once every added entry has been removed, insertPos returns to 0 so the next addEntries
    // starts at the front.
    if (removePos == insertPos) insertPos = 0;

    return len;
  }

  public void SETLR() {
    SETLR(true);
  }

  /**
   * Calls Batch.SETLR() and clears the entries.
   */
  public void SETLR(boolean lr) {

    // The list is dropped after the parent work, so the next addEntries allocates a new array.
    super.SETLR(lr);

    entries = null;
    readPos = 0;
    insertPos = 0;
    removePos = 0;
    sorted = false;
  }

  /*
   * Pass-through methods to underlying MvxSocket
   */
  public String readUTF() throws IOException {
    return sock.readUTF();
  }

  public void writeUTF(String s) throws IOException {
    sock.writeUTF(s);
  }

  public short readShort() throws IOException {
    return sock.readShort();
  }

  public void writeShort(short s) throws IOException {
    sock.writeShort(s);
  }

  public void flush() throws IOException {
    sock.flush();
  }

  public void finalCleanup() {
    // Closes the socket directly, without unregistering it from the port resolver.
    super.finalCleanup();
    if (sock != null) {
      sock.close();
      sock = null;
    }
  }

  public void setPerformAuthorization(boolean b) {
    // Changes the static flag, so every instance is affected, not only this one.
    performAuthorization = b;
  }

  /**
   * Overrides Batch.apCall() to handle MI-calls.
   * 
   * @param pgm
   */
  public boolean apCall(String pgm) {
    // Program names ending in MI are started through miCall with the current CALLTRANS as their
    // transaction.
    if (pgm.trim().endsWith("MI")) { return miCall(pgm, CALLTRANS); }
    return super.apCall(pgm);
  }

  /**
   * Overrides Batch.apCall() to handle MI-calls.
   * 
   * @param pgm
   */
  public boolean apCall(MvxString pgm) {
    return apCall(pgm.toStringRTrim());
  }

  /**
   * Overrides MvxObject.destruct() to release the compressor.
   */
  public void destruct() {
    // Frees the native zlib memory held by both codecs.
    if (deflater != null) deflater.end();
    if (inflater != null) inflater.end();
    super.destruct();
  }

  private void transGetBlobSize() {
    try {
      // Replies with the array length, else the declared stream size, else 0; a chunked stream
      // reports 0.
      if (currentSendBlob != null) {
        sock.writeInt(currentSendBlob.length);
      }
      else if (sendBlobSize >= 0) {
        sock.writeInt(sendBlobSize);
      }
      else {
        sock.writeInt(0);
      }
      sock.flush();
    }
    catch (IOException ioe) {
      CLOSE();
    }
  }

  private void transGetBlob() {
    try {
      // Try with stream first
      if (currentSendBlobStream != null) {
        if (sendBlobSize >= 0) {// A sized send blob. If not, a streaming send blob
          sendBlobSizedStream();
        }
        else {
          sendBlobChunkedStream();
        }
      }
      else if (currentSendBlob != null) {
        sendBlobByteArray();
      }
      else {
        // Send zero length...
        sock.writeInt(0);
        sock.flush();
      }
    }
    catch (IOException ioe) {
      CLOSE();
    }
  }

  private void sendBlobChunkedStream() throws IOException {
    // Each getblob request sends one chunk of up to 1024 bytes after its length. Zero-byte reads
    // are retried. End of stream or a read error sends length 0 and drops the stream.
    int nrRead = 0;
    try {
      do {
        nrRead = currentSendBlobStream.read(sendBlobBuffer, 0,
            sendBlobBuffer.length);
      }
      while (nrRead == 0);
    }
    catch (IOException ioe) {
      nrRead = -1;
    }

    if (nrRead > 0) {
      sock.writeInt(nrRead);
      sock.write(sendBlobBuffer, 0, nrRead);
      sock.flush();
    }
    else {
      // All sent, send size = 0
      sock.writeInt(0);
      sock.flush();
      currentSendBlobStream = null;
    }
  }

  private void sendBlobSizedStream() throws IOException {
    // Send size for sized stream first integer
    sock.writeInt(sendBlobSize);
    sock.flush();

    while (sendBlobSize > 0) {
      int len = Math.min(sendBlobSize, sendBlobBuffer.length);
      int nrRead = -1;
      try {
        nrRead = currentSendBlobStream.read(sendBlobBuffer, 0, len);
      }
      catch (IOException ioe) {}

      if (nrRead < 0) {
        CLOSE();
        throw new RuntimeException(FNDMessage.FND0133());
      }

      if (nrRead > 0) // A zero means not finished reading yet
      {
        sock.write(sendBlobBuffer, 0, nrRead);
        sock.flush();
        sendBlobSize -= nrRead;
      }
    }
    // Cleared after sending, so a later getblobsize reports 0.
    sendBlobSize = -1;
    currentSendBlobStream = null;
  }

  private void sendBlobByteArray() throws IOException {

    sock.writeInt(currentSendBlob.length);
    sock.write(currentSendBlob);
    sock.flush();
    // Sent once; after this the array is released and getblobsize reports 0.
    currentSendBlob = null;
  }

  private void transSetBlob() {
    try {
      // Reads a byte count and then the bytes into a local array. The array starts at up to 64 KiB
      // and doubles, capped at size; e.g. 200000 bytes grow 65536, 131072 and then 200000.
      int size = sock.readInt();
      if (size < 0) throw new IOException("Invalid blob size " + size);
      byte[] buffer = new byte[Math.min(size, 65536)];
      int read = 0;
      while (read < size) {
        if (read == buffer.length) {
          byte[] tmp = new byte[(int) Math.min((long) size, (long) buffer.length * 2)];
          System.arraycopy(buffer, 0, tmp, 0, read);
          buffer = tmp;
        }
        int n = buffer.length - read;
        sock.readSafeBytes(buffer, read, n);
        // The whole requested span counts as read after each readSafeBytes call.
        read += n;
      }
      currentRecvBlob = buffer;

      // A 0 acknowledges that the blob was stored.
      sock.writeInt(0);
      sock.flush();
    }
    catch (IOException ioe) {
      CLOSE();
    }
  }

  /**
   * Sets a blob that is going to be transferred if requested by the
   * MI client.
   * 
   * @param bytes
   */
  public void setSendBlob(byte[] bytes) {
    // Each setSendBlob variant clears the other kinds, so only the last one set is offered to the
    // client.
    currentSendBlob = bytes;
    currentSendBlobStream = null;
    sendBlobSize = -1;
  }

  /**
   * Sets a blob that is going to be transferred if requested by the
   * MI client - uses the given send size.
   */
  public void setSendBlob(int nrOfBytes, InputStream in) {
    currentSendBlob = null;
    currentSendBlobStream = in;
    // nrOfBytes makes the stream a sized one; sendBlobSizedStream sends exactly this many bytes.
    sendBlobSize = nrOfBytes;
  }

  /**
   * Sets a blob that is going to be transferred in chunks if requested by the
   * MI client.
   */
  public void setSendBlob(InputStream in) {
    currentSendBlob = null;
    currentSendBlobStream = in;
    sendBlobSize = -1;
  }

  /**
   * Returns the latest blob the MI client sent for this job, or null if none
   * was sent.
   * 
   * @return
   */
  public byte[] getReceiveBlob() {
    return currentRecvBlob;
  }

  public boolean miCall(String pgm, MvxString trans) {
    // Copying is skipped when trans is already CALLTRANS.
    if (trans != CALLTRANS) {
      CALLTRANS.moveLeftPad(trans);
    }
    MvxRecord mr = new MvxRecord();
    // The record carries portId and then CALLTRANS, the order in which unpackEntryParams of the
    // called program reads them back.
    mr.set(portId, 5);
    mr.set(CALLTRANS);
    return apCall(pgm, mr);
  }

  /**
   * Overrides method in {@link Batch}.
   */
  public void unpackEntryParams(Object params) {
    if (params instanceof MvxRecord) {
      MvxRecord mr = (MvxRecord) params;
      mr.reset();

      // When getDSNPP() is 1, the program serves the socket directly (called 3); otherwise it runs
      // the prepared transaction taken from the record (called 1).
      if (getDSNPP() == 1) {
        called = 3;
        portId = mr.getInt(5);
      }
      else {
        called = 1;
        portId = mr.getInt(5);
        mr.getString(CALLTRANS);
      }
    }
    else {
      // Without a record, the program is a socket-driven start and sends the ACCEPT handshake.
      called = 0;
    }
  }

  /**
   * Append the instance variables which should be maintained to the vector
   */
  public String getVarList(Vector v) {
    // Adds the names of fields to keep and the MIFLD and PWAUT objects to the parent's list.
    super.getVarList(v);
    v.addElement("called");
    v.addElement("authorityChecked");
    v.addElement(MIFLD);
    v.addElement(PWAUT);
    v.addElement("dateSeparator_DSEP");
    return "";
  }

  /** Clear instance variables. */
  public void clearInstance() {
    super.clearInstance();
    called = 0;
    authorityChecked = false;
    // Restores the defaults set by the field declarations, so a reused instance starts
    // unconnected, without compression and with authorization unchecked.
    XXMRCD = 100;
    portId = -1;
    zippedTransactions = false;
  }

  public void initCommonMDB() {
    // Opens the field-layout and authorization files after the parent's files are set up.
    super.initCommonMDB();

    // External databases
    MIFLD = (CMIFLD) getMDB("CMIFLD", MIFLD);
    PWAUT = (FPWAUT) getMDB("FPWAUT", PWAUT);
  }

}
