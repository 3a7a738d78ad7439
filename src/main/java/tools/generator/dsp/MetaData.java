package tools.generator.dsp;

import tools.generator.common.Logg;

/**
 * Subclasses fill the three matrices; this class adds referred-file details and Java type codes to
 * them. Every scan stops at the first row whose column 0 is null, so each matrix needs such a row
 * after its data.
 */
public abstract class MetaData {


  protected String[][] m_DSPDataMatrix;

  protected String[][] m_RecFormatsMatrix;

  protected String[][] m_DSVariMatrix;

  protected String GULT = null;

  protected boolean foundGULT = false;

  protected DSPLogg m_Logg;

  protected Logg eventLogg;

  protected String m_CurrentPgmName = "";

  protected String m_CurrentPgmID = "";

  protected RefFileInfo m_RefInfo = null;

// Column constants for "DSPDATA"
  protected static final int DSFLD            =  1; // DHFLD   DSFLD
  protected static final int DSFLDT           =  2; // DHFLDT  DSFLDT
  protected static final int DSFLDB           =  3; // DHFLDB  DSFLDB
  protected static final int DSFLDD           =  4; // DHFLDD  DSFLDD
  protected static final int DSFLDP           =  5; // DHFLDP  DSFLDP
  protected static final int DSRLIBN          =  8; // DHRFILE
  protected static final int DSRFLDN          =  9; // DHRFLD

// Column constants for "DSVARS"
  protected static final int DSVSRLIBN          = 10; // referred file

  protected String[][] m_DSPAttribute = null;

// -------------------------------------------------------  Constructor

  public MetaData (DSPLogg m_logg, Logg eventLogg) {
    m_Logg = m_logg;
    this.eventLogg = eventLogg;
  }



// -------------------------------------------------------  loadMeta

  /** loadMeta returns false if it has failed to load all metadata. */
  public abstract boolean loadMeta(Programs programs);



// -------------------------------------------------------  buildDSPDataMatrix

/** buildDSPDataMatrix() returns false if it has not succeeded in building the matrix */
  protected abstract boolean buildDSPDataMatrix ();



// -------------------------------------------------------  buildDSVariMatrix

/** buildDSVariMatrix() returns false if it has not succeeded in building the matrix */
  protected abstract boolean buildDSVariMatrix ();



// -------------------------------------------------------  buildRecFormatsMatrix

/** buildRecFormatsMatrix() returns false if it has not succeeded in building the matrix */
  protected abstract boolean buildRecFormatsMatrix ();



// -------------------------------------------------------  insRefFileInfoInDSPData

