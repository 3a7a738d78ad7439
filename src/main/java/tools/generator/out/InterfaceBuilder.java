/*
 * Produces the Java source text of an output-interface class from one MetaData object. build
 * appends the sections in a fixed order: header, constructors, field declarations, OPEN/CLOSE,
 * WRITE dispatch, clear and getVer, each taken from a helper. genInst moves the per-instance
 * fields into a nested Inst class that the generated ensureInst creates lazily, preWrite wraps
 * WRITE in preWrite/postWrite calls, and mediaType switches stream access to getStream/setStream.
 * Every helper reads the shared meta, so its refFiles, localVariables, printerFiles, formats and
 * vecFormats must be filled before build runs. Per-format write bodies come from
 * OutFormat.getWriteMethod and per-field accessors from Field.
 */
package tools.generator.out;

import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

public class InterfaceBuilder {

  // MetaData for the current OUTfile interface
  private MetaData meta = null;

  Date creationDate = new Date();

  /**
   * Constructor that sets the currently handled Program and use the metadata to generate interface
   * program.
   *
   * @param meta
   */
  public InterfaceBuilder(MetaData meta) {
    // The generation methods dereference meta without checks, so a null argument only fails later,
    // when build runs.
    this.meta = meta;
  }

  /**
   * Create the string to write to the file. Buffers used to speed up creation.
   *
   * @param genInst boolean
   * @return String
   */
  public String build(final boolean genInst, final boolean preWrite, final boolean mediaType) {

    // Sections are appended in the order the generated class needs them, so moving a helper call
    // would move its code elsewhere in the class body.
    StringBuffer outInterface = new StringBuffer();

    // Version
    outInterface.append("/*\nversion 3.11\n*/\n");

    // package
    outInterface.append("package mvx.out.obj;\n\n");

    outInterface.append("import mvx.out.common.GenericOUT;\n");
    outInterface.append("import mvx.util.MvxString;\n");
    outInterface.append("import mvx.app.common.Print;\n");
    outInterface.append("import mvx.db.dta.*;\n\n");

    // Class
    outInterface.append("public class ");
    // The class name is the program name plus "OUT", e.g. "ABC100" gives "ABC100OUT";
    // getConstructors uses the same suffix, so the two must stay in step.
    outInterface.append(meta.getCurrPgmName() + "OUT");
    outInterface.append(" extends GenericOUT {\n\n");

    // Constructor
    outInterface.append(getConstructors());

    // local variables

    // mdb dimension variables
    if (genInst) {
      // With genInst the class gets a null inst field and opens the nested class Inst, so the MDB
      // fields, initmdb, initMDB_dir and local variables appended next sit inside Inst until the
      // brace closed below.
      outInterface.append("	Inst inst = null;\n");
      outInterface.append("	class Inst{\n");
    }

    outInterface.append(getLocalDimMDBs(genInst));
    outInterface.append(getInitMDBs(genInst));

    // normal local variables
    outInterface.append(getLocalDimVariables());
    if (genInst) {
      outInterface.append("	}\n");
      // The generated ensureInst creates Inst on first use, and the generated clear allows for
      // inst still being null.
      outInterface.append("	private void ensureInst()\n");
      outInterface.append("	{\n		if(inst==null){\n			inst = new Inst();\n		}\n	}\n");
    }

    // Getter and Setter method
    if (genInst) {
      // Accessors are generated only with genInst; otherwise the local variables are declared
      // public on the class itself.
      outInterface.append(getGetAndSetVariables(genInst));
    }

    // OPEN and CLOSE method
    outInterface.append(getOpenClose());

    // write methods
    outInterface.append(getWrite(genInst, preWrite, mediaType));

    // clear method
    outInterface.append(getClear(genInst));

    // supportedOutputMediaType is emitted only when both Constants.newInterface and mediaType are
    // true.
    if (Constants.newInterface) {
      // Returns true if media type is supported
      if (mediaType) {
        outInterface.append(getSupportMediaType());
      }
    }
    // getVer returns the same "3.11" written in the header comment, and the final brace closes the
    // generated class.
    outInterface.append("	public String getVer(){\n		return \"3.11\";\n	}\n}// END CLASS");
    return outInterface.toString();
  }

  /**
   * Creates the constructors. The simple constructor delegates to the constructor with the boolean
   * parameter (explicitOpen).
   *
   * @return java code
   */
  private String getConstructors() {
    // The one-argument constructor passes explicitOpen=false to the working constructor, which
    // hands init the first printer file name as a string literal.
    StringBuffer co = new StringBuffer();
    // Constructor
    co.append("	public " + meta.getCurrPgmName() + "OUT(Print caller){\n");
    co.append("		this(caller, false);\n");
    co.append("	}");

    co.append("\n	//Working constructor\n");
    co.append("	public " + meta.getCurrPgmName() + "OUT(Print caller, boolean explicitOpen){\n");
    co.append("		init(caller, \"" + meta.getFirstPrinterFileName() + "\", explicitOpen);\n");
    co.append("	}\n");

    return co.toString();
  }

