package brilalio;

import mvx.os.wm.IMvxDirectory;
import mvx.os.wm.MvxDirectoryProvider;
import mvx.runtime.FNDMessage;
import mvx.util.KQLOG;

/**
 * Record level access to files through the native mvxrla library.
 */
public class RLAFile implements IRLA {
    /**
     * Set only by the static initializer when mvxrla loads. getVer, getRecordLocks and the
     * no-argument constructor check it. The other constructors do not, and a native call without
     * the library throws UnsatisfiedLinkError.
     */
    public static boolean bLoaded = false;

    /**
     * The RLA file handle
     */
    private int handle = -1;

    /**
     * MVXRLA version
     */
    static private String mvxrla_Version = null;

    /**
     * Set after close is called.  This allows client objects to check if this
     * resource is unusable.
     */
    private boolean closed = false;

    /**
     * Open file name with every '/' turned into '.', e.g. "LIB/FILE" becomes "LIB.FILE"; null
     * after the no-argument constructor.
     */
    private String schemaTable;
    /**
     * Full name actually opened, lf included and slashes kept; set only by the four-argument
     * constructor.
     */
    private String schemaTableLF;

    /**
     * End of file
     */
    static final int EOF = 1;

    /**
     * Error codes; the native calls return them negated.
     */
    static final int EACCES = 3401;
    static final int ENOTDIR = 3403;
    static final int ENOSPC = 3404;
    static final int EXDEV = 3405;
    static final int EWOULDBLOCK = 3406;
    /**
     * Shares 3406 with EWOULDBLOCK, so the two cannot both be case labels in one switch.
     */
    static final int EAGAIN = 3406;
    static final int EINTR = 3407;
    static final int EFAULT = 3408;
    static final int ENXIO = 3415;
    static final int EADDRINUSE = 3420;
    static final int EADDRNOTAVAIL = 3421;
    static final int EAFNOSUPPORT = 3422;
    static final int EALREADY = 3423;
    static final int ECONNABORTED = 3424;
    static final int ECONNREFUSED = 3425;
    static final int ECONNRESET = 3426;
    static final int EDESTADDRREQ = 3427;
    static final int EHOSTDOWN = 3428;
    static final int EHOSTUNREACH = 3429;
    static final int EINPROGRESS = 3430;
    static final int EISCONN = 3431;
    static final int EMSGSIZE = 3432;
    static final int ENETDOWN = 3433;
    static final int ENETRESET = 3434;
    static final int ENETUNREACH = 3435;
    static final int ENOBUFS = 3436;
    static final int ENOPROTOOPT = 3437;
    static final int ENOTCONN = 3438;
    static final int ENOTSOCK = 3439;
    static final int ENOTSUP = 3440;
    /**
     * Shares 3440 with ENOTSUP; the same switch restriction applies.
     */
    static final int EOPNOTSUPP = 3440;
    static final int EPFNOSUPPORT = 3441;
    static final int EPROTONOSUPPORT = 3442;
    static final int EPROTOTYPE = 3443;
    static final int ERCVDERR = 3444;
    static final int ESHUTDOWN = 3445;
    static final int ESOCKTNOSUPPORT = 3446;
    static final int ETIMEDOUT = 3447;
    static final int EUNATCH = 3448;
    static final int EBADF = 3450;
    static final int EMFILE = 3452;
    static final int ENFILE = 3453;
    static final int EPIPE = 3455;
    static final int EEXIST = 3457;
    static final int EDEADLK = 3459;
    static final int ENOMEM = 3460;
    static final int EOWNERTERM = 3462;
    static final int EDESTROYED = 3463;
    static final int ETERM = 3464;
    static final int EMLINK = 3468;
    static final int ESPIPE = 3469;
    static final int ENOSYS = 3470;
    static final int EISDIR = 3471;
    static final int EROFS = 3472;
    static final int EUNKNOWN = 3474;
    static final int EITERBAD = 3475;
    static final int EDAMAGE = 3484;
    static final int ELOOP = 3485;
    static final int ENAMETOOLONG = 3486;
    static final int ENOLCK = 3487;
    static final int ENOTEMPTY = 3488;
    static final int ENOSYSRSC = 3489;
    static final int ECONVERT = 3490;
    static final int E2BIG = 3491;
    static final int EILSEQ = 3492;
    static final int ENOTENROLL = 3498;
    static final int EOFFLINE = 3499;
    static final int EROOBJ = 3500;
    static final int ELOCKED = 3506;
    static final int EFBIG = 3507;
    static final int EIDRM = 3509;
    static final int ENOMSG = 3510;
    static final int EFILECVT = 3511;
    static final int EBADFID = 3512;
    static final int ESTALE = 3513;
    static final int ESRCH = 3515;
    static final int ENOTSIGINIT = 3516;
    static final int ECHILD = 3517;
    static final int ETOOMANYREFS = 3523;
    static final int ENOTSAFE = 3524;
    static final int EOVERFLOW = 3525;
    static final int EDOM = 3001;
    static final int ERANGE = 3002;
    static final int ETRUNC = 3003;
    static final int ENOTOPEN = 3004;
    static final int ENOTREAD = 3005;
    static final int ERECIO = 3008;
    static final int ENOTWRITE = 3009;
    static final int ESTDIN = 3010;
    static final int ESTDOUT = 3011;
    static final int ESTDERR = 3012;
    static final int EBADSEEK = 3013;
    static final int EBADNAME = 3014;
    static final int EBADMODE = 3015;
    static final int EBADPOS = 3017;
    static final int ENOPOS = 3018;
    static final int ENUMMBRS = 3019;
    static final int ENUMRECS = 3020;
    static final int EBADFUNC = 3022;
    static final int ENOREC = 3026;
    static final int EBADDATA = 3028;
    static final int EBADOPT = 3040;
    static final int ENOTUPD = 3041;
    static final int ENOTDLT = 3042;
    static final int EPAD = 3043;
    static final int EBADKEYLN = 3044;
    static final int EPUTANDGET = 3080;
    static final int EGETANDPUT = 3081;
    static final int EIOERROR = 3101;
    static final int EIORECERR = 3102;