 /** Computes referredInfo from RefFileInfo and inserts it into matrix */
  protected boolean insRefFileInfoInDSPData () {
    int jx;
    int ix = 0;
    boolean notYet  = false;

    jx = 0;
    // Without a row whose column 0 is null, this loop indexes past the end of the matrix.
    while (m_DSPDataMatrix[jx][0] != null ) {

      // Only rows whose field name equals their referred field name are given referred-file
      // details; other rows keep columns 14 to 23 as they were.
      if ( m_DSPDataMatrix[jx][DSFLD].equals(m_DSPDataMatrix[jx][DSRFLDN]) ) { // refFld = fld
	// Collect File/Type
	ix=0; notYet   = true; // Collect referredFile
	// notYet ends the search at the first type row whose name equals column DSRLIBN, so later
	// duplicates are ignored.
	while ( (m_RefInfo.readRefFileType(ix ,0) != null ) && (notYet) ) {
	  if (m_RefInfo.readRefFileType(ix,0).equals(m_DSPDataMatrix[jx][DSRLIBN]) ) {

	    notYet = false;
	    if ((m_RefInfo.readRefFileType(ix, 1)).equals("DS"))
	      m_DSPDataMatrix[jx][15] = "DS";
	    else if ((m_RefInfo.readRefFileType(ix, 1)).equals("UNKNOWN"))
	      m_DSPDataMatrix[jx][15] = "UNKNOWN";
	    else {
	      // Any type other than DS or UNKNOWN counts as a physical file, and column 2 of the
	      // type row gives the physical file name in column 14.
	      m_DSPDataMatrix[jx][15] = "PF";
	      m_DSPDataMatrix[jx][14] = m_RefInfo.readRefFileType(ix,2); //PF-name
	    }
          } // end if

	  ix++;

        }// end while (m_RefInfo.readRefFileType(ix ,0) != null


	// Info field  if PF
	if ( "PF".equals(m_DSPDataMatrix[jx][15]) ) {
	  ix = 0; notYet   = true; // Collect ref info
	  while ((m_RefInfo.readRefFileInfo(ix,0) != null) && (notYet)) {
	    // A cache row must match both the physical file name and the referred field name; the
	    // first match wins.
	    if ( m_DSPDataMatrix[jx][14].equals(m_RefInfo.readRefFileInfo(ix,0)) &&
		m_DSPDataMatrix[jx][DSRFLDN].equals(m_RefInfo.readRefFileInfo(ix ,1)) ) {
	      notYet = false;
	      m_DSPDataMatrix[jx][16] = m_RefInfo.readRefFileInfo(ix,2); // FLDT
	      m_DSPDataMatrix[jx][17] = m_RefInfo.readRefFileInfo(ix,3); // FLDB
	      m_DSPDataMatrix[jx][18] = m_RefInfo.readRefFileInfo(ix,4); // FLDD
	      m_DSPDataMatrix[jx][19] = m_RefInfo.readRefFileInfo(ix,5); // FLDP
	      m_DSPDataMatrix[jx][20] = m_RefInfo.readRefFileInfo(ix,8); // PREFIX

	      // Array name and index are copied only when the cache row names an array; otherwise
	      // columns 22 and 23 keep their previous values.
	      if ( (m_RefInfo.readRefFileInfo(ix,6) != null) && !(m_RefInfo.readRefFileInfo(ix,6).equals("")) ){
		m_DSPDataMatrix[jx][22] = m_RefInfo.readRefFileInfo(ix,6);
		m_DSPDataMatrix[jx][23] = m_RefInfo.readRefFileInfo(ix,7);
              }
            }
	    ix++;

          }

        }
      }
      jx++;
    }
    // Always true: rows without a match keep their unset columns rather than causing a failure.
    return true;

  }

// -------------------------------------------------------  insRefFileInfoInDSVari

/** Computes referredInfo from RefFileInfo and inserts it into matrix
  * Returns true if no error occured.
  */
  public boolean insRefFileInfoInDSVari () {
    int jx;
    int ix;
    int position;
    boolean notYet  = false;
    boolean fieldFound = false;
    boolean success = true;

    ix = 0;
    jx = 0;

    while ( (m_DSVariMatrix[jx][0] != null)  ) {

     // Rows with no referred file, an empty one, or one for which isMVXFRF is true skip the lookup
     // but still get a Java type in column 12 below.
     if ( (m_DSVariMatrix[jx][DSVSRLIBN] != null)      &&
          !(m_DSVariMatrix[jx][DSVSRLIBN].equals(""))  &&
          !(isMVXFRF(m_DSVariMatrix[jx][DSVSRLIBN]))      ) {

	// Collect File/Type

	ix=0; notYet   = true; //Collect info from referredFile
	while (  ((m_RefInfo.readRefFileType(ix ,0) ) != null) && (notYet)) {

	  if ( (m_RefInfo.readRefFileType(ix, 0)).
		 equals(m_DSVariMatrix[jx][DSVSRLIBN]) ) {
	    notYet = false;
	    if ((m_RefInfo.readRefFileType(ix, 1)).equals("DS"))
	      m_DSVariMatrix[jx][16] = "DS";
	    else if ((m_RefInfo.readRefFileType(ix, 1)).equals("UNKNOWN"))
	      m_DSVariMatrix[jx][16] = "UNKNOWN";
	    else if ((m_RefInfo.readRefFileType(ix, 1)).equals("LDA"))
	      m_DSVariMatrix[jx][16] = "LDA";
	    else {
	      m_DSVariMatrix[jx][16] = "PF";
	      // The physical file name comes from column 2 of the type row, which analysePrefix fills
	      // with the name minus its two-character suffix, e.g. "ABCDEFL1" gives "ABCDEF".
	      m_DSVariMatrix[jx][15] = m_RefInfo.readRefFileType(ix,2); //PF-name
	    }
	  } //end if
	  ix++;

	}// end while (m_RefInfo.readRefFileType(ix ,0) != null.



	// Info field  if PF

	ix = 0; notYet = true; // referred file not found yet
	if ((m_DSVariMatrix[jx][16] != null) &&
	     (m_DSVariMatrix[jx][16].equals("PF"))) {
	  while ((m_RefInfo.readRefFileInfo(ix,0) != null) && (notYet)){
	    // This finds the first cache row of the physical file; the inner loop then walks forward
	    // from it to find the field.
	    if ( (m_DSVariMatrix[jx][15].
			   equals(m_RefInfo.readRefFileInfo(ix,0))) ) {
	      fieldFound = false;
	      position = 0;
	      // Search the field from the first row of the referred file on
	      while ((m_RefInfo.readRefFileInfo(ix,0) != null) && (!fieldFound)) {
		if ((m_DSVariMatrix[jx][11].equals(
		     m_RefInfo.readRefFileInfo(ix ,1)))) {
		  m_DSVariMatrix[jx][17] = m_RefInfo.readRefFileInfo(ix,2);//FLDT
		  m_DSVariMatrix[jx][18] = m_RefInfo.readRefFileInfo(ix,3);//FLDB
		  m_DSVariMatrix[jx][19] = m_RefInfo.readRefFileInfo(ix,4);//FLDD
		  m_DSVariMatrix[jx][20] = m_RefInfo.readRefFileInfo(ix,5);//FLDP
		  m_DSVariMatrix[jx][21] = m_RefInfo.readRefFileInfo(ix,8);//PREFIX
		  // Position is zero-based: a field in the file's first row gives "0", one in its third
		  // row gives "2".
		  m_DSVariMatrix[jx][25] = Integer.toString(position); // Position

		  // Concatenating with "" turns the one-character type code into a String.
		  m_DSVariMatrix[jx][22] = "" +
		    getJavaType(m_DSVariMatrix[jx][17], m_DSVariMatrix[jx][18],
				m_DSVariMatrix[jx][19],  m_DSVariMatrix[jx][20], m_DSVariMatrix[jx][11]);
		  m_DSVariMatrix[jx][22] = m_DSVariMatrix[jx][22].trim();
		  if ((m_RefInfo.readRefFileInfo(ix,6) != null ) &&
		      !(m_RefInfo.readRefFileInfo(ix,6).equals("")) ) {
		    m_DSVariMatrix[jx][23]= m_RefInfo.readRefFileInfo(ix,6);
		    m_DSVariMatrix[jx][24]= m_RefInfo.readRefFileInfo(ix,7);
		  }
		  fieldFound = true;

		} // end if
		else {
		  position++;
		  ix++;
		}

	      }
	      // notYet is cleared whether or not the field was found, so the outer loop ends and the
	      // check below reports a miss.
	      notYet = false;
	    } // end if
	    else
	      ix++;

	    // A missing field sets the result to false and is logged, but the remaining rows are still
	    // processed.
	    if ((notYet==false) && (!fieldFound)) {
	      success = false;
	      m_Logg.Eprintln(m_CurrentPgmName, "MetaData", "insRefFileInfoInDSVari",
			      "Referred field " + m_DSVariMatrix[jx][11] + " not in referred file "+ m_DSVariMatrix[jx][10] );
	    }

	  }

	}

     } // end if



     // -------------------------------------------------------  Calc jtype for all

      m_DSVariMatrix[jx][12] = "" + getSubFileJavaType(jx);
      m_DSVariMatrix[jx][12] = m_DSVariMatrix[jx][12].trim();

      jx++;
    }

    // False if any referred field was not found in its referred file.
    return success;

  }



// -------------------------------------------------------  read...Matrix