  /**
   * Creates the mdb class instance variables
   *
   * @param genInst boolean
   * @return String
   */
  private String getLocalDimMDBs(final boolean genInst) {
    // Each reference file name is used both as the field type and, with "_dir" appended, as the
    // field name, e.g. "XYZ" gives "XYZ XYZ_dir;". Inside Inst the private modifier is dropped and
    // the indentation is deeper.
    StringBuffer dim = new StringBuffer("	//private variables\n");

    Enumeration e = meta.refFiles.elements();
    while (e.hasMoreElements()) {
      String ref = (String) e.nextElement();
      if (genInst) {
        dim.append("		" + ref + " " + ref + "_dir;\n");
      } else {
        dim.append("	private " + ref + " " + ref + "_dir;\n");
      }
    }
    return dim.toString();
  }

  /**
   * Creates the mdb initialization code.
   *
   * @param genInst boolean
   * @return String
   */
  private String getInitMDBs(final boolean genInst) {

    StringBuffer init = new StringBuffer();

    if (genInst) {
      // Inside Inst the flag has no private modifier, so generated code outside Inst can reach it
      // as inst.initmdb; the trailing tab indents initMDB_dir one extra level.
      init.append("			boolean initmdb=false;\n\n	");
    } else {
      init.append("	private boolean initmdb=false;\n\n");
    }
    // initMDB_dir sets the flag and then loads each MDB through PB.getMDB, casting it to its type.
    // Generated write methods call it only while the flag is false, so the MDBs load once until
    // clear resets the flag.
    init.append("	public void initMDB_dir(){\n		initmdb=true;\n");

    Enumeration e = meta.refFiles.elements();
    while (e.hasMoreElements()) {
      String ref = (String) e.nextElement();
      if (genInst) {
        init.append("	");
      }
      init.append("		" + ref + "_dir = (" + ref + ")PB.getMDB(\"" + ref + "\");\n");
    }
    if (genInst) {
      init.append("	");
    }

    // The extra tab appended above for genInst together with this brace closes initMDB_dir at the
    // nested indentation.
    return init.toString() + "	}\n";
  }

  /**
   * Creates the local variables in java code
   *
   * @return String
   */
  private String getLocalDimVariables() {
    // A buffer is created only when the first field of its type appears, so a type with no fields
    // contributes nothing. Only fields that Constants.isDimLocal accepts are declared.
    StringBuffer dimChar = null;
    StringBuffer dimString = null;
    StringBuffer dimInt = null;
    StringBuffer dimLong = null;
    StringBuffer dimDouble = null;

    int nrOfChar = 0;
    int nrOfString = 0;
    int nrOfInt = 0;
    int nrOfLong = 0;
    int nrOfDouble = 0;

    Enumeration e = meta.localVariables.elements();
    while (e.hasMoreElements()) {
      Field field = (Field) e.nextElement();
      // Only fields that are declared locally
      if (Constants.isDimLocal(field.getName())) {
        // Type codes 1 to 5 map to char, MvxString, int, double and long. Any other code prints a
        // message, and that field gets no declaration.
        switch (field.getJavaType()) {
          case 1: // char
            nrOfChar++;
            if (dimChar == null) {
              dimChar = new StringBuffer("	public char " + field.getName() + "=' '");
            } else {
              dimChar.append("," + field.getName() + "=' '");
            }
            // After every 40th declarator of a type a newline is inserted inside the
            // comma-separated statement, e.g. with 41 char fields the 41st ",NAME=' '" starts a
            // new line. The statement stays one valid declaration.
            if (nrOfChar % 40 == 0) {
              dimChar.append("\n");
            }
            break;
          case 2: // MvxString
            nrOfString++;
            if (dimString == null) {
              // MvxString fields are created with their field length, e.g. a length of 10 gives
              // "=new MvxString(10)".
              dimString =
                  new StringBuffer(
                      "	public MvxString "
                          + field.getName()
                          + "=new MvxString("
                          + field.getFieldLength()
                          + ")");
            } else {
              dimString.append(
                  "," + field.getName() + "=new MvxString(" + field.getFieldLength() + ")");
            }
            if (nrOfString % 40 == 0) {
              dimString.append("\n");
            }
            break;
          case 3: // int
            nrOfInt++;
            if (dimInt == null) {
              dimInt = new StringBuffer("	public int " + field.getName());
            } else {
              dimInt.append("," + field.getName());
            }
            if (nrOfInt % 40 == 0) {
              dimInt.append("\n");
            }
            break;
          case 4: // double
            nrOfDouble++;
            if (dimDouble == null) {
              dimDouble = new StringBuffer("	public double " + field.getName());
            } else {
              dimDouble.append("," + field.getName());
            }
            if (nrOfDouble % 40 == 0) {
              dimDouble.append("\n");
            }
            break;
          case 5: // long
            nrOfLong++;
            if (dimLong == null) {
              dimLong = new StringBuffer("	public long " + field.getName());
            } else {
              dimLong.append("," + field.getName());
            }
            if (nrOfLong % 40 == 0) {
              dimLong.append("\n");
            }
            break;
          default:
            System.out.println("JavaType missing.");
        }
      }
    }

    // The declarations come out in the order char, MvxString, int, long, double, each ended by
    // ";\n". Note that long comes before double, unlike the case order.
    String ret =
        (dimChar == null ? "" : dimChar + ";\n")
            + (dimString == null ? "" : dimString + ";\n")
            + (dimInt == null ? "" : dimInt + ";\n")
            + (dimLong == null ? "" : dimLong + ";\n")
            + (dimDouble == null ? "" : dimDouble + ";\n");
    return ret;
  }