    /**
     * getErrorString switches on these constants, so any code added there must be unique; two
     * labels with one value do not compile.
     */
    static final int EINVAL = 3021;
    static final int EIO = 3006;
    static final int ENODEV = 3007;
    static final int EBUSY = 3029;
    static final int ENOENT = 3025;
    static final int EPERM = 3027;

    /**
     * Class initialization. Loads MVXRLA library and declares MVXRLA version
     */
    static {
        // A missing library is only reported on stderr. The class still initializes with bLoaded
        // false, and the lines below then record NONE as the version.
        try {
            System.loadLibrary("mvxrla");
            bLoaded = true;
        } catch (UnsatisfiedLinkError le) {
	    System.err.println("Could not load mvxrla library");
	}
        // Must follow the load attempt, because getVer returns NONE until bLoaded is set.
        KQLOG.D("mvxrla:"+getVer());
        IMvxDirectory mdir = MvxDirectoryProvider.getDirectory(0);
        mdir.setInfoParameter("boot.version."+"MVXRLA", getVer());
    }

    /**
     * Native calls to libmvxrla
     */
    private native int RLAOpen(String fileName, int recordLen);
    private native int RLAOpenRead(String fileName, int recordLen);
    private native int RLAClose(int handle);
    private native int RLAUnlock(int handle);
    private native int RLAGetKey(int handle, int opCode, byte[] keyBuf, int keyLength);
    private native int RLARead(int handle, int opCode, byte[] recBuf, int recLength);
    private native int RLAReadKey(int handle, int opCode, byte[] recBuf, int recLength, byte[] keyBuf, int keyLength);
    private native int RLAInsert(int handle, byte[] recBuf, int recLength);
    private native int RLAUpdate(int handle, byte[] recBuf, int bufLength);
    private native int RLADelete(int handle);
    private native int RLADeleteWithAudit(int handle, byte[] chid, int startPos);
    private native int RLADeleteMK(int handle, byte[] recBuf, int bufLength);
    private native int RLADeleteMKWithAudit(int handle, byte[] recBuf, int bufLength, byte[] chid, int startPos);
    private native void RLAGetTimeStamp(byte[] recBuf, int bufLength);
    private native static String RLAGetVersion();

    private native static String[] RLAGetRecordLocks();

    public  static final String version = "$Revision: /main/DEV_12/SP_12.4.6/8 $";

    /**
     * Returns the native library version, or NONE when the library is not loaded.
     */
    public static String getVer(){
        // Only a non-null native result is kept, so a null version is asked for again on the next
        // call.
        if( !bLoaded ) return "NONE";
        if( RLAFile.mvxrla_Version == null )
            RLAFile.mvxrla_Version = RLAGetVersion();
        return RLAFile.mvxrla_Version;
    }

    public String getSchemaTable()
    {
        return schemaTable;
    }

