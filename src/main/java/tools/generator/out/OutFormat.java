package tools.generator.out;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Here are all info held about specified Format. Files and other meta data about this format.
 *
 */
public class OutFormat {

  /**
   * Stays null until the first addRow, which uses it as the "first row" marker.
   */
  Vector fields = null; // All the fields in this record
  int streamFileIndex = 0; // The attached Print file number (OUTx(n))
  String name = "";
  String programName = "";
  String printerFileName = "";
  String formatType = "";
  String pageFormat = "";

  boolean ERROR = false; // True if error found during load
  String error = ""; // String that holds all error message.
  Vector refFiles = new Vector(); // String -> MDB
  MetaData meta; // Reference to MetaData.

  /**
   * Creates this format and sets the meta reference.
   *
   * @param meta The global meta data for all formats in current program.
   */
  public OutFormat(MetaData meta) {
    this.meta = meta;
  }

  /**
   * Saves the field information in the given row to this format record.
   *
   * @param row String[]
   */
  public void addRow(String[] row) {
    // The first row also supplies the format header: row[0] program, row[1] printer file, row[2]
    // format name, row[12] formatType, row[13] pageFormat. That row needs at least 14 elements.
    if (fields == null) {
      // Finds the printerfilename and saves in this format record first
      // time we add a row.
      name = row[2];
      programName = row[0];
      printerFileName = row[1];

      // Check length of printerfile to be correct.
      if (printerFileName == null || printerFileName.length() < 6) {
        ERROR = true;
        addError("Printerfile missing or <6 letters (field TORECF.DOSMNM)");
      }
      // Set formatType and pageformat.
      formatType = row[12];
      pageFormat = row[13];

      // Create the fields for this format.
      fields = new Vector();

      // Check that format name is present
      if (name == null || name.equals("")) {
        ERROR = true;
        addError("format name missing");
      }

      // Check that program name is present
      if (programName == null || programName.equals("")) {
        ERROR = true;
        addError("program name missing");
      }
    }

    // Add the field
    Field temp = new Field(meta, this, row);

    // A rejected field is not stored. Its error is kept, and the whole format then fails isOK.
    if (temp.isOK()) {
      fields.addElement(temp);
    } else {
      ERROR = true;
      addError(temp.getError());
    }
  }

  /**
   * Sets the index of the corresponding print file. Aka the xx number in the print file: OUTxx
   *
   * @param streamIndex the xx number
   */
  public void setStreamFileIndex(final int streamIndex) {
    streamFileIndex = streamIndex;
  }

  /**
   * Returns the stream file index. Aka the xx number in the print file: OUTxx
   *
   * @return int
   */
  public int getStreamFileIndex() {
    return streamFileIndex;
  }

  /**
   * Adds to the vector and notifies the meta data with this reference file.
   *
   * @param refFile String mdb filename
   */
  public void addReferenceFile(final String refFile) {
    // The file is registered globally in meta, so the generated class declares and initialises an
    // MDB for it, and it is also kept in this format's own list.
    meta.addReferenceFile(refFile);
    refFiles.addElement(refFile);
  }

  /**
   * Flags what PageListener will be used by this generated outfile interface. Values are: "Event"
   * or "Line";
   *
   * @return String
   */
  public String getPageFormat() {
    if (Constants.PRINT_ON_SCREEN) {
      System.out.println("#formatType = " + formatType);
    }

    // Only "newEvent" selects "Event". Anything else, null included, gives "Line". The result
    // becomes the generated call newEvent or newLine.
    if (pageFormat != null && pageFormat.equals("newEvent")) {
      return "Event";
    } else {
      return "Line";
    }
  }

  /**
   * Returns the name of this format.
   *
   * @return String
   */
  public String getFormatName() {
    return name;
  }

  /**
   * Returns the name of this format without the classname.
   *
   * @return String
   */
  public String getFormatNameSuffix() {
    // Names of 6 or fewer characters have no suffix and return null. An 8-character name yields
    // its last 2 characters.
    if (name.length() <= 6) {
      return null;
    } else {
      return name.substring(6);
    }
  }

  /**
   * Returns the imported printerfile name.
   *
   * @return String
   */
  public String getPrinterFileName() {
    return printerFileName;
  }