  /**
   * Creates the get and set methods for every local variable in this program
   *
   * @param genInst boolean
   * @return String
   */
  private String getGetAndSetVariables(final boolean genInst) {
    // Unlike the declarations, this loop emits a getter and a setter for every local variable,
    // with no isDimLocal filter.
    StringBuffer getSet = new StringBuffer();

    Enumeration e = meta.localVariables.elements();
    while (e.hasMoreElements()) {
      Field field = (Field) e.nextElement();
      getSet.append(field.getMethod(genInst));
      getSet.append(field.setMethod(genInst));
    }
    return getSet.toString();
  }

  /**
   * Generates the open and close method declaration in java code.
   *
   * @return String
   */
  private String getOpenClose() {
    // The same if/else-if chain, mapping a printer file name to its stream index, is copied into
    // both OPEN and CLOSE. An unmatched name leaves no at 0, e.g. files "P1"→1 and "P2"→2 give
    // if(P1){no=1;} else if(P2){no=2;}.
    StringBuffer open = new StringBuffer("	public void OPEN(String prtFile, MvxString BJNO){\n");
    StringBuffer close = new StringBuffer("	public void CLOSE(String prtFile){\n");
    StringBuffer openClose = new StringBuffer("		int no = 0;\n");

    int counter = 0;
    Enumeration e = meta.printerFiles.elements();
    while (e.hasMoreElements()) {
      OutFormat format = (OutFormat) e.nextElement();
      int prtFileIndex = format.getStreamFileIndex();
      String prtFileName = format.getPrinterFileName();

      // The first printer file opens the chain with "if" and later ones use "else if"; with no
      // printer files the chain is empty and no stays 0.
      if (counter == 0) {
        openClose.append("		if(");
      } else {
        openClose.append("		else if(");
      }
      openClose.append(" prtFile.equals( \"" + prtFileName + "\")){\n");
      openClose.append("			no = " + prtFileIndex + ";\n		}\n");
      counter++;
    }
    open.append(openClose.toString());
    close.append(openClose.toString());

    // OPEN keys the stream as job number plus file name. CLOSE and the one-argument OPEN both use
    // PB.getBatchBJNO(), so those two build the same key.
    open.append("		super.OPEN(BJNO + prtFile, no);\n	}\n");
    close.append("		super.CLOSE(PB.getBatchBJNO() + prtFile, no);\n	}\n");

    open.append(
        "	public void OPEN(String prtFile){\n		OPEN(prtFile, PB.getBatchBJNO());\n	}\n");
    return open.toString() + close.toString();
  }