    public String getSchemaTableLF()
    {
        return schemaTableLF;
    }

    /**
     * Opens nothing. handle stays -1 until open or openRead is called, and both schema names stay
     * null.
     */
    public RLAFile() throws RLAException
    {
        if( ! bLoaded ) throw new RLAException( FNDMessage.FND0128() );
    }

    /**
     * Constructor for RLAFile. Calls open on fileName for given record length
     * @param fileName the file to open
     * @param recordLen integer length of record
     */
    RLAFile(String fileName, int recordLen) throws RLAException {
        // Throws NullPointerException for a null fileName before any open is tried.
        this.schemaTable = fileName.replace('/','.');
        int errno;
        // A negative result is a negated error code; zero or more counts as success.
        if ( (errno = open(fileName, recordLen)) < 0){
        	throw new RLAException  ("Unable to open RLA file: " + fileName + " error: " + getErrorString(errno));
        }
    }

    /**
     * Constructor for RLAFile. Opens fileName, with lf appended when given,
     * read only or for read and write.
     * @param fileName the file to open
     * @param lf suffix appended to the file name, may be null
     * @param bReadOnly true to open for read only
     * @param recordLen integer length of record
     */
    public RLAFile(String fileName, String lf, boolean bReadOnly, int recordLen) throws RLAException
    {
        // Built before lf is appended, so it names the base file: "A/B" with lf "X" gives
        // schemaTable "A.B" and schemaTableLF "A/BX".
        this.schemaTable = fileName.replace('/','.');
        if( lf != null )
            fileName = fileName + lf;
        this.schemaTableLF = fileName;
        int errno;
        if( bReadOnly )
            errno = openRead(fileName, recordLen);
        else
            errno = open(fileName, recordLen);
        if (errno < 0) {
            throw new RLAException("Unable to open RLA file: " + fileName + " error: " + getErrorString(errno));
        }
    }

    /**
     * Always -1; nothing is counted.
     */
    public static int getCount(){
    	return -1;
    }

    /**
     * Opens the given file for read and write with given record length. Returns handle
     * to be used when invoking further methods.
     * @param fileName fully qualified name of the file
     * @param recordLen integer length of record to be read/written
     * @return the file handle
     */
    public int open(String fileName, int recordLen) {
        // handle is overwritten with the result, a negative code on failure, so a handle opened
        // earlier on this object is no longer held. Only Exception is wrapped; an
        // UnsatisfiedLinkError from a missing library passes through unchanged.
        try {
            handle = RLAOpen(fileName, recordLen);
        } catch (Exception e) {
            throw new RuntimeException(FNDMessage.FND0130(e.getMessage(), recordLen, fileName), e);
        }
        return handle;
    }

    /**
     * Opens the given file for read only with given record length. Returns handle
     * to be used when invoking further methods.
     * @param fileName fully qualified name of the file
     * @param recordLen integer length or record to be read
     * @return the file handle
     */
    public int openRead(String fileName, int recordLen) {
        // Same rules as open: handle takes the result even on failure, and Errors are not wrapped.
        try {
            handle = RLAOpenRead(fileName, recordLen);
        } catch (Exception e) {
            throw new RuntimeException(FNDMessage.FND0130(e.getMessage(), recordLen, fileName), e);
        }
        return handle;
    }

    /**
     * Closes the file handle. Should be called when done with file
     * @return result of the native close
     */
    public int close() throws RLAException {
        // Set before the native call, so isClosed reports true even when RLAClose fails or throws.
        // handle is kept, so a second close passes it again.
        closed = true;
        return RLAClose(handle);
    }

    /**
     * File close test.
     * @return true once close has been called.
     */
    public boolean isClosed() {
        return closed;
    }

    /**
     * Unlocks this instance (handle) of the file
     * @return result of the native unlock
     */
     public int unlock() {
        // This and the record methods below pass the stored handle without checking closed or
        // whether open succeeded. The native result, negative on error, is returned as is.
        return RLAUnlock(handle);
    }

    /**
     * Reads the next key from the file
     * @param opCode type of get key operation desired
     * @param keyBuf will capture the key data read
     * @param keyLength length of the desired key.
     * @return result of the native call
     */
    public int getKey(int opCode, byte[] keyBuf, int keyLength) {
        return RLAGetKey(handle, opCode, keyBuf, keyLength);
    }