  /** Returns an element from DSPDataMatrix */
  public String readDSPDataMatrix(int jx, int ix) {
    return m_DSPDataMatrix[jx][ix];
  }

  /** Returns an element from DSVariMatrix */
  public String readDSVariMatrix(int jx, int ix) {
    return m_DSVariMatrix[jx][ix];
  }

  /** Returns an element from RecordFormatsMatrix */
  public String readRecordFormatsMatrix(int jx, int ix) {
    return m_RecFormatsMatrix[jx][ix];
  }


  // ------- Check if all datatypes are recognised

  private boolean setDSPDataJavaType() {
    int jx = 0;
    char jt;

    while ( m_DSPDataMatrix[jx][0] != null ) {

      jt = getJavaType(m_DSPDataMatrix[jx][DSFLDT], m_DSPDataMatrix[jx][DSFLDB],
		       m_DSPDataMatrix[jx][DSFLDD], m_DSPDataMatrix[jx][DSFLDP],
		       m_DSPDataMatrix[jx][DSFLD]);

      if (jt != 'N') {
	m_DSPDataMatrix[jx][13] = "" + jt;
	m_DSPDataMatrix[jx][13] = m_DSPDataMatrix[jx][13].trim();
      }
      else
	return false;

      jx++;
    }//while

    return true;
  }


// ---------------------------------------------------------  getJavatype