  /**
   * Generates the java code for the main write method (i.e. write(format))
   *
   * @param genInst boolean
   * @return String
   */
  public String getWrite(final boolean genInst, final boolean preWrite, final boolean mediaType) {
    StringBuffer write = new StringBuffer();

    // Blank line
    write.append(
        "\n	// Write blank line\n"
            + "	public void WRITE() {\n		newLine();\n	}\n\n");

    // Write method for a format
    write.append("	public void WRITE(String format) {\n");

    // start preWrite
    if (preWrite) {
      // When the generated preWrite returns true, WRITE returns at once and postWrite is not
      // reached.
      write.append("		if(preWrite(format)){\n			return;\n		}\n");
    }

    int i = 0;
    String oldFormat = "";
    boolean inIf = false;
    StringBuffer[] buff = new StringBuffer[meta.formats.size()];

    // Each vecFormats element groups the OutFormat objects that share a format name, and the first
    // one supplies the name compared. Inside the branch every member writes to its own stream when
    // that stream exists, e.g. stream indexes 1 and 2 give two guarded write calls.
    Enumeration e = meta.vecFormats.elements();
    while (e.hasMoreElements()) {
      Vector vec = (Vector) e.nextElement();

      // With an empty vecFormats no branch is emitted, and WRITE(format) only runs the optional
      // preWrite/postWrite.
      if (i > 0) {
        write.append("		else ");
      } else {
        write.append("\n		");
      }
      write.append("if( format.equals( \"" + ((OutFormat) vec.firstElement()).getFormatName()
            + "\")) {\n");
      Enumeration en = vec.elements();
      while (en.hasMoreElements()) {
          OutFormat format = (OutFormat) en.nextElement();

          // With mediaType the stream is read and selected through getStream/setStream; otherwise
          // the streamFile array is indexed and assigned to stream directly.
          if(mediaType) {
            write.append("			if( getStream("+format.getStreamFileIndex()+") != null){\n");
            write.append("				setStream("+format.getStreamFileIndex()+");\n");
          } else {
            write.append("			if( streamFile["+format.getStreamFileIndex()+"] != null){\n");
            write.append("				stream = streamFile["+format.getStreamFileIndex()+"];\n");
          }
          // This call name must equal the one built in OutFormat.getWriteMethod: "write" plus the
          // printer file name from its seventh character on, plus the format name.
          write.append("				write"
            + format.getPrinterFileNameSuffix()
            + format.getFormatName()
            + "();\n			}\n");
      }
      write.append("		}\n");
      i++;
    }

    // post write
    if (preWrite) {
      write.append("		postWrite(format);\n");
    }

    // end write method
    write.append("	}\n");

    // The methods are generated from meta.formats while the dispatch above uses meta.vecFormats,
    // so both must hold the same formats for the generated calls to resolve.
    Enumeration e1 = meta.formats.elements();
    while (e1.hasMoreElements()) {
      OutFormat format = (OutFormat) e1.nextElement();
      write.append(format.getWriteMethod(genInst));
    }
    return write.toString();
  }

  /**
   * Generates the clear method which closes and clears local variables.
   *
   * @return clear method
   */
  private String getClear(final boolean genInst) {
    StringBuffer clear = new StringBuffer();

    // clear first closes all streams through super.closeAll. With genInst it returns before
    // resetting anything if Inst was never created.
    clear.append("	public void clear()\n	{\n		super.closeAll();\n");
    if (genInst) {
      clear.append("		if(inst==null){\n			return;\n		}\n");
      clear.append("		inst.initmdb=false;\n");
    } else {
      clear.append("		initmdb=false;\n");
    }
    Enumeration e = meta.localVariables.elements();
    while (e.hasMoreElements()) {
      Field field = (Field) e.nextElement();

      // Fields whose names start with "ZD" are not reset.
      if (!field.getName().startsWith("ZD")) {
        switch (field.getJavaType()) {
          case 1: // char
            clear.append(
                "		" + Constants.getDimField(field.getName(), genInst) + "=' ';\n");
            break;
          case 2: // MvxString
            // With genInst, MvxString fields that Constants.getDimField maps to a "PB." name are
            // cleared in place, while the others are set to null. Without genInst every MvxString
            // is cleared in place.
            if (genInst) {
              String dimName = Constants.getDimField(field.getName(), genInst);
              if (dimName.startsWith("PB.")) {
                clear.append("		" + dimName + ".clear();\n");
              } else {
                clear.append("		" + dimName + "=null;\n");
              }
            } else {
              clear.append(
                  "		" + Constants.getDimField(field.getName(), genInst) + ".clear();\n");
            }
            break;
          case 3: // int
          case 4: // double
          // The int, double and long codes share one branch that resets the field to 0.
          case 5: // long
            clear.append(
                "		" + Constants.getDimField(field.getName(), genInst) + "=0;\n");
            break;
          default:
        }
      }
    }
    return clear.toString() + "	}\n";
  }

  /**
   * Generates the method that tells whether a media type is supported
   *
   * @return String
   */
  public String getSupportMediaType() {
    // The generated method accepts only the STREAMFILE and XMLOUTMVX media types.
    return "	public boolean supportedOutputMediaType(String format){\n"
        + "		return STREAMFILE.equals(format)||XMLOUTMVX.equals(format);\n"
        + "	}\n";
  }
}