    /**
     * Read data according to the given opCode into recBuf, using keyBuf.
     * @param opCode type of read operation desired.
     * @param recBuf will contain the record data
     * @param recLength length of the desired record data to be read.
     * @param keyBuf key of the desired record
     * @param keyLength length of the key in keyBuf
     * @return result of the native read
     */
    public int read(int opCode, byte[] recBuf, int recLength, byte[] keyBuf, int keyLength) {
        return RLAReadKey(handle, opCode, recBuf, recLength, keyBuf, keyLength);
    }

    /**
     * Read data according to the given opCode into recBuf.
     * @param opCode type of read operation desired.
     * @param recBuf will contain the record data
     * @param recLength length of the desired record data to be read.
     * @return result of the native read
     */
    public int read(int opCode, byte[] recBuf, int recLength) {
        return RLARead(handle, opCode, recBuf, recLength);
    }

    /**
     * Inserts the given data as a new record.
     * @param recBuf data to add
     * @param recLength length of the record data
     * @return result of the native insert
     */
    public int insert(byte[] recBuf, int recLength) {
        return RLAInsert(handle, recBuf, recLength);
    }

    /**
     * Replaces the current record.
     * @param recBuf data to replace current record
     * @param updateLen length of the record data.
     * @return result of the native update
     */
    public int update(byte[] recBuf, int updateLen) {
        return RLAUpdate(handle, recBuf, updateLen);
    }

    /**
     * Deletes the current record.
     * @return result of the native delete
     */
    public int delete() {
        return RLADelete(handle);
    }

    /**
     * Deletes the current record with audit data.
     * @param delMbrStr audit data
     * @param pos start position in delMbrStr
     * @return result of the native delete
     */
    public int deleteWithAudit( byte[] delMbrStr, int pos) {
        return RLADeleteWithAudit( handle, delMbrStr, pos);
    }

    /**
     * Deletes the record given by recBuf.
     * @param recBuf data used to establish record position
     * @param upateLen length of the record data.
     * @return result of the native delete
     */
    public int deleteMK(byte[] recBuf, int upateLen) {
        return RLADeleteMK(handle, recBuf, upateLen);
    }

    /**
     * Deletes the record given by recBuf with audit data.
     * @param recBuf data used to establish record position
     * @param updateLen length of the record data.
     * @param delMbrStr audit data
     * @param pos start position in delMbrStr
     * @return result of the native delete
     */
    public int deleteMKWithAudit(byte[] recBuf, int updateLen, byte[] delMbrStr, int pos) {
        return RLADeleteMKWithAudit(handle, recBuf, updateLen, delMbrStr, pos);
    }

    /**
     * Writes a timestamp into the given buffer
     * @param chid buffer for the timestamp
     * @param updateLen length of the data.
     */
    public void getTimeStamp(byte[] chid, int updateLen) {
        // Uses no handle, so it works without an open file as long as the library is loaded.
        RLAGetTimeStamp(chid, updateLen);
    }

    /**
    * returns current RLA record locks information
    */
    public static String[] getRecordLocks(){
        // Returns a fresh one-element array {"NONE"} instead of calling native code when the
        // library is not loaded.
        if( !bLoaded ){
            String res[] = { "NONE" };
            return res;
        }
        return RLAGetRecordLocks();
    }

    /**
    * returns error string matching error code
    */
    public String getErrorString(int errno) {
        // Codes arrive negated, so -3021 becomes 3021 and reads "Invalid parameter.", and -1
        // becomes EOF. Positive input turns negative and falls to the generic text.
        errno = -errno;

        switch (errno) {
            case EOF :
                return "End of file.";
            case ENOTOPEN :
                return "File is not opened.";
            case EINVAL :
                return "Invalid parameter.";
            case ENOTREAD :
                return "File is not opened for read operations.";
            case ENOTWRITE :
                return "File is not opened for write operations.";
            case ENOTUPD :
                return "File is not opened for update operations.";
            case ENOTDLT :
                return "File is not opened for delete operations.";
            case EIORECERR :
                return "A recoverable I/O error occurred.";
            case EIOERROR :
                return "A non-recoverable I/O error occurred.";
            case EBADNAME :
                return "Bad file name specified.";
            case EBADMODE :
                return "The file mode specified is not valid.";
            case EBADKEYLN :
                return "The key length specified is not\tvalid.";
            case EACCES :
                return "Permission denied.";
            case EBUSY :
                return "The record or file is in use.";
            case ETRUNC :
                return "Truncation occurred on I/O operation.";
        }
        // Any code without a case, e.g. -3440, gives "Error 3440."
        return "Error "+ errno+".";
    }
}