 /* Get JAVATYPE for a string variable (eg. MYSQTY:PS3.2)
  *  not for subfiles
  */
  protected char getJavaType(String DHFLDT, String DHFLDB,
			    String DHFLDD, String DHFLDP,String DHFLD) {

    int ix1             = 0;
    char  javaType      = 'N';

    // Only the first character of DHFLDT decides the type. Result codes are 'N' unrecognised, 'B'
    // boolean, 'C' character, 'S' string, 'D' decimal, 'I' int and 'L' long.
    switch (DHFLDT.charAt(0)) {
    // These data types are rejected with a warning and give 'N'.
    case 'J':
    case 'G':
    case 'E':
    case 'O':
    case 'B':
      {
	javaType = 'N';
	m_Logg.Eprintln("WARNING: Ilegal datatype in " + m_CurrentPgmName
			+ ". \n\tDatatype:" + " DHFLDT=" + DHFLDT + ", DHFLDB=" + DHFLDB
			+ ", DHFLDD=" + DHFLDD + ", DHFLDP=" + DHFLDP);
      }
    break;

    case 'A':
      {
	// A byte count of exactly "1" gives 'C', or 'B' if the field name is listed in
	// Const.BOOLEANS_AS_CHAR; "10" starts with '1' but has two characters and gives 'S'.
	if ((DHFLDB.charAt(0) == ('1')) &&  (DHFLDB.length() < 2)) {
	  javaType   = 'C';
	  ix1        = 0;
	   // Check of booleans
	  while (Const.BOOLEANS_AS_CHAR[ix1] != null ) {
	    if ( DHFLD.equals(Const.BOOLEANS_AS_CHAR[ix1]) )
	      javaType = 'B';
	    ix1++;
	  }
	}
        else
            javaType = 'S';
      }
    break;

    case 'P':
    case 'S':
      {
	// Any decimal count other than "0" gives 'D'. With zero decimals, the length of the
	// digit-count string decides: "9" gives 'I', "10" gives 'L'.
	if (!DHFLDP.equals("0")) {
	  javaType   = 'D';//decimaltype!
	} else {
	  if(DHFLDD.length() < 2) {
	    javaType = ('I');
	  } else {
	    javaType = 'L';
	  }
	}
      }
    break;
    default:
      {
        javaType = 'N';
	m_Logg.Eprintln("ERROR: Couldn't recognize datatype in " +
			m_CurrentPgmName.toUpperCase() + " , DHFLOT");
      }
    } //end switch
    return javaType;
  }


/* -------------------------------------------------------------------------------------
 * getSubFileJavaType
 */