  /**
   * Returns the printerfilename without the first 6 characters. Classname.
   *
   * @return String
   */
  public String getPrinterFileNameSuffix() {
    // This throws if the name is shorter than 6 characters, even though addRow only flags that
    // case.
    return printerFileName.substring(6);
  }

  /**
   * Returns name of the program this format belongs to.
   *
   * @return String
   */
  public String getProgramName() {
    return programName;
  }

  /**
   * Validate the status of this format
   *
   * @return True if no fields have invalid values
   */
  public boolean isOK() {
    if (Constants.PRINT_ON_SCREEN) {
      System.out.println(formatType);
      System.out.println(fields);
    }

    // Call this only after at least one addRow, because fields is null before then. A format whose
    // rows were all rejected has no fields and fails.
    if (formatType.equals("") || fields.isEmpty() || ERROR) {
      return false;
    }
    return true;
  }

  /**
   * Prepares error message to this classes error variable.
   *
   * @param err - An Error message
   */
  private void addError(final String err) {
    // Messages are concatenated with a "* " prefix and no separator between them.
    error = error + "* " + err;
  }

  /**
   * Returns all errors that have occurred in this format.
   *
   * @return String
   */
  public String getError() {
    if (error.length() <= 0) {
      return "";
    }

    return "****Format "
        + getFormatName()
        + "***\n"
        + error
        + "*********************\n";
  }

  /**
   * Creates the write method for this format in the operation write.
   *
   * @param genInst boolean
   * @return String
   */
  public String getWriteMethod(final boolean genInst) {
    // The method name must match the call that InterfaceBuilder.getWrite emits for this format.
    StringBuffer write =
        new StringBuffer(
            "	public void write"
                + getPrinterFileNameSuffix()
                + getFormatName()
                + "()\n"
                + "	{\n");
    StringBuffer inWrite = new StringBuffer();
    boolean hasMDBAccess = false;

    if (Constants.newInterface) {
      // set list name, line name and line type for each event
      String tab = null;
      // Each event row holds [0] the event, [2] the list name, [3] the line name and [4] the line
      // type. A single event is written without an if, while several form an if/else-if chain on
      // getEvent.
      String[][] events = meta.getEventMetaData(getFormatName());
      for (int i = 0; i < events.length; i++) {
        tab = "		";

        if (i > 0) {
          write.append(tab + "else ");
          tab = "";
        }

        if (events.length > 1) {
          write
              .append(tab + "if(getEvent().equals(\"" + events[i][0] + "\")){\n");
          tab = "	";
        } else {
          tab = "";
        }
        write
            .append(tab + "		setListName(\"" + events[i][2] + "\");\n");
        write
            .append(tab + "		setLineName(\"" + events[i][3] + "\");\n");

        // Write line type. If type not set(blank), replace with " "
        String lineType = events[i][4];
        // A blank line type would produce the invalid char literal '', so a space is used instead.
        if (lineType.equals("")) {
          lineType = " ";
        }

        write.append(tab + "		setLineType('" + lineType + "');\n");
        if (events.length > 1) {
          write.append("		}\n");
        }
      }
    }

    // check for indicators
    String formatSuffix = getFormatNameSuffix();

    write.append("		new" + getPageFormat() + "(\"" + getFormatName() + "\");\n");
    if (formatSuffix != null) {
      write.append("		writeInd(\"" + formatSuffix + "\");\n");
    }

    Enumeration e = fields.elements();
    while (e.hasMoreElements()) {
      Field field = (Field) e.nextElement();

      // initMDB_dir is emitted once, before the first field that has a reference file. The initmdb
      // guard runs it once per instance until clear resets the flag.
      if (!hasMDBAccess
          && field.getReferenceFile() != null
          && !field.getReferenceFile().equals("")) {
        hasMDBAccess = true;
        if (genInst) {
          write.append("		if(!inst.initmdb) inst.initMDB_dir();\n");
        } else {
          write.append("		if(!initmdb) initMDB_dir();\n");
        }
      }
      inWrite.append(field.getWriteMethod(genInst));
    }

    write.append(inWrite.toString());
    write.append("	}\n");
    return write.toString();
  }
}
