package tools.generator.dsp;

import java.util.Hashtable;

import tools.generator.common.Logg;

/**
 * Caches for referred files: m_RefFileCacheMatrix holds one row per field with columns as in
 * refFileInfoHeads, and m_RefFileType holds one row per file with name, type and physical file
 * name. Both are read up to the first row whose column 0 is null.
 */
public abstract class RefFileInfo {

  /* REDFILE's in question */
  protected Hashtable requests;

  /* The data in question */
  protected String[][] m_RefFileCacheMatrix;

  protected  String[][] m_RefFileType;

  protected DSPLogg m_Logg;

  protected Logg eventLog;

  protected String m_CurrentPgmName = null;



// -------------------------------------------------------  Constructor

  /**
   * RefFileInfo knows about the file and it's fields needed for generating
   * data structures from record formats.
   */

  public RefFileInfo(DSPLogg logg, Logg eventLog) {

    requests = new Hashtable();
    // The cache holds at most 2000 field rows, and the readers need a row with a null column 0
    // after the data.
    m_RefFileCacheMatrix = new String[2000][12]; //hard coded size
    m_Logg = logg;
    this.eventLog = eventLog;

  } //end constructor



// -------------------------------------------------------  reset

  public void reset(String pgmName) {
    requests = new Hashtable();
    // Requests and cached fields are discarded so each program starts empty; m_RefFileType is not
    // replaced here.
    m_RefFileCacheMatrix = new String[2000][10]; //hard coded size
    m_CurrentPgmName = pgmName;
  } //end reset



// -------------------------------------------------------  addRequest

  /** Stores a refFile request */
  public void addRequest(String refFile) {
    // The file name is both key and value, so repeated requests for one file are stored once.
    requests.put(refFile, refFile);
  } //end addRequest



// -------------------------------------------------------  readRefFileInfo

  /** Returns an element from RefFileInfoMatrix */
  public String readRefFileInfo(int jx, int ix) {
    return m_RefFileCacheMatrix[jx][ix];
  }



// -------------------------------------------------------  readRefFileType

  /** Return the reffile type */
  public String readRefFileType(int jx, int ix) {
    return m_RefFileType[jx][ix];
  }



// -------------------------------------------------------  executeRequests

  /** Collects everything needed in order to make the metamatrix */
  public abstract void executeRequests();



// -------------------------------------------------------  makeMatrix

  /** Prints the fields in the referred files */
  public void makeMetaMatrix(){
    eventLog.printMatrix(m_RefFileCacheMatrix, "FIELDS IN REFERRED FILES", refFileInfoHeads);
  } //end makeMetaMatrix



// -------------------------------------------------------  analysePrefix

/** Determines whether a referred file is a PF, LF, JOIN or JD file */
  protected void analysePrefix() {
    String prefix = null;
    String PFFile = null; //Physic file name
    int ix = 0;

    while ( m_RefFileType[ix][0] != null  ) {

      if ( !(m_RefFileType[ix][1].equals("DS")) &&
           !(m_RefFileType[ix][1].equals("MOPPE"))) {
        // Names longer than six characters are split into a two-character suffix and the remaining
        // name: "ABCDEFJ1" becomes JOIN on "ABCDEF", "ABCDEFJX" becomes JD, "ABCDEFL1" becomes LF,
        // and "ABCDEF" stays PF on itself. DS and MOPPE rows keep their type.
        if (m_RefFileType[ix][0].length() > 6) {
          prefix = (m_RefFileType[ix][0]).substring(m_RefFileType[ix][0].length() - 2, m_RefFileType[ix][0].length());
          PFFile = (m_RefFileType[ix][0]).substring(0, m_RefFileType[ix][0].length() - 2);

          if (prefix.charAt(0) == 'J') {
            if (Character.isDigit(prefix.charAt(1))) { //+2digit!
              m_RefFileType[ix][1] = "JOIN";
              m_RefFileType[ix][2] = PFFile;
              m_Logg.Wprintln(m_CurrentPgmName + ", " + m_RefFileType[ix][0] + "=JOIN");
            } else {
              m_RefFileType[ix][1] = "JD";
              m_RefFileType[ix][2] = PFFile;
              m_Logg.Wprintln(m_CurrentPgmName + ", " + m_RefFileType[ix][0] + "=JD");
            }
          } else {
            m_RefFileType[ix][1] = "LF";
            m_RefFileType[ix][2] = PFFile;
          }
        } else {
          m_RefFileType[ix][1] = "PF";
          m_RefFileType[ix][2] = m_RefFileType[ix][0]; //PFFile name
        }
      } else if (m_RefFileType[ix][1].equals("MOPPE")) {
        m_Logg.Wprintln(m_CurrentPgmName + ", " + m_RefFileType[ix][0] + "=MOPPE");
      } //end if

      ix++;
    } //end while

  } // end of analysePrefix




// ----------------------------------------------- HEADINGS RefFileInfoHeads

    protected final static String[] refFileInfoHeads = {
      "REFERRED|FILE",            // 0:the physical IBM DB file name
      "FIELD",                    // 1:the DB field name
      "DATA TYPE",                // 2:the DB data type
      "NUMBER OF|BYTES",          // 3:the number of bytes
      "NUMBER OF|DIGITS",         // 4:the number of digits if DB numeric field
      "NUMBER OF|DECIMALS",       // 5:the number of decimals if DB numeric field
      "ARRAY",                    // 6:the name of the array structure (if part of)
      "INDEX IN|ARRAY",           // 7:the index in the array structure
      "PHYSICAL|FILE|PREFIX",     // 8
      "PHYSICAL|FILE TYPE"        // 9

    }; // end of RefFileInfoHeads


} // end of class