 protected char getSubFileJavaType(int z) {
   char javaType      = 'N';

   // Subfile types use column 3 (data type) and column 4 (byte count): A or S with count 1 gives
   // 'C', any other count gives 'S'. parseInt throws if column 4 is not numeric.
   switch (m_DSVariMatrix[z][3].charAt(0)) {
   case 'A':
   case 'S':
     {
       if (Integer.parseInt(m_DSVariMatrix[z][4]) == 1)
	 javaType = 'C';
       else
	 javaType = 'S';
     }
   break;
   default:
     {
       javaType = 'N';
       m_Logg.Eprintln("ERROR: Couldn't recognize datatype in subfile" +
		       m_CurrentPgmName) ;
     }
   }
   return javaType;
 }


// -------------------------------------------------------  makeMetaMatrix

  /** Prints DSVariMatrix, RecFormatsMatrix, DSPDataMatrix */
  public void makeMetaMatrix() {

    eventLogg.printMatrix(m_DSVariMatrix, "METADATA ABOUT THE SUBFILE", dsVariHead);

    eventLogg.printMatrix(m_DSPDataMatrix, "METADATA ABOUT THE FIELDS IN THE RECORDFORMATS", dSPDataHead);

    eventLogg.printMatrix(m_RecFormatsMatrix, "METADATA ABOUT THE RECORD FORMATS", recFormatsHeads);

    m_RefInfo.makeMetaMatrix();

  }



// -------------------------------------------------------  close

  public void close() {}



// -------------------------------------------------------  testSort

  private void testSort() {
    String[][] matrix = new String[18][2];

    matrix[0] = new String[] {"A","1"};
    matrix[1] = new String[] {"B", "2"};
    matrix[2] = new String[] {"B", "3"};
    matrix[3] = new String[] {"A", "4"};
    matrix[4] = new String[] {"C", "5"};
    matrix[5] = new String[] {"C", "55"};
    matrix[6] = new String[] {"C", "6"};

    matrix[7] = new String[] {"C", "9"};
    matrix[8] = new String[] {"C", "8"};
    matrix[9] = new String[] {"C", "7"};

 matrix[10] = new String[] {"C", "6"};
 matrix[11] = new String[] {"C", "5"};
 matrix[12] = new String[] {"C", "6"};
 matrix[13] = new String[] {"C", "7"};
 matrix[14] = new String[] {"C", "8"};
 matrix[15] = new String[] {"A", "0"};
 matrix[16] = new String[] {"C", "110"};

    int sortOrder[] = {0,1};
    boolean numeric[] = {false,true};
    boolean desc[] = {true,false};

    sortMatrix(matrix, sortOrder, numeric, desc);

    int i = 0;

    while (matrix[i][0] != null) {
      for(int j=0; j<matrix[i].length; j++) {
	System.out.print(matrix[i][j] + ":");
      }

      i++;
      System.out.println();
    }

    return;

  }



// -------------------------------------------------------  getGULT

  /**
   * Read GULT - General User Line Type
   */
  public String getGULT() {
    // GULT is returned only once foundGULT is set; before that the result is null, whatever GULT
    // holds.
    if (foundGULT)
      return GULT;
    else
      return null;
  }


// -------------------------------------------------------  isJD

/** Returns true if a name of at least eight characters ends with
 * the character J followed by a non-digit
 */
  public static boolean isJD(String name) {
    // "ABCDEFJX" gives true; "ABCDEFJ1" gives false because its last character is a digit; names
    // shorter than eight characters always give false.
    int short_name = 8;
    int length = name.length();

    if (length >= short_name) {
      if((name.charAt(length-2) == 'J')   &&
	!Character.isDigit(name.charAt(length-1)) ) {
	return true;
      }
    }
    return false;
  } //end isJD

/** Returns true if refFile is the field-reference pseudo-file MVXFRF */
  protected boolean isMVXFRF(String refFile) {
    return refFile != null && refFile.trim().equals("MVXFRF");
  }


// -------------------------------------------------------  isJoin

/** Returns true if a program name ends with two characters
 * where the first is the character J and the second a digit
 */
  public static boolean isJoin(String name) {
    String LF;
    // Names shorter than two characters make substring throw; "ABCJ1" gives true.
    LF = name.substring(name.length()-2);
    if((LF.charAt(0) == 'J') &&
       Character.isDigit(LF.charAt(1))) {
      return true;
    }

    return false;
  } //end isJoin



// -------------------------------------------------------  replace

  public static String replace(String o, String n, String msg) {

    // Replaces each non-overlapping, case-insensitive occurrence of o with n, scanning left to
    // right; replace("ab", "X", "cABab") gives "cXX".
    StringBuffer nmsg = new StringBuffer();
    int to = o.length();
    if (to > msg.length()) return msg;

    for (int i = 0; i < msg.length(); i++) {
      if ((i + to) > msg.length()) {
	nmsg.append(msg.substring(i));
	break;
      }

      String tmp = msg.substring(i,i+to);
      if (tmp.equalsIgnoreCase(o)) {
	nmsg.append(n);
	// Skips the rest of the match; the loop's i++ supplies the final step.
	i += to-1;
      } else {
	nmsg.append(msg.charAt(i));
      }
    }

    return nmsg.toString();
  } // end of replace



// -------------------------------------------------------  sortMatrix

/**
 * @param sortOrder is the order of columns in which to sort the matrix
 * @param numeric is the type of sort:
 *	  true  = numeric,  false = alpabetic
 * @param desc is the sorting order
 *	  true  = descending, false = ascending
 */
public static void sortMatrix(String[][] matrix, int[] sortOrder, boolean[] numeric, boolean[] desc) {

      String[] temp;
      int i = 0;
      int j = 0;

      // Sorts the rows before the first null column 0 in place by swapping row references.
      // Swapping whenever row i compares below row j, over every pair, leaves the rows in
      // ascending compare order.
      while (matrix[i][0] != null) {
	j=0;
	  while (matrix[j][0] != null) {
      	    // If we find something smaller then switch
      	    if (compare(
      		matrix[i], matrix[j], sortOrder, numeric, desc) < 0) {
      	      temp = matrix[i];
      	      matrix[i] = matrix[j];
      	      matrix[j] = temp;
      	    }
	    j++;
    	  }
	i++;
      }
  }



// -------------------------------------------------------  compare

  private static int compare(String[] a1, String[] a2, int[] sortOrder, boolean numeric[], boolean desc[]) {
      int cmp = 0;

      for (int i=0; i<sortOrder.length; i++) {
	// Numeric columns are compared by their parsed values, so a non-numeric entry throws
	// NumberFormatException.
	if (numeric[i])
	  cmp = Integer.parseInt(a1[sortOrder[i]]) -
		Integer.parseInt(a2[sortOrder[i]]);
	else
	  cmp =
	    a1[sortOrder[i]].compareTo(a2[sortOrder[i]]);

        // The first sort column that differs decides, and desc reverses only that column;
        // sortOrder {0,1} with desc {true,false} puts C rows before B before A, each group ordered
        // by ascending number.
        if (cmp != 0) {
	  if (desc[i])
	    cmp = -cmp; // Change sorting order

	  return cmp;
        }
      }

      // Zero when every sort column is equal.
      return cmp;
  } // end of compare



// -------------------------------------------------------  Headings

  private static final String[] dSPDataHead = {

    "RECORD|FORMAT",              // 0:recFmt
    "FIELD",                      // 1:the field name
    "DATA TYPE",                  // 2:the internal data type
    "NUMBER OF|BYTES",            // 3:the number of bytes in the field
    "NUMBER OF|DIGITS",           // 4:the number of digits if numeric field
    "NUMBER OF|DECIMALS",         // 5:the number of decimals if numeric field
    "POSITION|IN RECORD|FORMAT",  // 6:the position of the field within the record
    "DATA|TYPE",                  // 7:the Java data type for DSPFIL instruction
    "REFERRED|FILE",              // 8:the referred physical file (if part of)
    "REFERRED|FIELD",             // 9:the referred field in the file mentioned
    "MESSAGE|ID",                 //10:the DS message Id
    "ARRAY",                      //11:the name of the array structure (if part of)
    "INDEX IN|ARRAY",             //12:the index in the array structure
    "JAVA DATA|TYPE",             //13:the java data type for the field
    "REFERRED|PHYSICAL|FILE",     //14
    "REFERRED|FILE TYPE",         //15

    "DATA TYPE|FOR|REFERRED|FIELD",                 //16
    "NUMBER OF|BYTES FOR|REFERRED|FIELD",           //17
    "NUMBER OF|DIGITS FOR|REFERRED|FIELD",          //18
    "NUMBER OF|DECIMALS|FOR REFE-|RRED FIELD",      //19
    "PREFIX FOR|REFERRED|FILE ",                    //20
    "REFERRED|JAVA DATA|TYPE",                      //21
    "NAME OF |REFERRED|ARRAY",                      //22
    "INDEX IN|REFERRED|ARRAY"                       //23
}; // end of dSPDataHead



// -------------------------------------------------------  Headings

  private static final String[] dsVariHead = {

    "RECORD|FORMAT",           // 0:the record format in question
    "SUBFILE",                 // 1:the physical subfile name
    "FIELD",                   // 2:the field name
    "DATA|TYPE",               // 3:the data type
    "NUMBER OF|BYTES",         // 4:the number of bytes
    "THE POSI-|TION FOR A|FIELD IN|THE SUBFILE",// 5:the position of the field in the subfile
    "INDICATOR",               // 6:the field or record format indicator
    "GUI LINE|TYPE",           // 7:the line number in the terminal.
    "BROWSE|FIELD|RECORD|FORMAT",// 8:the browse file record format
    "BROWSE|FIELD",            // 9:the browse field

    "REFERRED|FILE",           // 10:the referred physical file (if part of)
    "REFERRED|FIELD",          // 11:the referred field in the file mentioned
    "JAVA DATA|TYPE",          // 12:the java data type for the field
    "ARRAY",                   // 13:the name of the array structure (if part of)
    "INDEX IN|ARRAY",           // 14:the index in the array structure
    "REFERRED|PHYSICAL|FILE",     // 15
    "REFERRED|FILE TYPE",         // 16

    "DATA TYPE|FOR|REFERRED|FIELD",            // 17
    "NUMBER OF|BYTES FOR|REFERRED|FIELD",      // 18
    "NUMBER OF|DIGITS FOR|REFERRED|FIELD",     // 19
    "NUMBER OF|DECIMALS|FOR REFE-|RRED FIELD", // 20
    "PREFIX FOR|REFERRED|FILE ",               // 21
    "REFERRED|JAVA DATA|TYPE",                 // 22
    "NAME OF |REFERRED|ARRAY",                 // 23
    "INDEX IN|REFERRED|ARRAY",                 // 24

    "ORDER IN|PHYSICAL|FILE"                   // 25
}; // end of dsVariHead

  // Headings
  protected static final String[] recFormatsHeads = {
    "RECORD|FORMAT",           // 0
    "GUI LINE|CONTROL|FORMAT", // 1
    "CONTROL|RECORD|FORMAT"    // 2
  }; // end of recFormatsHeads

}
