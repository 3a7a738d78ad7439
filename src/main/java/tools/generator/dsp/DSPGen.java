/*
 * Generates, for each program supplied by a Programs source, the Java source of a class named
 * after the program plus DSP that extends GenericDSP, and writes it to a .java file of that name
 * in the output directory. main picks XML-backed or database-backed Programs and MetaData and
 * calls init to fill the superVariables and LDAVariables tables. For each program it then loads
 * the metadata and calls buildClass, which concatenates text from the get... and subfile...
 * helpers. Every helper reads the current program's matrices through metaData and looks names up
 * in those two shared tables. Const.testMode switches between a full class that implements
 * ISETxxWHERE and a reduced class for test programs.
 */
package tools.generator.dsp;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import tools.generator.common.Logg;

/** This class is a main class of the DSP generator.<br>
 * In this class the main structure of the dsp class is created.<br>
 * NB! There is a constant in the Const class called 'testMode', which should
 * be true when the .dsp files for the test programs are generated.
 */
public class DSPGen
{
    /**Connection to the database*/
    private Connection conn;
    /**Errorlog*/
    private DSPLogg logg;
    /**Event log for debugging the application*/
    private Logg eventLogg;
    /**Provides the program metadata needed to build the DSP class*/
    private MetaData metaData;
    /**Provides the programs to generate DSP classes for*/
    private Programs programs;
    /**Symbolic references to variables that are anyway already declared in the super class */
    private Hashtable superVariables = null;
    /**All fields that belong to the LDA*/
    private Hashtable LDAVariables = null;
    /**Date format used in the generated version string*/
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**Version id*/
    public final static String version = "$Revision: /main/DEV_12/SP_12.4.6/6 $";

    /**This method creates the DSP-class body and prints the result to a file<br>
     * with the name ProgramNameDSP.java, where ProgramName is the current name of<br>
     * the program passed to the class in the program variable.
     * NB! There is a constant in the Const class called 'testMode', which should
     * be true when the .dsp files for the test programs are generated.
     */
    private void buildClass()
    {
        // Assembles the generated class as one string in a fixed order: imports, class header,
        // direct-access file members, scalar declarations, arrays, record-format and metadata
        // tables, pool, formatName, constructors, initMDB, load/unload dispatchers, per-format
        // load/unload methods, close, clear, scan and subfile code, toString and the version
        // field. The generated constructors pass formats, fieldNames, recFormats and the other
        // static tables to super, so every table they name must be emitted by one of these
        // helpers.
        StringBuffer progBuff = new StringBuffer();
        // getVars is computed once here and shared by the declaration writers and by
        // getClearMethod, so clear() resets names taken from the same table that declared them.
        String[][] vars = getVars();
        FileWriter fw = null;
        long time1=0,time2=0;

        // Only full mode imports ISETxxWHERE, which the class header below implements in that
        // mode, together with extra runtime and data packages; test mode keeps a shorter import
        // list.
        if( !Const.testMode)
        {
            progBuff.append("package mvx.dsp.obj;\nimport mvx.app.common.*;\nimport mvx.dsp.common.ISETxxWHERE;\nimport mvx.dsp.common.GenericDSP;\nimport mvx.util.MvxString;\nimport mvx.util.MvxRecord;\nimport mvx.runtime.MvxPool;\nimport mvx.runtime.*;\nimport mvx.db.dta.*;\n\n");
        }
        else
        {
            progBuff.append("package mvx.dsp.obj;\nimport mvx.app.common.*;\nimport mvx.dsp.common.GenericDSP;\nimport mvx.util.MvxString;\nimport mvx.util.MvxRecord;\nimport mvx.runtime.MvxPool;\n\n");
        }
        // The class name is the program name plus DSP, the same name used for the output file
        // below, which Java requires for a public class.
        if( !Const.testMode )
        {
            progBuff.append("public class "+programs.getCurrPpmName()+"DSP "+
                    "extends GenericDSP implements ISETxxWHERE\n");
        } else
        {
            progBuff.append("public class "+programs.getCurrPpmName()+"DSP "+
                    "extends GenericDSP\n");
        }
        progBuff.append("{\n");
        // Direct-access file members are declared only in full mode, and initMDB assigns them only
        // in full mode, so both places must stay guarded by the same flag.
        if( !Const.testMode )
            progBuff.append(getDirAccessPFDecl()+"\n");

        // Scalars are written in fixed type groups, each as a single declaration statement; a
        // group with no names produces no text.
        progBuff.append(getIntDecl(vars));
        progBuff.append(getLongDecl(vars));
        progBuff.append(getDoubleDecl(vars));
        progBuff.append(getCharDecl(vars));
        progBuff.append(getStringDecl(vars));
        progBuff.append(getBooleanDecl(vars));
        // Array members exist only in full mode. In test mode getVars skips its array filter, so
        // array element rows are declared there as ordinary scalars instead.
        if( !Const.testMode ){
            progBuff.append(getArrayDecl());
            progBuff.append("\n");
        }

        // Test mode adds a recordFormats string table, which only the test-mode constructor passes
        // to super.
        if( Const.testMode )
            progBuff.append(getTestModeRecordFormats()+"\n\n");
        progBuff.append(getRecordFormatDecl()+"\n");
        progBuff.append(getMetaDataDecl());
        // Each generated class gets its own static buffer pool named after the class; the
        // generated load methods take buffers from it, and non-subfile unload methods give them
        // back.
        progBuff.append("private static MvxPool pool = new MvxPool(\""+programs.getCurrPpmName()+"DSP\");\n\n");
        progBuff.append(getFormatNameMethod()+"\n\n");

        // Full mode produces two constructors that pass the complete set of tables; test mode
        // produces one constructor with a shorter argument list.
        if( !Const.testMode )
            progBuff.append(getXXXXXXDSPMethod()+"\n");
        else
            progBuff.append(getTestModeConstructor()+"\n\n");
        // initMDB is emitted in both modes, but its body is empty in test mode.
        progBuff.append(getInitMDBMethod()+"\n\n");
        progBuff.append(getUnloadMethod()+"\n\n");
        progBuff.append(getLoadMethod()+"\n\n");

        // These per-format methods are what the load and unload switch statements call by name.
        // The dispatchers take names from the record-format matrix and these generators take them
        // from the DSP data matrix, so both matrices must hold the same format names.
        progBuff.append(getLoadXXXXXXXXMethod()+"\n\n");
        progBuff.append(getUnloadXXXXXXXXMethod()+"\n\n");

        progBuff.append(getCloseMethod()+"\n\n");
        progBuff.append(getClearMethod(vars)+"\n\n");


        // Full mode emits getWHERE and the real subfile move methods; test mode emits empty
        // moveDSintoSFLpre/post stubs, so the class still offers both methods.
        if( !Const.testMode )
        {
            progBuff.append(getScan());
            progBuff.append("//Here does the Subfile Area start\n//=================================\n\n\n");
            progBuff.append(subfileMoveDSPrePost());
            progBuff.append("\n\n");
        }
        else
        {
            progBuff.append("public void moveDSintoSFLpre(String isNotUsed ){}\n");
            progBuff.append("public void moveDSintoSFLpost(String isNotUsed ){}\n\n");
        }
        progBuff.append(getToStringMethod());
        progBuff.append("\n");
        progBuff.append(getGetVerMethod());
        progBuff.append("\n");
        progBuff.append("}");


        // The whole class text is built in memory before the file is opened, so the file is only
        // created once every generator has run without throwing.
        try{
            String outPutDir = null;
            outPutDir =     (UserInput.getOutDir()+File.separator+programs.getCurrPpmName()+
                             "DSP.java");
            fw = new FileWriter(outPutDir);
        }
        catch(IOException e)
        {
            this.logg.Eprintln("\tFile "+UserInput.getOutDir()+
                               programs.getCurrPpmName()+"DSP.java may not have been created");
            System.out.println("ERROR: File open error: "+e);
            eventLogg.exception(e);
            // A file that cannot be opened stops the whole run, not just the current program.
            System.exit(1);
        }

        // PrintWriter reports write failures through its error flag rather than by throwing
        // IOException, and closing it also closes the underlying FileWriter.
        PrintWriter out = new PrintWriter(fw);
        time1=System.currentTimeMillis();
        out.print(progBuff.toString());
        out.close();
        time2=System.currentTimeMillis();
        // With Const.timeP set, the printed time covers only writing the finished text, not
        // building it.
        if (Const.timeP)
            System.out.println("Skriva till fil tar: "+(time2-time1)+" ms");
    }


    private String getFormatNameMethod()
    {
        // Generates formatName(), which returns a format name derived from the program name by one
        // of three routes: a fixed value for one program, a match in the record-format matrix, or
        // a constructed fallback.
        StringBuffer formatName = new StringBuffer();
        String format ="";
        int row=0,length=0;
        boolean foundFormatName=false;
        //Getting the format name
        if(!programs.getCurrPpmName().equals("MESDLG")){
            // The matrix is read row by row until column 0 returns null; every matrix loop in this
            // class uses this end marker.
            for (row=0;metaData.readRecordFormatsMatrix(row,0)!=null;row++)
            {
                length=metaData.readRecordFormatsMatrix(row,0).length();
                // A record format matches when its first two characters equal the program's, and
                // its characters from index 3 up to the last two equal the program name from index
                // 3 on. The third character and the two-character suffix are ignored. For example,
                // program ABC123 matches format ABD123AA, which gives ABD123 once the suffix is
                // cut.
                if ( programs.getCurrPpmName().substring(0,2).equals(
                     metaData.readRecordFormatsMatrix(row,0).substring(0,2))
                   &&
                   programs.getCurrPpmName().substring(3,programs.getCurrPpmName().length()).equals(
                   metaData.readRecordFormatsMatrix(row,0).substring(3,length-2))
                   )
                {
                    foundFormatName=true;
                    format=metaData.readRecordFormatsMatrix(row,0).substring(0,length-2);
                    break;
                }
            }
            // Without a match, the name is built from the first two characters of the program
            // name, the letter A and its last three characters, so ABC123 gives ABA123.
            if(!foundFormatName)
                format = programs.getCurrPpmName().substring(0,2)+'A'+
                         programs.getCurrPpmName().substring(programs.getCurrPpmName().length()-3,programs.getCurrPpmName().length());
        } else
            format="MEAD";
        formatName.append("\tpublic String formatName()\n");
        formatName.append("\t{\n");
        formatName.append("\t\treturn \""+format+"\";\n");
        formatName.append("\t}\n");
        return formatName.toString();
    }

    private String getMetaDataDecl()
    {
        // Emits the static tables that the generated constructors hand to GenericDSP: fieldNames,
        // fieldMessageIds, mdbNames, arrayNames, fieldMetadata and recFormats. A first pass over
        // the DSP data builds one metadata entry per distinct field name. A second pass walks the
        // rows again, grouped by record format, and encodes each field occurrence with its
        // offsets.
        StringBuffer meta = new StringBuffer();

        // fields, messageIds and fieldsMeta grow together, so index i in each describes the same
        // field, and recFormats entries refer to that index. mdbs and arrays hold distinct file
        // and array names, and their positions are encoded into the field metadata.
        Vector fields = new Vector();
        Vector messageIds = new Vector();
        Vector fieldsMeta = new Vector();
        Vector mdbs = new Vector();
        Vector arrays = new Vector();
        int dspdataRow;

        //Find all fields in DS
        for(dspdataRow = 0;metaData.readDSPDataMatrix(dspdataRow,0)!=null
                ;dspdataRow++)
        {
            String arrayName = null;
            int arrayIndex = -1;
            String mdbName = null;
            boolean lda = false;

            // The branches are exclusive and checked in this order: a PF reference in column 15
            // beats an array name in column 11, which beats LDA membership. A row with both a PF
            // reference and an array name is therefore treated only as a PF field.
            if(metaData.readDSPDataMatrix(dspdataRow,15)!=null && metaData.readDSPDataMatrix(dspdataRow,15).equals("PF") )
            {
                mdbName = metaData.readDSPDataMatrix(dspdataRow,14);
                if(mdbs.contains(mdbName)==false)
                    mdbs.addElement(mdbName);
            }
            else if( metaData.readDSPDataMatrix(dspdataRow,11)!=null && !metaData.readDSPDataMatrix(dspdataRow,11).equals("") )
            {
                arrayName = metaData.readDSPDataMatrix(dspdataRow,11);
                arrayIndex = Integer.parseInt(metaData.readDSPDataMatrix(dspdataRow,12));
                if(arrays.contains(arrayName)==false)
                    arrays.addElement(arrayName);
            }
            else if(LDAVariables.containsKey(metaData.readDSPDataMatrix(dspdataRow,1)))
            {
                lda=true;
            }

            String fieldName = metaData.readDSPDataMatrix(dspdataRow,1);
            // The name WW.PXFKEY is stored as PXFKEY; the recFormats pass applies the same rename
            // so that indexOf finds it there.
            if(fieldName.equals("WW.PXFKEY"))
                fieldName = "PXFKEY";

            // A field name seen in an earlier row keeps that row's metadata. Later rows with the
            // same name, for example in another record format, add nothing here but still get
            // their own recFormats entry below.
            if(fields.contains(fieldName)==false)
            {
                String fieldMeta = "";
                // A type in column 2 that starts with A marks character data; any other value is
                // treated as numeric.
                if(metaData.readDSPDataMatrix(dspdataRow,2).charAt(0)=='A')
                    fieldMeta = fieldMeta + "DATA_TYPE_CHAR";
                else
                    fieldMeta = fieldMeta + "DATA_TYPE_NUMERIC";

                if(arrayName!=null)
                {
                    fieldMeta = fieldMeta + "|FIELD_TYPE_ARRAY";
                    // The metadata becomes a long expression of ORed shifted terms in the
                    // generated source; Java gives << higher precedence than |, so each term is
                    // shifted before the OR. An array field puts its element index at bit 44 and
                    // its array's position in arrayNames at bit 32, so element 3 of the second
                    // array adds |3L<<44|1L<<32.
                    fieldMeta = fieldMeta + "|"+arrayIndex+"L<<44";
                    fieldMeta = fieldMeta + "|"+arrays.indexOf(arrayName)+"L<<32";
                }
                else if(mdbName!=null)
                {
                    fieldMeta = fieldMeta + "|FIELD_TYPE_MDB";
                    // A PF field stores its file's position in mdbNames at bit 32.
                    fieldMeta = fieldMeta + "|"+mdbs.indexOf(mdbName)+"L<<32";
                }
                else if(lda==true)
                {
                    fieldMeta = fieldMeta + "|FIELD_TYPE_LDA";
                }

                // The length from column 3 goes at bit 8 for every field, so length 10 adds
                // |10L<<8.
                fieldMeta = fieldMeta + "|"+metaData.readDSPDataMatrix(dspdataRow,3)+"L<<8";

                // Column 5 is ORed into the low bits only when it parses to a nonzero number; a
                // non-numeric value there makes Integer.parseInt throw NumberFormatException.
                if( metaData.readDSPDataMatrix(dspdataRow,5)!=null &&
                    Integer.parseInt(metaData.readDSPDataMatrix(dspdataRow,5))!=0)
                {
                    fieldMeta = fieldMeta + "|"+metaData.readDSPDataMatrix(dspdataRow,5);
                }

                // A missing or empty message id is recorded as the word null, which the writer
                // below emits without quotes, so the generated array holds a Java null.
                String msid = metaData.readDSPDataMatrix(dspdataRow,10);
                if(msid==null || msid.equals(""))
                    msid = "null";
                messageIds.addElement(msid);
                fieldsMeta.addElement(fieldMeta);
                fields.addElement(fieldName);
            }
        }

        //Writing fieldNames
        meta.append("static final String[] fieldNames={");
        // The first name is preceded by a space and later ones by a comma, and every tenth entry
        // starts a new indented line; this only affects layout.
        boolean firstTime = true;
        for(int i = 0;i<fields.size();i++)
        {
            String fieldName= (String)fields.elementAt(i);
            if(firstTime)
            {
                firstTime = false;
                meta.append(" ");
            }
            else
                meta.append(",");
            if(i % 10 ==0)
                meta.append("\n\t");
            meta.append("\""+fieldName+"\"");
        }
        meta.append("};\n\n");

        //Writing message ids
        meta.append("static final String[] fieldMessageIds={");
        firstTime = true;
        for(int i = 0;i<messageIds.size();i++)
        {
            String mesid= (String)messageIds.elementAt(i);
            if(firstTime)
            {
                firstTime = false;
            }
            else
                meta.append(",");
            if(i % 10 ==0)
                meta.append("\n\t");
            if(mesid.equals("null"))
                meta.append(mesid);
            else
                meta.append("\""+mesid+"\"");
        }
        meta.append("};\n\n");

        //Writing mdb names
        meta.append("static final String[] mdbNames=");
        firstTime = true;
        // With no PF files, or below with no arrays, the generated table is null rather than an
        // empty array.
        if(mdbs.size()>0){
            meta.append("{");
            for(int i = 0;i<mdbs.size();i++)
            {
                if(firstTime)
                    firstTime = false;
                else
                    meta.append(",");
                String mdbName = (String)mdbs.elementAt(i);
                meta.append("\""+mdbName+"\"");
            }
            meta.append("};\n");

        }else{
            meta.append("null;\n");
        }

        //Writing array names
        meta.append("static final String[] arrayNames=");
        firstTime = true;
        if (arrays.size()>0)
        {
            meta.append("{");
            for(int i = 0;i<arrays.size();i++)
            {
                if(firstTime)
                    firstTime = false;
                else
                    meta.append(",");
                String arrayName = (String)arrays.elementAt(i);
                meta.append("\""+arrayName+"\"");
            }
            meta.append("};\n\n");
        }else{
            meta.append("null;\n\n");
        }

        //Writing metadata
        meta.append("static final long[] fieldMetadata={\n");

        // Each entry is preceded by a comment holding its index and field name, and only the last
        // entry omits the trailing comma. The loop bound uses messageIds, which has the same size
        // as fields and fieldsMeta.
        for(int i = 0;i<messageIds.size();i++)
        {
            String fieldMeta = (String)fieldsMeta.elementAt(i);
            String fieldName = (String)fields.elementAt(i);
            meta.append("/*"+i+":"+fieldName+"*/\t");
            meta.append(fieldMeta);
            if(i!=messageIds.size()-1)
                meta.append(",");
            meta.append("\n");
        }

        meta.append("};\n\n");


        //Writing recFormats
        meta.append("static final long [][] recFormats={\n");
        // recFormats holds one inner array per group of consecutive rows that share a record
        // format, skipping formats whose name ends in T0, with one long per row in the group.
        String recordFormat = null;
        dspdataRow = 0;
        firstTime = true;
        while(metaData.readDSPDataMatrix(dspdataRow,0)!=null)
        {
            recordFormat = (String)(metaData.readDSPDataMatrix(dspdataRow,0));
            // Names ending in T0 are skipped one row at a time, so they get no inner array and no
            // offsets.
            if(recordFormat.substring(recordFormat.length()-2,recordFormat.length()).equals("T0"))
                dspdataRow++;
            else
            {


                if(firstTime)
                {
                    firstTime = false;

                }
                else
                {
                    meta.append(",\n");
                }
                meta.append("\t{//"+recordFormat+"\n");

                // Offsets restart at zero for each format and accumulate row by row, so each entry
                // records where its field starts in the two layouts.
                int unicodeOffset = 0;
                int ebcdicOffset = 0;
                boolean firstTimeInner = true;
                while(   metaData.readDSPDataMatrix(dspdataRow,0)!=null
                         && recordFormat.equals(metaData.readDSPDataMatrix(dspdataRow,0)))
                {
                    if(firstTimeInner)
                    {
                        firstTimeInner = false;

                    }
                    else
                    {
                        meta.append(",\n");
                    }
                    String fieldName = metaData.readDSPDataMatrix(dspdataRow,1);
                    if(fieldName.equals("WW.PXFKEY"))
                        fieldName = "PXFKEY";
                    int fieldIndex = fields.indexOf(fieldName);

                    // Each entry packs the field's index in fieldNames at bit 48, unicodeOffset at
                    // bit 32 and ebcdicOffset at bit 16, with the access flag ORed in below.
                    meta.append("\t"+fieldIndex+"L<<48");
                    meta.append("|"+unicodeOffset+"L<<32");
                    meta.append("|"+ebcdicOffset+"L<<16");

                    int fldb = Integer.parseInt(metaData.readDSPDataMatrix(dspdataRow,3));

                    // Both offsets advance by the field length, and unicodeOffset advances a
                    // second time for A fields, so character data takes twice the space there.
                    // Fields A10 then numeric 5 give entries at unicode/ebcdic 0/0 and 20/10,
                    // ending at 25/15.
                    unicodeOffset+=fldb;
                    ebcdicOffset+=fldb;

                    if(metaData.readDSPDataMatrix(dspdataRow,2).charAt(0)=='A')
                        unicodeOffset+=fldb;

                    // The first character of column 7 chooses the access constant; any letter not
                    // listed falls back to BOTH.
                    switch(metaData.readDSPDataMatrix(dspdataRow,7).charAt(0))
                    {
                    case 'B':meta.append("|BOTH");break;
                    case 'H':meta.append("|HIDDEN");break;
                    case 'I':meta.append("|INPUT");break;
                    case 'O':meta.append("|OUTPUT");break;
                    case 'P':meta.append("|PROTECTED");break;
                    case 'X':meta.append("|CONTROL");break;
                    default:meta.append("|BOTH");
                    }

                    dspdataRow++;
                }
                meta.append("\n\t}");

            }
        }
        meta.append("\n};");
        meta.append("\n");
        return meta.toString();
    }



    public void sortStrings(String[] names)
    {
        // Sorts in place into ascending compareTo order by visiting every pair (i, j) and swapping
        // when names[i] sorts before names[j], which costs n squared comparisons. For {b, a}, only
        // the pair i=1, j=0 swaps, giving {a, b}.
        for(int i=0;i<names.length;i++)
        {
            for(int j=0;j<names.length;j++)
            {
                if(names[i].compareTo(names[j])<0)
                {
                    String temp = names[i];
                    names[i] = names[j];
                    names[j] = temp;
                }
            }
        }
    }

    private String findMessageId(String field)
    {
        // Returns column 10 of the first row whose field name equals field, as a quoted Java
        // literal. It returns the unquoted word null when that row has no id or no row matches, so
        // the result can be pasted straight into generated source.
        for(int dspDataRow=0;metaData.readDSPDataMatrix(dspDataRow,0) != null
                ;dspDataRow++)
        {
            if( metaData.readDSPDataMatrix(dspDataRow,1).equals(field))
            {
                if(metaData.readDSPDataMatrix(dspDataRow,10)!=null && !metaData.readDSPDataMatrix(dspDataRow,10).equals(""))
                    return "\""+metaData.readDSPDataMatrix(dspDataRow,10)+"\"";
                else
                    return "null";
            }
        }
        return "null";
    }

    private String getFieldMessageIdsMethod()
    {
        // Produces source for getFieldMessageIds(), which returns the fieldMessageIds table
        // written by getMetaDataDecl.
        StringBuffer buff = new StringBuffer();
        buff.append("public String[] getFieldMessageIds()\n");
        buff.append("{\n");
        buff.append("\t return fieldMessageIds;\n");
        buff.append("}");
        return buff.toString();
    }

    private String getLengthOfRecordFormatsMethod()
    {
        // Produces source for getLengthOfRecordFormats(), which returns the lengthOfFormats table
        // written by getRecordFormatDecl.
        StringBuffer buff = new StringBuffer();
        buff.append("public int[][] getLengthOfRecordFormats()\n");
        buff.append("{\n");
        buff.append("\t return lengthOfFormats;\n");
        buff.append("}");
        return buff.toString();
    }

    private String getArrayNamesMethod()
    {
        // Produces source for getArrayNames(), which returns the arrayNames table written by
        // getMetaDataDecl.
        StringBuffer buff = new StringBuffer();
        buff.append("public String[] getArrayNames()\n");
        buff.append("{\n");
        buff.append("\t return arrayNames;\n");
        buff.append("}");
        return buff.toString();
    }

    private String getXXXXXXDSPMethod(){
        // Generates the two full-mode constructors. Each record-format row with a non-empty column
        // 2 adds the last two characters of that column to the first array and the last two
        // characters of column 0 to the second, at the same position, so the pairs stay aligned. A
        // row with column 0 ending C1 and column 2 ending S1 adds S1 and C1.
        StringBuffer subfile = new StringBuffer();
        StringBuffer controlformat = new StringBuffer();

        subfile.append("new String[]{");
        controlformat.append("new String[]{");

        boolean firstTime = true;


        for(int recFormatRow = 0;metaData.readRecordFormatsMatrix(recFormatRow,0)!=null;recFormatRow++)
        {
            if(metaData.readRecordFormatsMatrix(recFormatRow,2)!=null && !metaData.readRecordFormatsMatrix(recFormatRow,2).equals(""))
            {
                if(firstTime)
                {
                    firstTime = false;
                }
                else
                {
                    subfile.append(",");
                    controlformat.append(",");
                }
                String sf = metaData.readRecordFormatsMatrix(recFormatRow,2);
                String cf = metaData.readRecordFormatsMatrix(recFormatRow,0);
                subfile.append("\""+sf.substring(sf.length()-2,sf.length())+"\"");
                controlformat.append("\""+cf.substring(cf.length()-2,cf.length())+"\"");
            }
        }
        subfile.append("}");
        controlformat.append("}");
        // When no row qualifies, both arrays are replaced by the literal null instead of an empty
        // array initializer.
        if(firstTime)
        {
            subfile.setLength(0);
            controlformat.setLength(0);
            subfile.append("null");
            controlformat.append("null");
        }

        StringBuffer XXXXXXDSP = new StringBuffer();
        XXXXXXDSP.append("\tpublic "+programs.getCurrPpmName()+"DSP( Interactive WW)\n");
        XXXXXXDSP.append("\t{\n");
        // The argument list must match a GenericDSP constructor, and every table it names must be
        // declared elsewhere in the generated class.
        XXXXXXDSP.append("\t\tsuper(WW,formats,"+subfile.toString()+","+controlformat.toString()+",pool,fieldNames,mdbNames,fieldMetadata,recFormats,lengthOfFormats,fieldMessageIds,arrayNames" +
                ");\n");
        XXXXXXDSP.append("\t\tformatBuffer.setCharMode(charMode);\n");
        // Only the constructor that receives the Interactive object calls initMDB; the no-argument
        // constructor does not call it itself.
        XXXXXXDSP.append("\t\tinitMDB();\n");
        XXXXXXDSP.append("\t}\n");
        XXXXXXDSP.append("\n");
        XXXXXXDSP.append("\tpublic "+programs.getCurrPpmName()+"DSP()\n");
        XXXXXXDSP.append("\t{\n");
        XXXXXXDSP.append("\t\tsuper(formats,"+subfile.toString()+","+controlformat.toString()+",pool,fieldNames,mdbNames,fieldMetadata,recFormats,lengthOfFormats,fieldMessageIds,arrayNames" +
                ");\n");
        XXXXXXDSP.append("\t\tformatBuffer.setCharMode(charMode);\n");
        XXXXXXDSP.append("\t}\n");
        return XXXXXXDSP.toString();
    }

    public String getInitMDBMethod()
    {
        // Generates initMDB. In full mode it first binds each direct-access file member and then
        // registers this object with every file that a scan field refers to. The binding has to
        // come first because the registration calls methods on those members. Each scan file is
        // also in the bound set, because both collect DSVari column 15 where column 16 is PF.
        StringBuffer init = new StringBuffer();
        init.append("\tpublic void initMDB()\n\t{\n");
        if( !Const.testMode )
        {
            init.append(getDirAccessPFAssignment());
            init.append(getDirAccessScanPFAssignment());
        }
        init.append("\t}");
        return init.toString();
    }

    private String getTestModeConstructor(){
        // Builds the single test-mode constructor. It computes the same subfile/control pairs as
        // getXXXXXXDSPMethod and passes the recordFormats table from getTestModeRecordFormats,
        // leaving out lengthOfFormats, fieldMessageIds and arrayNames.
        StringBuffer constructor = new StringBuffer();

        StringBuffer subfile = new StringBuffer();
        StringBuffer controlformat = new StringBuffer();

        subfile.append("new String[]{");
        controlformat.append("new String[]{");

        boolean firstTime = true;


        for(int recFormatRow = 0;metaData.readRecordFormatsMatrix(recFormatRow,0)!=null;recFormatRow++)
        {
            if(metaData.readRecordFormatsMatrix(recFormatRow,2)!=null && !metaData.readRecordFormatsMatrix(recFormatRow,2).equals(""))
            {
                if(firstTime)
                {
                    firstTime = false;
                }
                else
                {
                    subfile.append(",");
                    controlformat.append(",");
                }
                String sf = metaData.readRecordFormatsMatrix(recFormatRow,2);
                String cf = metaData.readRecordFormatsMatrix(recFormatRow,0);
                subfile.append("\""+sf.substring(sf.length()-2,sf.length())+"\"");
                controlformat.append("\""+cf.substring(cf.length()-2,cf.length())+"\"");
            }
        }
        subfile.append("}");
        controlformat.append("}");
        if(firstTime)
        {
            subfile.setLength(0);
            controlformat.setLength(0);
            subfile.append("null");
            controlformat.append("null");
        }


        constructor.append("\tpublic "+programs.getCurrPpmName()+"DSP()\n");
        constructor.append("\t{\n");
        constructor.append("\t\tsuper(formats,recordFormats,"+subfile.toString()+","+controlformat.toString()+",pool,fieldNames,mdbNames,fieldMetadata,recFormats);\n");
        constructor.append("\t\tformatBuffer.setCharMode(charMode);\n");
        constructor.append("\t}\n");
        return constructor.toString();
    }


    private String getUnloadMethod()
    {
        // Generates unload(formatIndex, newContents), a switch in which case i calls unload<name>
        // for record-format row i. formatIndex is therefore a position in the formats array, which
        // is built from the same rows in the same order.
        int i = 0;
        StringBuffer unload = new StringBuffer();
        unload.append("\t// Unloads format info into mainprogram\n");
        unload.append("\tpublic void unload(int formatIndex, byte[] newContents)\n");
        unload.append("\t{\n");
        unload.append("\t\tswitch (formatIndex)\n");
        unload.append("\t\t{\n");
        for (i = 0; metaData.readRecordFormatsMatrix(i,0)!=null; i++)
        {
            unload.append("\t\t\tcase "+i+":\n");
            unload.append("\t\t\t\tunload"+metaData.readRecordFormatsMatrix(i,0)+"(newContents,formatIndex);\n");
            unload.append("\t\t\t\tbreak;\n");
        }
        unload.append("\t\t\tdefault:\n");
        unload.append("\t\t\t\tSystem.out.println(\""+programs.getCurrPpmName() +"DSP.unload: Invalid format: \"+formats[formatIndex]);\n");
        unload.append("\t\t}\n");
        unload.append("\t}\n");
        return unload.toString();
    }

    private String getLoadMethod()
    {
        // Generates load(formatIndex) with the same case numbering as unload. Each case writes the
        // format name into X0RCID with moveLeftPad and then returns the record built by
        // load<name>; the default case prints a message and returns null.
        int i = 0;
        StringBuffer load = new StringBuffer();
        load.append("\t// Loads RecordFormat 'format' from mainprogram and returns the format.\n");
        load.append("\tpublic MvxRecord load(int formatIndex)\n");
        load.append("\t{\n");
        load.append("\t\tswitch (formatIndex)\n");
        load.append("\t\t{\n");
        for (i = 0; metaData.readRecordFormatsMatrix(i,0)!=null; i++)
        {
            load.append("\t\t\tcase "+i+":\n");
            load.append("\t\t\t\tX0RCID.moveLeftPad( \"" + metaData.readRecordFormatsMatrix(i,0) + "\");\n");
            load.append("\t\t\t\treturn load" + metaData.readRecordFormatsMatrix(i, 0) + "(formatIndex);\n");
        }
        load.append("\t\t\tdefault:\n");
        load.append("\t\t\t\tSystem.out.println(\"" + programs.getCurrPpmName() +".DSPloadFormat: Illegal format: \"+formats[formatIndex]);\n");
        load.append("\t\t\t\treturn null;\n");
        load.append("\t\t}\n");
        load.append("\t}\n");
        return load.toString();
    }

    private String getLoadXXXXXXXXMethod()
    {
        // Generates one private load<format> method per group of consecutive DSP rows sharing
        // column 0, skipping names ending in T0. Each method fills formatBuffer from a pool buffer
        // sized lengthOfFormats[charModeIndex][index]. It writes the group's fields in row order,
        // which is the order the unload methods read them back and getMetaDataDecl computes
        // offsets in. The rows of one format must be adjacent, because a group ends at the first
        // row with another name.
        StringBuffer insIntoBuff = new StringBuffer();
        StringBuffer load = new StringBuffer();
        String field,thisRecordFormat;
        int byteCounter=0;
        String recordFormatExt;
        int dSPDataRow=0; //The recordFormat goign trough

        while(metaData.readDSPDataMatrix(dSPDataRow,0)!=null){
            thisRecordFormat = new String(metaData.readDSPDataMatrix(dSPDataRow,0));
            recordFormatExt=thisRecordFormat.substring(thisRecordFormat.length()-2,thisRecordFormat.length());
            byteCounter=0;
            // insIntoBuff is reused for every format and emptied here, so statements from the
            // previous format do not carry over.
            insIntoBuff.setLength(0);
            if (!recordFormatExt.equals("T0")){
                insIntoBuff.append("\tformatBuffer.setContents(pool.getBuff(lengthOfFormats[charModeIndex][index]));\n");
                insIntoBuff.append("\tformatBuffer.reset();\n");


            //Going trough DS and Select the right recordformat
            while( metaData.readDSPDataMatrix(dSPDataRow,0)!=null
                   && thisRecordFormat.equals(metaData.readDSPDataMatrix(dSPDataRow,0))){
                field = "";
                // Outside test mode, the field expression depends on where the value lives; in
                // test mode every field is a plain member of the generated class.
                if( !Const.testMode )
                {
                    if(metaData.readDSPDataMatrix(dSPDataRow,15)!=null)
                    {
                        if(metaData.readDSPDataMatrix(dSPDataRow,15).equals("PF"))
                        {
                            // A PF field is read through its file's _dir object. With an array
                            // getter in column 22, it becomes X_dir.getArr()[n] using the index in
                            // column 23. Otherwise it is X_dir.get plus the field name, where the
                            // name loses its first two characters when they equal column 20, so
                            // field ABNAME with column 20 AB gives X_dir.getNAME().
                            field= metaData.readDSPDataMatrix(dSPDataRow,14)+"_dir.";
                            if(metaData.readDSPDataMatrix(dSPDataRow,22)!=null)
                            {
                                field= field+"get";
                                field= field+metaData.readDSPDataMatrix(dSPDataRow,22);
                                field= field+"()";
                                field= field+"["+Integer.parseInt(metaData.readDSPDataMatrix(dSPDataRow,23))+"]";
                            }
                            else{
                                field= field+"get";
                                if(metaData.readDSPDataMatrix(dSPDataRow,1).substring(0,2).equals(metaData.readDSPDataMatrix(dSPDataRow,20)))
                                    field= field+metaData.readDSPDataMatrix(dSPDataRow,1).substring(2,metaData.readDSPDataMatrix(dSPDataRow,1).length());
                                else
                                    field= field+metaData.readDSPDataMatrix(dSPDataRow,1);
                                field= field+"()";
                            }
                        }
                        else if(metaData.readDSPDataMatrix(dSPDataRow,15).equals("DS"))
                            field= metaData.readDSPDataMatrix(dSPDataRow,1);
                        else if(metaData.readDSPDataMatrix(dSPDataRow,15).equals("UNKNOWN"))
                        {
                            field= metaData.readDSPDataMatrix(dSPDataRow,1);
                            logg.Wprintln(programs.getCurrPpmName(),
                                          "DSPGen",
                                          "load",
                                          metaData.readDSPDataMatrix(dSPDataRow,14)+"=UNKNOWN",
                                          "A field has a direct reference to this file of unknown type during a load recordformat operation"
                                         );
                        }
                    }
                    else if(metaData.readDSPDataMatrix(dSPDataRow,11)!=null && !metaData.readDSPDataMatrix(dSPDataRow,11).equals(""))
                    {
                        // A local array element is read as name.charAt(i) when its type code is C,
                        // because getArrayDecl declares char arrays as one MvxString; every other
                        // type reads name[i].
                        if(metaData.readDSPDataMatrix(dSPDataRow,13).charAt(0)=='C'){
                            field= field+metaData.readDSPDataMatrix(dSPDataRow,11);
                            field= field+".charAt(";
                            field= field+Integer.parseInt(metaData.readDSPDataMatrix(dSPDataRow,12));
                            field= field+")";
                        } else                  {
                            field= field+metaData.readDSPDataMatrix(dSPDataRow,11);
                            field= field+"["+Integer.parseInt(metaData.readDSPDataMatrix(dSPDataRow,12))+"]";
                        }
                    }
                    else if(LDAVariables.containsKey(metaData.readDSPDataMatrix(dSPDataRow,1))){
                        // LDA fields are reached through WW.LDAZD with the first two characters of
                        // the name dropped, so ZDLOCD becomes WW.LDAZD.LOCD.
                        field="WW.LDAZD.";
                        field = field +  metaData.readDSPDataMatrix(dSPDataRow,1).substring(2,metaData.readDSPDataMatrix(dSPDataRow,1).length());
                    }
                    else
                        field= metaData.readDSPDataMatrix(dSPDataRow,1);

                }else{
                    field= metaData.readDSPDataMatrix(dSPDataRow,1);
                }


                switch(metaData.readDSPDataMatrix(dSPDataRow,13).charAt(0))
                {
                case 'B':
                    insIntoBuff.append("\tif ("+field+"==true) ");
                    insIntoBuff.append("formatBuffer.setAlfa('1');\n");
                    insIntoBuff.append("\telse ");
                    insIntoBuff.append("formatBuffer.setAlfa('0');\n");
                    break;
                case 'I':
                    insIntoBuff.append("\tformatBuffer.setZoned(");
                    insIntoBuff.append(field+",");
                    insIntoBuff.append(metaData.readDSPDataMatrix(dSPDataRow,3)+");\n");
                    break;
                case 'N':
                    logg.Eprintln(programs.getCurrPpmName(),
                                  "DSPGen",
                                  "getLoadXXXXXXXXMethod",
                                  "A field is decleard as \"notype\""
                                 );
                    break;
                case 'C':
                    // A column 1 value of WW.PXFKEY is written through setPXFKEY instead of
                    // setAlfa. Test mode passes the plain PXFKEY member, which getVars declares as
                    // a char in that mode.
                    if(field!=null && field.equals("WW.PXFKEY")){
                        if( !Const.testMode )
                            insIntoBuff.append("\tsetPXFKEY(WW.PXFKEY,formatBuffer);\n");
                        else
                            insIntoBuff.append("\tsetPXFKEY(PXFKEY,formatBuffer);\n");
                    }
                    else{
                        insIntoBuff.append("\tformatBuffer.setAlfa(");
                        insIntoBuff.append(field+");\n");
                    }
                    break;
                case 'S':
                    insIntoBuff.append("\tformatBuffer.setAlfa(");
                    insIntoBuff.append(field+");\n");
                    break;
                case 'D':
                    insIntoBuff.append("\tformatBuffer.setZoned(");
                    insIntoBuff.append(field+",");
                    insIntoBuff.append(metaData.readDSPDataMatrix(dSPDataRow,3)+",");
                    insIntoBuff.append(metaData.readDSPDataMatrix(dSPDataRow,5)+");\n");
                    break;
                case 'L':
                    insIntoBuff.append("\tformatBuffer.setZoned(");
                    insIntoBuff.append(field+",");
                    insIntoBuff.append(metaData.readDSPDataMatrix(dSPDataRow,3)+");\n");
                    break;
                default:
                    logg.Eprintln(programs.getCurrPpmName(),
                                  "DSPGen",
                                  "getLoadXXXXXXXXMethod",
                                  "A field is not decleard at all"
                                 );
                }
                // The row counter advances only inside this inner loop, so when the loop ends
                // dSPDataRow already points at the first row of the next format.
                dSPDataRow++;
            }

            // The index parameter selects the column of lengthOfFormats, so the caller must pass
            // the record-format position; the generated load does this with formatIndex.
            load.append("private MvxRecord load");
            load.append(thisRecordFormat);
            load.append("(int index)\n");
            load.append("{\n");
            load.append(insIntoBuff);
            load.append("\treturn formatBuffer;\n");
            load.append("}\n\n");
            }else
                dSPDataRow++;
        }
        return load.toString();
    }

    private String getUnloadXXXXXXXXMethod()
    {
        // Generates one private unload<format> per non-T0 group, mirroring the load methods. Each
        // one wraps newContents in formatBuffer and reads the fields in row order. Each value is
        // stored into a member, a local array element, an LDA field or a direct-access file
        // setter.
        StringBuffer getFromBuff = new StringBuffer();
        StringBuffer unload = new StringBuffer();
        String field,thisRecordFormat, recordFormatExt, localArray = null, refArray = null, refFile = null;
        int localInd = -1, refInd = -1, rfmRow, dSPDataRow = 0; //The recordFormat goign trough


        while(metaData.readDSPDataMatrix(dSPDataRow,0)!=null)
        {


            thisRecordFormat = new String(metaData.readDSPDataMatrix(dSPDataRow,0));
            recordFormatExt=thisRecordFormat.substring(thisRecordFormat.length()-2,thisRecordFormat.length());
            getFromBuff.setLength(0);
            if (!recordFormatExt.equals("T0"))
            {
                getFromBuff.append("\tformatBuffer.setContents(newContents);\n");
                getFromBuff.append("\tformatBuffer.reset();\n");


            //Going trough DS and Select the right recordformat
            while( metaData.readDSPDataMatrix(dSPDataRow,0)!=null
                   && thisRecordFormat.equals(metaData.readDSPDataMatrix(dSPDataRow,0))){

            // All target descriptors are reset for each row; the switch below chooses its
            // generated code by which of field, localArray, refFile and refArray are non-null.
            localArray   = null;
            refArray     = null;
            localInd     = -1;
            refInd       = -1;
            refFile      = null;
            field        = null;
            if( !Const.testMode )
            {
                if(metaData.readDSPDataMatrix(dSPDataRow,15)!=null)
                {
                    if(metaData.readDSPDataMatrix(dSPDataRow,15).equals("PF"))
                    {
                        if(metaData.readDSPDataMatrix(dSPDataRow,7).charAt(0)=='B' ||
                            metaData.readDSPDataMatrix(dSPDataRow,7).charAt(0)=='I')
                            logg.Iprintln(programs.getCurrPpmName(),
                                          "DSPGen",
                                          "getUnloadXXXXX...",
                                          "DirectType"+metaData.readDSPDataMatrix(dSPDataRow,7).charAt(0));
                        // refFile names the _dir object. With an array getter in column 22, the
                        // element is reached as refFile.setArr()[n]. Otherwise field holds the
                        // setter suffix, with the same two-character prefix stripping against
                        // column 20 as in the load generator.
                        refFile       = metaData.readDSPDataMatrix(dSPDataRow,14)+"_dir";
                        if(metaData.readDSPDataMatrix(dSPDataRow,22)!=null)
                        {
                            refArray  = metaData.readDSPDataMatrix(dSPDataRow,22);
                            refInd    = Integer.parseInt(metaData.readDSPDataMatrix(dSPDataRow,23));
                        }
                        else{
                            if(metaData.readDSPDataMatrix(dSPDataRow,1).substring(0,2).equals(metaData.readDSPDataMatrix(dSPDataRow,20)))
                                field     = metaData.readDSPDataMatrix(dSPDataRow,1).substring(2,metaData.readDSPDataMatrix(dSPDataRow,1).length());
                            else
                                field     = metaData.readDSPDataMatrix(dSPDataRow,1);
                        }
                    }
                    else if(metaData.readDSPDataMatrix(dSPDataRow,15).equals("DS"))
                        field= metaData.readDSPDataMatrix(dSPDataRow,1);
                    else if(metaData.readDSPDataMatrix(dSPDataRow,15).equals("UNKNOWN"))
                    {
                        field= metaData.readDSPDataMatrix(dSPDataRow,1);
                        logg.Wprintln(programs.getCurrPpmName(),
                                      "DSPGen",
                                      "load",
                                      metaData.readDSPDataMatrix(dSPDataRow,14)+"=UNKNOWN",
                                      "A field has a direct reference to this file of unknown type during a load recordformat operation"
                                     );
                    }
                }
                else if(metaData.readDSPDataMatrix(dSPDataRow,11)!=null && !metaData.readDSPDataMatrix(dSPDataRow,11).equals(""))
                {
                    localArray    = metaData.readDSPDataMatrix(dSPDataRow,11);
                    localInd      = Integer.parseInt(metaData.readDSPDataMatrix(dSPDataRow,12));
                }
                else if(LDAVariables.containsKey(metaData.readDSPDataMatrix(dSPDataRow,1))){
                    field="WW.LDAZD.";
                    field = field +  metaData.readDSPDataMatrix(dSPDataRow,1).substring(2,metaData.readDSPDataMatrix(dSPDataRow,1).length());
                }
                else
                    field= metaData.readDSPDataMatrix(dSPDataRow,1);

            }else{
                field= metaData.readDSPDataMatrix(dSPDataRow,1);
            }


            switch(metaData.readDSPDataMatrix(dSPDataRow,13).charAt(0))
            {
            case 'B':
                if      (refFile == null){
                        if      (localArray == null){
                                        getFromBuff.append("\tif (formatBuffer.getCharAlfa()=='1') ");
                                        getFromBuff.append(field+"=true;\n");
                                        getFromBuff.append("\telse ");
                                        getFromBuff.append(field+"=false;\n");
                        }
                        else    {
                                        getFromBuff.append("\tif (formatBuffer.getCharAlfa()=='1') ");
                                        getFromBuff.append(localArray+"["+localInd+"]=true;\n");
                                        getFromBuff.append("\telse ");
                                        getFromBuff.append(localArray+"["+localInd+"]=false;\n");
                        }
                }
                else            {
                        if      (refArray == null){
                                        getFromBuff.append("\tif (formatBuffer.getCharAlfa()=='1') ");
                                        getFromBuff.append(refFile+".set"+field+"(true);\n");
                                        getFromBuff.append("\telse ");
                                        getFromBuff.append(refFile+".set"+field+"(false);\n");
                        }
                        else    {
                                        getFromBuff.append("\tif (formatBuffer.getCharAlfa()=='1') ");
                                        getFromBuff.append(refFile+".set"+refArray+"()["+refInd+"]=true;\n");
                                        getFromBuff.append("\telse ");
                                        getFromBuff.append(refFile+".set"+refArray+"()["+refInd+"]=false;\n");
                        }
                }
                break;
            case 'I':
                if      (refFile == null){
                        if      (localArray == null){
                                        getFromBuff.append("\t"+field+"=formatBuffer.getIntZoned(");
                                        getFromBuff.append(metaData.readDSPDataMatrix(dSPDataRow,3)+");\n");
                        }
                        else    {
                                        getFromBuff.append("\t"+localArray+"["+localInd+"]=formatBuffer.getIntZoned(");
                                        getFromBuff.append(metaData.readDSPDataMatrix(dSPDataRow,3)+");\n");
                        }
                }
                else            {
                        if      (refArray == null){
                                        getFromBuff.append("\t"+refFile+".set"+field+"(formatBuffer.getIntZoned(");
                                        getFromBuff.append(metaData.readDSPDataMatrix(dSPDataRow,3)+"));\n");
                        }
                        else    {
                                        getFromBuff.append("\t"+refFile+".set"+refArray+"()["+refInd+"]=formatBuffer.getIntZoned(");
                                        getFromBuff.append(metaData.readDSPDataMatrix(dSPDataRow,3)+");\n");
                        }
                }
                break;
            case 'N':
                    logg.Eprintln(programs.getCurrPpmName(),
                                  "DSPGen",
                                  "getUnloadXXXXXXXXMethod",
                                  "A field is declard as \"notype\""
                                 );
                    break;
            case 'C':
                // The PXFKEY field is read with getPXFKEY, and the case ends there, before the
                // generic character handling.
                if(field!=null && field.equals("WW.PXFKEY")){
                    if( !Const.testMode )
                            getFromBuff.append("\tWW.PXFKEY=getPXFKEY(formatBuffer);\n");
                    else
                            getFromBuff.append("\tPXFKEY=getPXFKEY(formatBuffer);\n");
                    break;
                }
                if      (refFile == null){
                        if      (localArray == null){
                                        getFromBuff.append("\t"+field+"=formatBuffer.getCharAlfa();\n");
                        }
                        else    {
                                        // A character array element is written back with setCharAt
                                        // on the single MvxString that getArrayDecl declares for a
                                        // char array.
                                        getFromBuff.append("\t"+metaData.readDSPDataMatrix(dSPDataRow,11));
                                        getFromBuff.append(".setCharAt("+localInd+",");
                                        getFromBuff.append("formatBuffer.getCharAlfa());\n");
                        }
                }
                else if (refArray == null){
                        getFromBuff.append("\t"+refFile+".set"+field+"(formatBuffer.getCharAlfa());\n");
                }
                else    {
                        getFromBuff.append("\t"+refFile+".set"+refArray+"()["+refInd+"]=formatBuffer.getCharAlfa();\n");
                }
                break;
            case 'S':
                if      (refFile == null){
                        if      (localArray == null){
                                        // MvxString targets are passed as the argument of
                                        // getStringAlfa rather than assigned, so the target object
                                        // must already exist; the generated declarations create
                                        // them with new MvxString.
                                        getFromBuff.append("\tformatBuffer.getStringAlfa("+field+");\n");
                        }
                        else    {
                                        getFromBuff.append("\tformatBuffer.getStringAlfa("+localArray+"["+localInd+"]);\n");
                        }
                }
                else            {
                        if      (refArray == null){
                                        getFromBuff.append("\tformatBuffer.getStringAlfa("+refFile+".set"+field+"());\n");
                        }
                        else    {
                                        getFromBuff.append("\tformatBuffer.getStringAlfa("+refFile+".set"+refArray+"()["+refInd+"]);\n");
                        }
                }
                break;
            case 'D':
                if      (refFile == null){
                        if      (localArray == null){
                                        getFromBuff.append("\t"+field+"=formatBuffer.getDoubleZoned(");
                                        getFromBuff.append(metaData.readDSPDataMatrix(dSPDataRow,3)+",");
                                        getFromBuff.append(metaData.readDSPDataMatrix(dSPDataRow,5)+");\n");
                        }
                        else    {
                                        getFromBuff.append("\t"+localArray+"["+localInd+"]=formatBuffer.getDoubleZoned(");
                                        getFromBuff.append(metaData.readDSPDataMatrix(dSPDataRow,3)+",");
                                        getFromBuff.append(metaData.readDSPDataMatrix(dSPDataRow,5)+");\n");
                        }
                }
                else if (refArray == null){

                                getFromBuff.append("\t"+refFile+".set"+field+"(formatBuffer.getDoubleZoned(");
                                getFromBuff.append(metaData.readDSPDataMatrix(dSPDataRow,3)+",");
                                getFromBuff.append(metaData.readDSPDataMatrix(dSPDataRow,5)+"));\n");
                        }
                        else    {

                                        getFromBuff.append("\t"+refFile+".set"+refArray+"()["+refInd+"]=formatBuffer.getDoubleZoned(");
                                        getFromBuff.append(metaData.readDSPDataMatrix(dSPDataRow,3)+",");
                                        getFromBuff.append(metaData.readDSPDataMatrix(dSPDataRow,5)+");\n");
                        }
                break;
            case 'L':
                if      (refFile == null){
                        if      (localArray == null){
                                        getFromBuff.append("\t"+field+"=formatBuffer.getLongZoned(");
                                        getFromBuff.append(metaData.readDSPDataMatrix(dSPDataRow,3)+");\n");
                        }
                        else    {
                                        getFromBuff.append("\t"+localArray+"["+localInd+"]=formatBuffer.getLongZoned(");
                                        getFromBuff.append(metaData.readDSPDataMatrix(dSPDataRow,3)+");\n");
                        }
                }
                else            {
                        if      (refArray == null){
                                        getFromBuff.append("\t"+refFile+".set"+field+"(formatBuffer.getLongZoned(");
                                        getFromBuff.append(metaData.readDSPDataMatrix(dSPDataRow,3)+"));\n");
                        }
                        else    {
                                        getFromBuff.append("\t"+refFile+".set"+refArray+"()["+refInd+"]=formatBuffer.getLongZoned(");
                                        getFromBuff.append(metaData.readDSPDataMatrix(dSPDataRow,3)+");\n");
                        }
                }
                break;
            default:
                    logg.Eprintln(programs.getCurrPpmName(),
                                  "DSPGen",
                                  "getUnloadXXXXXXXXMethod",
                                  "A field is not decleard at all"
                                 );
            }
                dSPDataRow++;
            }

            unload.append("private void unload");
            unload.append(thisRecordFormat);
            unload.append("(byte[] newContents,int index)\n");
            unload.append("{\n");
            unload.append(getFromBuff);
            // After the reads, the buffer goes back to the pool unless this format is named in
            // column 2 of some record-format row; the loop stops at the first such match, so
            // subfile formats never call releaseBuff.
            boolean subfile=false;
            for (rfmRow = 0; metaData.readRecordFormatsMatrix(rfmRow,0)!=null && !subfile; rfmRow++)
                if (metaData.readRecordFormatsMatrix(rfmRow,2)!=null)
                if (metaData.readRecordFormatsMatrix(rfmRow,2).equals(thisRecordFormat))
                    subfile=true;
            if (!subfile)
                unload.append("\tpool.releaseBuff(newContents);\n");
            unload.append("}\n\n");
            }else
                dSPDataRow++;
        }
        return unload.toString();
    }

    private String getToStringMethod()
    {
        // The generated toString returns the fully qualified runtime class name.
        StringBuffer toString = new StringBuffer();
        toString.append("public String toString()\n");
        toString.append("{\n");
        toString.append("\treturn getClass().getName();\n");
        toString.append("}\n");
        return toString.toString();
    }

    private String getGetVerMethod()
    {
        // The version field embeds the generation time formatted by sdf, so each run produces
        // different source text even for unchanged metadata.
        return "public static String version=\"Version: 1.21, "+sdf.format(new Date())+"\";";
    }

    private String getCloseMethod()
    {
        StringBuffer close = new StringBuffer();
        close.append("public void close()\n");
        close.append("{\n");
        close.append("}\n");
        return close.toString();
    }


    private String getClearMethod(String[][] vars)
    {
        // Generates clear(), which first calls super.clear() and then resets the members listed by
        // getVars. Rows 0 to 2 are set to 0, row 3 to a space, and row 4 is reset by calling
        // clear() on each MvxString. Each row is read up to its first null, and in full mode the
        // array resets from geClearArray follow.
        StringBuffer clear = new StringBuffer();
        clear.append("public void clear()\n");
        clear.append("{\n");
        clear.append("\tsuper.clear();\n");
        int i,j;
        for (i=0; i<3; i++){
            j=0;
            while (vars[i][j] != null)
                clear.append("\t\t"+vars[i][j++]+"=0;\n");
        }
        j=0;
        while (vars[3][j] != null)
            clear.append("\t\t"+vars[3][j++]+"=\' \';\n");
        j=0;


        while (vars[4][j] != null)
            clear.append("\t\t"+vars[4][j++]+".clear();\n");

        if( !Const.testMode )
            clear.append(geClearArray());
        clear.append("}\n");
        return clear.toString();
    }


    private void connectToDatabase()
    {

        try{
            // Loads the JDBC driver class named in Const so DriverManager can find it; a missing
            // class ends the program with status 1.
            Class.forName(Const.JDBC_DRIVER);
        }
        catch (ClassNotFoundException error){
            System.out.println("ERROR: Vital class, "+Const.JDBC_DRIVER +", not found.");
            System.out.println(error);
            eventLogg.exception(error);
            System.exit(1);
        }

        try{
            System.out.println("... trying to create a connection");
            // Credentials are passed only when both user and password are non-empty; otherwise
            // only the ODBC data source name is given.
            if (UserInput.getUser().equals("") || UserInput.getPassword().equals(""))
                conn = DriverManager.getConnection("JDBC:ODBC:"+UserInput.getDataSource());
            else
                conn = DriverManager.getConnection("JDBC:ODBC:"+UserInput.getDataSource(),UserInput.getUser(),UserInput.getPassword());
            System.out.println("Connection 0 OK...");
        }
        catch(SQLException e)
        {
            System.out.println(e);
            // Any SQLException is reported as a missing data source and exits with status 1, so
            // the caller always gets an open connection when this returns.
            System.out.println("ERROR: [ODBC Driver Manager] Data source named :"+UserInput.getDataSource()+", not found");
            eventLogg.exception(e);
            System.exit(1);
        }
    }

    private String convertIndicator(String ind){
        // Turns an indicator string into a Java condition on WW.IN flags. Indicators are two
        // characters, and a leading N negates the first one. Later indicators are preceded by N or
        // a space, which add && !WW.IN or && WW.IN.
        StringBuffer convertedInd = new StringBuffer();
        int length=0;
        // An empty indicator means no condition, so callers get a literal that is always true.
        if (ind.equals(""))
            return "true";
        //Convert the first indicator
        if (ind.charAt(0)!='N' && ind.length()>=2)
        {
            // Trace for 10N20: the first branch gives WW.IN10 with length 2, and the loop then
            // adds && !WW.IN20. For N10 20, the second branch gives !WW.IN10 with length 3, and
            // the loop adds && WW.IN20.
            convertedInd.append("WW.IN");
            convertedInd.append(ind.substring(0,2));
            length=length+2;
        } else if (ind.charAt(0)=='N' && ind.length()>=3)
        {
            convertedInd.append("!WW.IN");
            convertedInd.append(ind.substring(1,3));
            length=length+3;
        }

        for (int i=length; i<ind.length(); i++)
        {
            // The branch consumes the separator and then appends the next character, after which
            // the loop increment copies the following one. Characters that follow neither N nor a
            // space are copied straight after the previous digits.
            if (ind.charAt(i)=='N')
            {
                convertedInd.append(" && !WW.IN");
                i++;
            }
            else if (ind.charAt(i)==' ')
            {
                convertedInd.append(" && WW.IN");
                i++;
            }

            if (i < ind.length())
                convertedInd.append(ind.charAt(i));
        }
        return convertedInd.toString();
    }





    private String geClearArray()
    {
        // Generates the array part of clear(). Boolean, numeric and MvxString arrays are reset
        // element by element, while each char array gets a single clear(), since a char array is
        // one MvxString. memory records array names so a char array is cleared once however many
        // element rows it has.
        StringBuffer arrayClear = new StringBuffer();
        Hashtable memory = new Hashtable();
        // Rows whose name is in superVariables are skipped unless their type code is null, and
        // only rows with an array name in column 11 qualify.
        for (int dSPDataRow=0; metaData.readDSPDataMatrix(dSPDataRow,1)!=null; dSPDataRow++)
            if( (!superVariables.containsKey(metaData.readDSPDataMatrix(dSPDataRow,1)) ||
                metaData.readDSPDataMatrix(dSPDataRow,13)==null) &&
                metaData.readDSPDataMatrix(dSPDataRow,11)!=null && !metaData.readDSPDataMatrix(dSPDataRow,11).equals(""))
            {
                switch(metaData.readDSPDataMatrix(dSPDataRow,13).charAt(0)){
                case 'B':
                    arrayClear.append("\t\t"+metaData.readDSPDataMatrix(dSPDataRow,11));
                    arrayClear.append("["+Integer.parseInt(metaData.readDSPDataMatrix(dSPDataRow,12))+"]=false;\n");
                    memory.put(metaData.readDSPDataMatrix(dSPDataRow,11),metaData.readDSPDataMatrix(dSPDataRow,11));
                    break;
                case 'I':
                    arrayClear.append("\t\t"+metaData.readDSPDataMatrix(dSPDataRow,11));
                    arrayClear.append("["+Integer.parseInt(metaData.readDSPDataMatrix(dSPDataRow,12))+"]=0;\n");
                    memory.put(metaData.readDSPDataMatrix(dSPDataRow,11),metaData.readDSPDataMatrix(dSPDataRow,11));
                    break;
                case 'C':
                    if(!memory.containsKey(metaData.readDSPDataMatrix(dSPDataRow,11)))
                    {
                        arrayClear.append("\t\t"+metaData.readDSPDataMatrix(dSPDataRow,11));
                        arrayClear.append(".clear();\n");
                        memory.put(metaData.readDSPDataMatrix(dSPDataRow,11),metaData.readDSPDataMatrix(dSPDataRow,11));
                    }
                    break;
                case 'L':
                    arrayClear.append("\t\t"+metaData.readDSPDataMatrix(dSPDataRow,11));
                    arrayClear.append("["+Integer.parseInt(metaData.readDSPDataMatrix(dSPDataRow,12))+"]=0;\n");
                    memory.put(metaData.readDSPDataMatrix(dSPDataRow,11),metaData.readDSPDataMatrix(dSPDataRow,11));
                    break;
                case 'D':
                    arrayClear.append("\t\t"+metaData.readDSPDataMatrix(dSPDataRow,11));
                    arrayClear.append("["+Integer.parseInt(metaData.readDSPDataMatrix(dSPDataRow,12))+"]=0;\n");
                    memory.put(metaData.readDSPDataMatrix(dSPDataRow,11),metaData.readDSPDataMatrix(dSPDataRow,11));
                    break;
                case 'S':
                    arrayClear.append("\t\t"+metaData.readDSPDataMatrix(dSPDataRow,11));
                    arrayClear.append("["+Integer.parseInt(metaData.readDSPDataMatrix(dSPDataRow,12))+"].clear();\n");
                    memory.put(metaData.readDSPDataMatrix(dSPDataRow,11),metaData.readDSPDataMatrix(dSPDataRow,11));
                    break;
                default:
                }
            }

        return arrayClear.toString();
    }



    private String getArrayDecl()
    {
        // Declares the local array members in two passes. The first pass files each array element
        // row under its Java type and array name, in a 2000-slot table indexed by the element
        // number from column 12. The second pass declares each array with a length equal to the
        // number of filled slots counted from 0 up to the first empty one. Element numbers must be
        // below 2000.
        Hashtable arrayType = new Hashtable();
        Hashtable arrayName = null;
        String[] array = null;

        StringBuffer arrayDecl = new StringBuffer();
        int dSPDataRow;
        for (dSPDataRow=0; metaData.readDSPDataMatrix(dSPDataRow,0)!=null; dSPDataRow++)
            if( !superVariables.containsKey(metaData.readDSPDataMatrix(dSPDataRow,1)) ||
                metaData.readDSPDataMatrix(dSPDataRow,13)==null)
            {
                switch (metaData.readDSPDataMatrix(dSPDataRow,13).charAt(0))
                {
                    case 'B':
                        if( metaData.readDSPDataMatrix(dSPDataRow,11)!=null && !metaData.readDSPDataMatrix(dSPDataRow,11).equals("") )
                            {
                                if(!arrayType.containsKey("boolean"))
                                    arrayType.put("boolean", new Hashtable());
                                arrayName = (Hashtable) arrayType.get("boolean");
                                if(!arrayName.containsKey(metaData.readDSPDataMatrix(dSPDataRow,11)))
                                    arrayName.put(metaData.readDSPDataMatrix(dSPDataRow,11),new String[2000]);
                                array = (String[])arrayName.get( metaData.readDSPDataMatrix(dSPDataRow,11) );
                                // The slot holds the field name only to mark it as used; the
                                // declaration pass only tests slots for null and never reads the
                                // names.
                                array[Integer.parseInt(metaData.readDSPDataMatrix(dSPDataRow,12))] = metaData.readDSPDataMatrix(dSPDataRow,1);
                        }
                        break;
                    case 'C':
                        if( metaData.readDSPDataMatrix(dSPDataRow,11)!=null && !metaData.readDSPDataMatrix(dSPDataRow,11).equals("") )
                            {
                                if(!arrayType.containsKey("char"))
                                    arrayType.put("char", new Hashtable());
                                arrayName = (Hashtable) arrayType.get("char");
                                if(!arrayName.containsKey(metaData.readDSPDataMatrix(dSPDataRow,11)))
                                    arrayName.put(metaData.readDSPDataMatrix(dSPDataRow,11),new String[2000]);
                                array = (String[])arrayName.get( metaData.readDSPDataMatrix(dSPDataRow,11) );
                                array[Integer.parseInt(metaData.readDSPDataMatrix(dSPDataRow,12))] = metaData.readDSPDataMatrix(dSPDataRow,1);
                        }
                        break;
                   case 'D':
                        if( metaData.readDSPDataMatrix(dSPDataRow,11)!=null && !metaData.readDSPDataMatrix(dSPDataRow,11).equals("") )
                            {
                                if(!arrayType.containsKey("double"))
                                    arrayType.put("double", new Hashtable());
                                arrayName = (Hashtable) arrayType.get("double");
                                if(!arrayName.containsKey(metaData.readDSPDataMatrix(dSPDataRow,11)))
                                    arrayName.put(metaData.readDSPDataMatrix(dSPDataRow,11),new String[2000]);
                                array = (String[])arrayName.get( metaData.readDSPDataMatrix(dSPDataRow,11) );
                                array[Integer.parseInt(metaData.readDSPDataMatrix(dSPDataRow,12))] = metaData.readDSPDataMatrix(dSPDataRow,1);
                        }
                        break;
                   case 'I':
                        if( metaData.readDSPDataMatrix(dSPDataRow,11)!=null && !metaData.readDSPDataMatrix(dSPDataRow,11).equals("") )
                            {
                                if(!arrayType.containsKey("int"))
                                    arrayType.put("int", new Hashtable());
                                arrayName = (Hashtable) arrayType.get("int");
                                if(!arrayName.containsKey(metaData.readDSPDataMatrix(dSPDataRow,11)))
                                    arrayName.put(metaData.readDSPDataMatrix(dSPDataRow,11),new String[2000]);
                                array = (String[])arrayName.get( metaData.readDSPDataMatrix(dSPDataRow,11) );
                                array[Integer.parseInt(metaData.readDSPDataMatrix(dSPDataRow,12))] = metaData.readDSPDataMatrix(dSPDataRow,1);
                        }
                        break;
                   case 'L':
                        if( metaData.readDSPDataMatrix(dSPDataRow,11)!=null && !metaData.readDSPDataMatrix(dSPDataRow,11).equals("") )
                            {
                                if(!arrayType.containsKey("long"))
                                    arrayType.put("long", new Hashtable());
                                arrayName = (Hashtable) arrayType.get("long");
                                if(!arrayName.containsKey(metaData.readDSPDataMatrix(dSPDataRow,11)))
                                    arrayName.put(metaData.readDSPDataMatrix(dSPDataRow,11),new String[2000]);
                                array = (String[])arrayName.get( metaData.readDSPDataMatrix(dSPDataRow,11) );
                                array[Integer.parseInt(metaData.readDSPDataMatrix(dSPDataRow,12))] = metaData.readDSPDataMatrix(dSPDataRow,1);
                        }
                        break;
                   case 'S':
                        if( metaData.readDSPDataMatrix(dSPDataRow,11)!=null && !metaData.readDSPDataMatrix(dSPDataRow,11).equals("") )
                            {
                                if(!arrayType.containsKey("MvxString"))
                                    arrayType.put("MvxString", new Hashtable());
                                arrayName = (Hashtable) arrayType.get("MvxString");
                                if(!arrayName.containsKey(metaData.readDSPDataMatrix(dSPDataRow,11)))
                                    arrayName.put(metaData.readDSPDataMatrix(dSPDataRow,11),new String[2000]);
                                array = (String[])arrayName.get( metaData.readDSPDataMatrix(dSPDataRow,11) );
                                array[Integer.parseInt(metaData.readDSPDataMatrix(dSPDataRow,12))] = metaData.readDSPDataMatrix(dSPDataRow,1);
                        }
                        break;
                    default:
                    break;
                }
            }

        Enumeration arrayTypsEnum = null;
        Enumeration arrayNameEnum = null;
        String arrayTypesKey = null;
        String arrayNameKey = null;
        boolean found = false;
        String arrayLength = "-1";
        int nrOfFields;

        int row = 0;
        // Hashtable enumeration order is unspecified, so the order of array declarations is not
        // fixed by the metadata order.
        if (!arrayType.isEmpty())
        {
            arrayTypsEnum = arrayType.keys();
            while (arrayTypsEnum.hasMoreElements())
            {
                arrayTypesKey = (String)arrayTypsEnum.nextElement();
                arrayName = (Hashtable)arrayType.get(arrayTypesKey);

                arrayNameEnum = arrayName.keys();
                while (arrayNameEnum.hasMoreElements())
                {
                    arrayNameKey = (String) arrayNameEnum.nextElement();

                    if(!arrayTypesKey.equals("char")){
                        array = (String[])arrayName.get(arrayNameKey);
                        if(arrayTypesKey.equals("MvxString"))
                        {
                            // An MvxString array takes its element length from column 3 of the
                            // first DSP row naming the array, or -1 if none is found. It gets one
                            // new MvxString per counted element, so three elements of length 8
                            // give {new MvxString(8),new MvxString(8),new MvxString(8)}.
                            dSPDataRow = 0;
                            found = false;
                            arrayLength = "-1";
                            while(metaData.readDSPDataMatrix(dSPDataRow,0)!=null && !found)
                            {
                                if( metaData.readDSPDataMatrix(dSPDataRow,11)!=null
                                    && metaData.readDSPDataMatrix(dSPDataRow,11).equals(arrayNameKey)){
                                    found = true;
                                    arrayLength = metaData.readDSPDataMatrix(dSPDataRow,3);
                                }
                                else
                                    dSPDataRow++;
                            }
                            arrayDecl.append("public "+arrayTypesKey+" "+arrayNameKey+"[]={");
                            row = 0;
                            boolean firstValue = true;
                            while (array[row]!=null) {
                                if(firstValue)
                                    firstValue = false;
                                else
                                    arrayDecl.append(",");
                                arrayDecl.append("new MvxString("+arrayLength+")");
                                row++;
                            }
                            arrayDecl.append("};\n");
                        }
                        else
                        {
                            // Other types become a plain new type[n]. Filled slots 0, 1 and 2 give
                            // new int[3], while a gap at slot 1 would stop the count at 1.
                            row = 0;
                            while (array[row]!=null)
                                row++;
                            arrayDecl.append("public "+arrayTypesKey+" "+arrayNameKey+"[]=new "+arrayTypesKey+"[");
                            arrayDecl.append(row);
                            arrayDecl.append("];\n");
                        }
                    }
                    else
                    {
                        logg.Iprintln(programs.getCurrPpmName(),
                                      "char array",
                                      "char array",
                                      "char array"
                                      );

                        array = (String[])arrayName.get(arrayNameKey);
                        // A char array becomes one MvxString whose length equals the element
                        // count; the load and unload generators address its elements with charAt
                        // and setCharAt.
                        arrayDecl.append("public MvxString "+arrayNameKey+"=new MvxString(");


                        nrOfFields=0;
                        while (array[nrOfFields]!=null)
                            nrOfFields++;
                        arrayDecl.append(nrOfFields+");\n");
                    }
                }

            }

        }
        if (arrayDecl!=null)
            return arrayDecl.toString();
        return "";
    }

    private char getJavaType(String DHFLDT, String DHFLDB, String DHFLDD, String DHFLDP, String DHFLD)
    {
    char javaType = 'N';
    int i=0;
    try
    {
        switch (DHFLDT.charAt(0))
        {
            case 'A':
                // An A type of exactly one character, given as the string 1, becomes C. It becomes
                // B instead when its name appears in Const.BOOLEANS_AS_CHAR, which is scanned up
                // to its first null. Any other A length gives S.
                if (DHFLDB.length()<2 && DHFLDB.charAt(0)=='1')
                {
                    javaType = 'C';

                    //if the boolean value is to be represented as a char
                    while(Const.BOOLEANS_AS_CHAR[i]!=null)
                    {
                        if(DHFLD.equals(Const.BOOLEANS_AS_CHAR[i]))
                            javaType = 'B';
                        i++;
                    }

                }
                else  javaType='S';
            break;
            case 'B':
            case 'E':
            case 'G':
            case 'J':
            case 'O':
                javaType='N';
                logg.Eprintln("WARNING: Ilegal datatype in "+ programs.getCurrPpmName() +
                               ". \n\tDatatype:"+  " DHFLDT=" +DHFLDT  + ", DHFLDB="+DHFLDB+
                               ", DHFLDD="+DHFLDD+", DHFLDP="+DHFLDP);
            break;
            case 'P':
            case 'S':
                if (DHFLDP.equals("0"))
                if (DHFLDD.length()<2)  javaType='I';
                else                          javaType='L';
                else
                    javaType='D';
            break;
            default:
                javaType='N';
                logg.Eprintln("ERROR: Couldn't recognize datatype in "+  programs.getCurrPpmName().toUpperCase() +" , DHFLOT");
        }
        return javaType;
    }
    catch(Exception e)
    {
        // Any exception, such as charAt on an empty argument or a null argument, is logged with
        // the raw values, and the method then returns N.
        logg.Eprintln("Warning: Exception in " +  programs.getCurrPpmName() + ", getJavaType(...,...)\n"+
                      "\tCheck all variables and their datatypes.\n"+
                      "\tTryed to interpret the following data: \n"+
                      "\tDHFLDT="+DHFLDT+", DHFLDB="+DHFLDB+", DHFLDD="+DHFLDD+", DHFLDP="+DHFLDP);
        eventLogg.exception(e);
    }
    return 'N';
}




        private String getIntDecl(String[][] vars){

            // Each of these writers turns one null-terminated row of the vars table into a single
            // declaration. Names are joined with commas and the final comma is cut with setLength
            // before the semicolon, so {A, B} gives public int A,B; and an empty row gives no
            // text.
            int i=0;
            if (vars[0][0]==null)
                return "";
            StringBuffer intDecl = new StringBuffer("public int ");
            for (;vars[0][i]!=null; i++)
                intDecl.append(vars[0][i]).append(',');
            intDecl.setLength(intDecl.length()-1);
            return intDecl.append(";\n").toString();
        }

        private String getLongDecl(String[][] vars){
            int i=0;
            if (vars[1][0]==null)
                return "";
            StringBuffer longDecl = new StringBuffer("public long ");
            for (; vars[1][i]!=null ;i++)
                longDecl.append(vars[1][i]).append(',');
            longDecl.setLength(longDecl.length()-1);
            return longDecl.append(";\n").toString();
        }

        private String getDoubleDecl(String[][] vars){
            int i=0;
            if (vars[2][0]==null)
                return "";
            StringBuffer doubleDecl = new StringBuffer("public double ");
            for(; vars[2][i]!=null; i++)
                doubleDecl.append(vars[2][i]).append(',');
            doubleDecl.setLength(doubleDecl.length()-1);
            return doubleDecl.append(";\n").toString();
        }

        private String getCharDecl(String[][] vars){
            int i=0;
            if (vars[3][0]==null)
                return "";
            // Each char member is initialized to a space, the same value clear() resets it to.
            StringBuffer charDecl = new StringBuffer("public char ");
            for (; vars[3][i]!=null; i++)
                charDecl.append(vars[3][i]).append("=' ',");
            charDecl.setLength(charDecl.length()-1);
            return charDecl.append(";\n").toString();
        }

        private String getStringDecl(String[][] vars){
            int i=0;
            if (vars[4][0]==null)
                return "";
            // Each MvxString is constructed with the length from row 6 at the same index, and
            // every seventh name starts a new line.
            StringBuffer stringDecl = new StringBuffer("public MvxString ");
            for (; vars[4][i]!=null; i++){
                if (i%7==0 && i!=0)
                    stringDecl.append("\n\t");
                stringDecl.append(vars[4][i]).append("= new MvxString(");
                stringDecl.append(vars[6][i]).append("),");
            }
            stringDecl.setLength(stringDecl.length()-1);
            return stringDecl.append(";\n").toString();
        }

        private String getBooleanDecl(String[][] vars){
            int i=0;
            if (vars[5][0]==null)
                return "";
            StringBuffer booleanDecl = new StringBuffer("public boolean ");
            for (; vars[5][i]!=null; i++)
                booleanDecl.append(vars[5][i]).append(',');
            booleanDecl.setLength(booleanDecl.length()-1);
            return booleanDecl.append(";\n").toString();
        }






        private String getRecordFormatDecl(){
            // Declares formats, the two-character suffix of each record-format row, and
            // lengthOfFormats. Row 0 of lengthOfFormats holds each format's length counting one
            // unit per character. Row 1 counts A fields twice, matching the two offsets in
            // getMetaDataDecl.
            StringBuffer recordFormatDecl = new StringBuffer();
            StringBuffer mvxRecordDecl = new StringBuffer();
            StringBuffer formatsDecl = new StringBuffer();
            StringBuffer ebcdicformatsLength = new StringBuffer();
            StringBuffer unicodeformatsLength = new StringBuffer();
            boolean firstTime = true;
            String formatExtension = null;
            int dSPDataRow = 0;
            String recordFormat = null;
            int[][] recFmtLength = new int[2][2000];

            int
                EBCDIC_INDEX = 0,
                UNICODE_INDEX = 1,
                recFmtRow = 0,
                ebcdicLength = 0,
                unicodeLength = 0;
            // The first pass sums lengths per group of consecutive DSP rows, skipping T0 formats,
            // and stores the sums by group number; fields A10 and numeric 5 give 15 and 25.
            while(metaData.readDSPDataMatrix(dSPDataRow,0)!=null)
            {
                recordFormat = metaData.readDSPDataMatrix(dSPDataRow,0);
                if(recordFormat.substring(recordFormat.length()-2,recordFormat.length()).equals("T0"))
                    dSPDataRow++;
                else
                {
                    ebcdicLength = 0;
                    unicodeLength = 0;
                    while (metaData.readDSPDataMatrix(dSPDataRow,0)!=null && metaData.readDSPDataMatrix(dSPDataRow,0).equals(recordFormat))
                    {
                        ebcdicLength += Integer.parseInt(metaData.readDSPDataMatrix(dSPDataRow,3));
                        unicodeLength += Integer.parseInt(metaData.readDSPDataMatrix(dSPDataRow,3));
                        if (metaData.readDSPDataMatrix(dSPDataRow,2).charAt(0)=='A')
                        {
                            unicodeLength += Integer.parseInt(metaData.readDSPDataMatrix(dSPDataRow,3));
                        }
                        dSPDataRow++;
                    }
                    recFmtLength[EBCDIC_INDEX][recFmtRow] = ebcdicLength;
                    recFmtLength[UNICODE_INDEX][recFmtRow] = unicodeLength;
                    recFmtRow++;
                }
            }

            formatsDecl.append("private final static String[] formats={");
            // The second pass reads those sums by record-format row, so the lengths line up only
            // when the record-format matrix holds the same non-T0 formats in the same order as the
            // DSP data groups.
            for (int recordFormatRow = 0;metaData.readRecordFormatsMatrix(recordFormatRow,0)!=null;recordFormatRow++)
            {
                formatExtension = metaData.readRecordFormatsMatrix(recordFormatRow,0).substring(
                    metaData.readRecordFormatsMatrix(recordFormatRow,0).length() - 2,
                    metaData.readRecordFormatsMatrix(recordFormatRow,0).length()
                );
                if(firstTime)
                    firstTime = false;
                else{
                    formatsDecl.append(", ");
                    ebcdicformatsLength.append(", ");
                    unicodeformatsLength.append(", ");
                }
                formatsDecl.append("\""+formatExtension+"\"");
                ebcdicformatsLength.append(recFmtLength[EBCDIC_INDEX][recordFormatRow]);
                unicodeformatsLength.append(recFmtLength[UNICODE_INDEX][recordFormatRow]);
            }
            formatsDecl.append("};\n");
            recordFormatDecl.append(mvxRecordDecl);
            recordFormatDecl.append(formatsDecl);
            recordFormatDecl.append("private final static int[][] lengthOfFormats={");
                recordFormatDecl.append("\n\t{");
                recordFormatDecl.append(ebcdicformatsLength);
            recordFormatDecl.append("},\n\t{");
                recordFormatDecl.append(unicodeformatsLength);
            recordFormatDecl.append("}\n};");
            return recordFormatDecl.toString();
        }

        private String getTestModeRecordFormats(){
            // Builds the test-mode recordFormats array, with one string per non-T0 group of
            // consecutive DSP rows made of comma-separated field descriptions. A character field
            // reads A followed by its length, its name and column 6. A numeric field reads S
            // followed by column 4, a dot, column 5, its name and column 6. An example is "A10 F1
            // x,S7.2 F2 y".
            StringBuffer recordFormats = new StringBuffer();
            boolean firstField=false,firstRfmt=false;
            int row=0;

                 recordFormats.append("private final static String recordFormats[]=\n");
                 recordFormats.append("{\n");
                 String thisRecordFormat;
                 firstRfmt=true;
                 while(metaData.readDSPDataMatrix(row,0)!=null)
                 {
                     thisRecordFormat = new String(metaData.readDSPDataMatrix(row,0));
                     if (thisRecordFormat.substring(thisRecordFormat.length()-2,thisRecordFormat.length()).equals("T0"))
                         row++;
                     else
                     {
                        firstField=true;
                        // The quotes balance across iterations: each new format closes the
                        // previous string with a quote and a comma before opening its own, and the
                        // final quote is appended after the loop.
                        if(firstRfmt)
                          firstRfmt=false;
                        else
                          recordFormats.append("\",\n");
                        recordFormats.append("\t\"");
                        while( metaData.readDSPDataMatrix(row,0)!=null
                               && thisRecordFormat.equals(metaData.readDSPDataMatrix(row,0)))
                          {

                            switch(metaData.readDSPDataMatrix(row,2).charAt(0))
                            {
                            case 'A':
                              if(firstField)
                                firstField=false;
                              else recordFormats.append(',');
                              recordFormats.append('A').append(metaData.readDSPDataMatrix(row,3));
                              recordFormats.append(' ');
                              if(metaData.readDSPDataMatrix(row,1).equals("WW.PXFKEY"))
                                  recordFormats.append("PXFKEY");
                              else
                                  recordFormats.append(metaData.readDSPDataMatrix(row,1));
                              recordFormats.append(' ');
                              recordFormats.append(metaData.readDSPDataMatrix(row,6));
                              break;
                            case 'P':
                              // A P type logs a note and falls through into the S case, so it is
                              // described with the S prefix; other types are left out of the
                              // string.
                              logg.Iprintln(programs.getCurrPpmName(),
                                            "Packed Patatype",
                                            "Packed Patatype",
                                            "Packed Patatype");
                            case 'S':
                              if(firstField)
                                firstField=false;
                              else recordFormats.append(',');
                              recordFormats.append('S').append(metaData.readDSPDataMatrix(row,4));
                              recordFormats.append('.').append(metaData.readDSPDataMatrix(row,5));
                              recordFormats.append(' ');
                              if(metaData.readDSPDataMatrix(row,1).equals("WW.PXFKEY"))
                                  recordFormats.append("PXFKEY");
                              else
                                  recordFormats.append(metaData.readDSPDataMatrix(row,1));
                              recordFormats.append(' ');
                              recordFormats.append(metaData.readDSPDataMatrix(row,6));
                              break;
                            default:
                              break;
                            }
                            row++;
                          }
                     }
                 }
                 recordFormats.append("\"\n};");
                 return recordFormats.append("\n\n").toString();
    }


    private String getDirAccessPFDecl(){
        int dSPDataRow, dSVariRow;
        // Collects the distinct file names referenced as PF, from column 14 of the DSP data and
        // column 15 of DSVari, using the Hashtable as a set. It then declares one public member of
        // that type, named with a _dir suffix, per name.
        Hashtable directAccess = new Hashtable();
        for (dSPDataRow=0; metaData.readDSPDataMatrix(dSPDataRow,0)!=null; dSPDataRow++)
        {
            if (metaData.readDSPDataMatrix(dSPDataRow,15)!=null &&
                metaData.readDSPDataMatrix(dSPDataRow,15).equals("PF"))
                       directAccess.put(metaData.readDSPDataMatrix(dSPDataRow,14),
                            metaData.readDSPDataMatrix(dSPDataRow,14));
        }

        for (dSVariRow=0; metaData.readDSVariMatrix(dSVariRow,0)!=null; dSVariRow++)
        {
            if (metaData.readDSVariMatrix(dSVariRow,16)!=null
                && metaData.readDSVariMatrix(dSVariRow,16).equals("PF"))
            directAccess.put(metaData.readDSVariMatrix(dSVariRow,15),
                metaData.readDSVariMatrix(dSVariRow,15));
        }


        Enumeration e = directAccess.elements();
        StringBuffer dirAccess = new StringBuffer();
        if (!directAccess.isEmpty())
        {
            while (e.hasMoreElements())
            {
                String pFile = (String) e.nextElement();
                dirAccess.append( "public ");
                dirAccess.append(pFile);
                dirAccess.append( " ");
                dirAccess.append(pFile);
                dirAccess.append("_dir;\n");
            }

            return dirAccess.toString();
        }
        return "";
    }

    private String getDirAccessPFAssignment(){
        int dSPDataRow, dSVariRow;
        // Builds the same set as getDirAccessPFDecl and assigns each member from WW.getMDB with a
        // cast, so every declared _dir member is set when the generated initMDB runs.
        Hashtable directAccess = new Hashtable();
        for (dSPDataRow=0; metaData.readDSPDataMatrix(dSPDataRow,0)!=null; dSPDataRow++)
        {
            if (metaData.readDSPDataMatrix(dSPDataRow,15)!=null &&
                metaData.readDSPDataMatrix(dSPDataRow,15).equals("PF"))
                       directAccess.put(metaData.readDSPDataMatrix(dSPDataRow,14),
                            metaData.readDSPDataMatrix(dSPDataRow,14));
        }

        for (dSVariRow=0; metaData.readDSVariMatrix(dSVariRow,0)!=null; dSVariRow++)
        {
            if (metaData.readDSVariMatrix(dSVariRow,16)!=null
                && metaData.readDSVariMatrix(dSVariRow,16).equals("PF"))
            directAccess.put(metaData.readDSVariMatrix(dSVariRow,15),
                metaData.readDSVariMatrix(dSVariRow,15));
        }


        Enumeration e = directAccess.elements();
        StringBuffer dirAccAss = new StringBuffer();
        if (!directAccess.isEmpty())
        {
            while (e.hasMoreElements())
            {
                String pFile = (String) e.nextElement();
                dirAccAss.append("\t\t"+pFile);
                dirAccAss.append( "_dir = (");
                dirAccAss.append(pFile);
                dirAccAss.append(")WW.getMDB(\"");
                dirAccAss.append(pFile);
                dirAccAss.append("\");\n");
            }

            return dirAccAss.toString();
        }
        return "";
    }

    private String getScan()
    {
        // Generates the IsetRet member and getWHERE(MDBName, LogicFileID). Qualifying DSVari rows
        // are grouped in nested Hashtables by record format (column 0), indicator (column 6) and
        // GULT value (column 7), then by field name (column 9) mapped to the row number. The
        // generated method tests WW.picGetPanel(), then the converted indicators, then the GULT
        // field's value. Each leaf calls addLikeCond with the PF variable number from column 25
        // and the field.
        int dSVariRow;
        Integer hashRow;
        Hashtable DQRFMT = new Hashtable();
        Hashtable DQFLIN = null;
        Hashtable DQGULT = null;
        Hashtable DQFLDS = null;
        StringBuffer getScanBuffer = new StringBuffer();
        StringBuffer scanBuffer = new StringBuffer();
        StringBuffer blankIndicator = new StringBuffer();
        int sSPDataRow=0;
        boolean foundInDSPData = false;
        boolean notValidScanField = false;

        // A row qualifies when it has a field in column 9, a file in column 15 and a column 16
        // value other than DS or UNKNOWN.
        for(dSVariRow=0; metaData.readDSVariMatrix(dSVariRow,1)!=null; dSVariRow++)
            if( metaData.readDSVariMatrix(dSVariRow,9)!=null && !metaData.readDSVariMatrix(dSVariRow,9).equals("")
                && metaData.readDSVariMatrix(dSVariRow,15)!=null && !metaData.readDSVariMatrix(dSVariRow,15).equals("")
                && metaData.readDSVariMatrix(dSVariRow,16)!=null && !metaData.readDSVariMatrix(dSVariRow,16).equals("DS")
                && !metaData.readDSVariMatrix(dSVariRow,16).equals("UNKNOWN") )
            {
                sSPDataRow = 0;
                foundInDSPData = false;
                notValidScanField = false;

                while( metaData.readDSPDataMatrix(sSPDataRow,0)!=null
                      && !foundInDSPData)
                {
                    if( metaData.readDSPDataMatrix(sSPDataRow,1).equals(metaData.readDSVariMatrix(dSVariRow,9))){
                        // The matching DSP row disqualifies the field when its column 4 does not
                        // start with 0, or when it is a one-character A field. A field that is
                        // absent from the DSP data is disqualified when its column 3 type starts
                        // with S.
                        if (metaData.readDSPDataMatrix(sSPDataRow,4).charAt(0)!='0')
                            notValidScanField = true;
                        //Single-character alphanumeric fields cannot be used
                        if(metaData.readDSPDataMatrix(sSPDataRow,2).charAt(0)=='A' &&
                           metaData.readDSPDataMatrix(sSPDataRow,3).charAt(0)=='1' &&
                           metaData.readDSPDataMatrix(sSPDataRow,3).length()==1){
                            notValidScanField = true;
                        }
                        foundInDSPData = true;
                    }
                    sSPDataRow++;
                }
                if( !foundInDSPData && metaData.readDSVariMatrix(dSVariRow,3).charAt(0)=='S')
                        notValidScanField = true;

                //Checks that this variabel is correct
                if( !notValidScanField)
                {
                    if(!DQRFMT.containsKey(metaData.readDSVariMatrix(dSVariRow,0)))
                    {
                        DQRFMT.put(metaData.readDSVariMatrix(dSVariRow,0), new Hashtable());
                    }
                    DQFLIN = (Hashtable)DQRFMT.get(metaData.readDSVariMatrix(dSVariRow,0));
                    if(!DQFLIN.containsKey(metaData.readDSVariMatrix(dSVariRow,6)))
                    {
                        DQFLIN.put(metaData.readDSVariMatrix(dSVariRow,6), new Hashtable());
                    }
                    DQGULT = (Hashtable)DQFLIN.get(metaData.readDSVariMatrix(dSVariRow,6));
                    if(!DQGULT.containsKey(metaData.readDSVariMatrix(dSVariRow,7)))
                    {
                        DQGULT.put(metaData.readDSVariMatrix(dSVariRow,7), new Hashtable());
                    }
                    DQFLDS = (Hashtable)DQGULT.get(metaData.readDSVariMatrix(dSVariRow,7));
                    // Putting the same field name twice under one path keeps a single entry that
                    // holds the later row.
                    DQFLDS.put(metaData.readDSVariMatrix(dSVariRow,9), new Integer(dSVariRow ));
                }
            }


        Enumeration EnumDQRFMT = null;
        Enumeration EnumDQFLIN = null;
        Enumeration EnumDQGULT = null;
        Enumeration EnumDQFLDS = null;

        String DQRFMTKey = null;
        String DQFLINKey = null;
        String DQGULTKey = null;
        String GULT = null;

        int PFVariNr=0;
        int dSPDataRow=0;
        String field = null;
        int indPeakSize = 0;
        int indSize = 0;
        int blankIndSize = 0;
        int nrOfScanfields = 0;
        int peakNrOfScanfields = 0;
        int nrOfBlankScanfields = 0;
        boolean foundGULT = false;

        // The GULT field is the first DSP field whose name ends in GULT. Without one, fields are
        // still grouped by value, but no value test is generated.
        while( metaData.readDSPDataMatrix(dSPDataRow,1)!=null
            && !foundGULT)
        {
            field = metaData.readDSPDataMatrix(dSPDataRow,1);
            if (field.length() >= 4 && field.substring(field.length() - 4, field.length()).equals("GULT"))
            {
                GULT = field;
                foundGULT = true;
            }
            dSPDataRow++;
        }
        if (!DQRFMT.isEmpty())
        {
            EnumDQRFMT = DQRFMT.keys();
            boolean firstDQFRMT = true;
            while (EnumDQRFMT.hasMoreElements())
            {
                DQRFMTKey = (String) EnumDQRFMT.nextElement();
                boolean foundRecordFormat=false;
                String RecordFormatIndex=null;
                String DSPDataRF=null;

                dSPDataRow=0;
                while( metaData.readDSPDataMatrix(dSPDataRow,0)!=null
                      && !foundRecordFormat)
                {
                    DSPDataRF = metaData.readDSPDataMatrix(dSPDataRow,0);
                    // The record-format key is matched against the DSP data by its last two
                    // characters, and the first of those two is the character compared with
                    // picGetPanel(); a key ending B1 gives the test == 'B'.
                    if( DSPDataRF.substring(DSPDataRF.length()-2,DSPDataRF.length()).equals(
                        DQRFMTKey.substring(DQRFMTKey.length()-2,DQRFMTKey.length())
                        ))
                    {
                        foundRecordFormat = true;
                        RecordFormatIndex = DQRFMTKey.substring(DQRFMTKey.length()-2,DQRFMTKey.length()-1);
                    }
                    dSPDataRow++;
                }



                if (firstDQFRMT) {
                    scanBuffer.append("\tif (WW.picGetPanel() == '");
                    scanBuffer.append(RecordFormatIndex);
                    scanBuffer.append("')\n\t{\n");
                    firstDQFRMT=false;
                } else {
                    scanBuffer.append("\t else if (WW.picGetPanel() == '");
                    scanBuffer.append(RecordFormatIndex);
                    scanBuffer.append("')\n\t{\n");
                }





                DQFLIN = (Hashtable) DQRFMT.get(DQRFMTKey);
                EnumDQFLIN = DQFLIN.keys();

                boolean firstDQFLIN = true;
                while (EnumDQFLIN.hasMoreElements())
                {
                    DQFLINKey = (String) EnumDQFLIN.nextElement();
                    // A blank indicator opens no if. Its statements are collected in
                    // blankIndicator and copied into the output once this key's value loop ends.
                    if (!DQFLINKey.equals("")) {
                        if (firstDQFLIN) {
                            scanBuffer.append("\t\tif (");
                            scanBuffer.append(convertIndicator(DQFLINKey));
                            scanBuffer.append(")\n\t\t{\n");
                            firstDQFLIN = false;
                        } else {
                            scanBuffer.append("\t\telse if (");
                            scanBuffer.append(convertIndicator(DQFLINKey));
                            scanBuffer.append(")\n\t\t{\n");
                        }
                    }
                    DQGULT = (Hashtable)DQFLIN.get(DQFLINKey);

                    EnumDQGULT = DQGULT.keys();
                    boolean firstDQGULT = true;
                    while (EnumDQGULT.hasMoreElements())
                    {
                        DQGULTKey = (String)EnumDQGULT.nextElement();
                        if (foundGULT) {
                            //GULT
                            if (firstDQGULT) {
                                if (!DQFLINKey.equals("")) {
                                    scanBuffer.append("\t\t\tif (");
                                    scanBuffer.append(GULT);
                                    scanBuffer.append("==");
                                    scanBuffer.append(DQGULTKey);
                                    scanBuffer.append(")\n\t\t\t{\n");
                                }  else {
                                    blankIndicator.append("\t\tif (");
                                    blankIndicator.append(GULT);
                                    blankIndicator.append("==");
                                    blankIndicator.append(DQGULTKey);
                                    blankIndicator.append(")\n\t\t{\n");
                                }
                                firstDQGULT = false;
                            } else {
                                if (!DQFLINKey.equals("")) {
                                    scanBuffer.append("\t\t\telse if (");
                                    scanBuffer.append(GULT);
                                    scanBuffer.append("==");
                                    scanBuffer.append(DQGULTKey);
                                    scanBuffer.append(")\n\t\t\t{\n");
                                }  else {
                                    blankIndicator.append("\t\telse if (");
                                    blankIndicator.append(GULT);
                                    blankIndicator.append("==");
                                    blankIndicator.append(DQGULTKey);
                                    blankIndicator.append(")\n\t\t{\n");
                                }
                            }
                        }

                        DQFLDS = (Hashtable) DQGULT.get(DQGULTKey);
                        EnumDQFLDS = DQFLDS.elements();
                        indSize = 0;
                        nrOfScanfields = 0;


                        while (EnumDQFLDS.hasMoreElements()) {
                            hashRow=(Integer)EnumDQFLDS.nextElement();

                            // Column 25 must hold an integer; it becomes the first argument of
                            // addLikeCond after IsetRet.
                            PFVariNr = Integer.parseInt(metaData.readDSVariMatrix(hashRow.intValue(),25));
                            if (!DQFLINKey.equals(""))
                            {
                                if (foundGULT) {
                                    scanBuffer.append("\t\t\t\taddLikeCond(IsetRet,");
                                }
                                else {
                                    scanBuffer.append("\t\t\taddLikeCond(IsetRet,");
                                }
                                scanBuffer.append(PFVariNr);
                                scanBuffer.append(",");
                                scanBuffer.append(metaData.readDSVariMatrix(hashRow.intValue(),9));
                                scanBuffer.append(");\n");

                                // indSize sums the column 4 lengths of the fields under the
                                // current GULT value, while blankIndSize and nrOfBlankScanfields
                                // keep growing across the whole method.
                                indSize += Integer.parseInt(metaData.readDSVariMatrix(hashRow.intValue(),4));
                                nrOfScanfields++;
                            }
                            else
                            {
                                if (foundGULT) {
                                    blankIndicator.append(
                                        "\t\t\taddLikeCond(IsetRet,");
                                } else {
                                    blankIndicator.append(
                                        "\t\taddLikeCond(IsetRet,");
                                }

                                blankIndicator.append(PFVariNr);
                                blankIndicator.append(",");
                                blankIndicator.append(metaData.readDSVariMatrix(hashRow.intValue(),9));
                                blankIndicator.append(");\n");

                                blankIndSize += Integer.parseInt(metaData.readDSVariMatrix(hashRow.intValue(),4));
                                nrOfBlankScanfields++;
                            }

                        }//End loop DQFLDS


                        if (foundGULT) {
                            if (!DQFLINKey.equals("")) {
                                scanBuffer.append("\t\t\t}\n");
                            } else
                                blankIndicator.append("\t\t}\n");

                        }


                        if (peakNrOfScanfields < (nrOfScanfields +  nrOfBlankScanfields))
                            peakNrOfScanfields = (nrOfScanfields +  nrOfBlankScanfields);

                        // indPeakSize keeps the largest total of lengths plus 7 per field. Two
                        // fields of lengths 10 and 6 under one value give 16 + 14 = 30, and that
                        // peak sizes IsetRet.
                        if (indPeakSize < (indSize + blankIndSize + 7 * peakNrOfScanfields))
                            indPeakSize = indSize + blankIndSize + 7 * peakNrOfScanfields;

                    } //End loop DQGULT

                    if (indPeakSize < (indSize + blankIndSize + 7 * peakNrOfScanfields))
                        indPeakSize = indSize + blankIndSize + 7 * peakNrOfScanfields;

                    if (blankIndicator.length() > 0)
                    {
                        scanBuffer.append(blankIndicator.toString());
                        blankIndicator.setLength(0);
                    }

                    if (!DQFLINKey.equals("")) {
                        scanBuffer.append("\t\t}\n");
                    }
                }//End loop (DQFLIN)

                // Each panel block returns IsetRet, and a final else returns null when no panel
                // matches.
                scanBuffer.append("\t\treturn IsetRet;\n");
                scanBuffer.append("\t}\n");
            }
            scanBuffer.append("\telse\n\t{\n");
            scanBuffer.append("\t\treturn null;\n");
            scanBuffer.append("\t}\n");
        }

        // IsetRet is sized once at indPeakSize, and on every getWHERE call it is cleared and its
        // append position reset to 0, so conditions do not pile up across calls. With no
        // qualifying fields the size is 0 and the method only returns null.
        getScanBuffer.append("public MvxString IsetRet = new MvxString(");
        getScanBuffer.append(indPeakSize);
        getScanBuffer.append(");\n");
        getScanBuffer.append("public MvxString getWHERE(String MDBName, String LogicFileID)\n");
        getScanBuffer.append("{\n\tIsetRet.clear();\n");
        getScanBuffer.append("\tIsetRet.setAppendPos(0);\n");
        if (scanBuffer.length() > 0) {
            getScanBuffer.append(scanBuffer.toString());
        } else
            getScanBuffer.append("\treturn null;\n");
        getScanBuffer.append("}\n");
        return getScanBuffer.toString();
    }

    private String getDirAccessScanPFAssignment(){
        int dSVariRow;
        // Generates addSETxxWHERE(this) on the _dir member of each PF file that a scan field
        // (non-empty column 9) refers to. This file set is a subset of the one bound earlier in
        // initMDB.
        Hashtable directScanAccess = new Hashtable();
        for (dSVariRow=0; metaData.readDSVariMatrix(dSVariRow,1)!=null; dSVariRow++)
        {
            if ( metaData.readDSVariMatrix(dSVariRow,9)!=null && !metaData.readDSVariMatrix(dSVariRow,9).equals("")
                && metaData.readDSVariMatrix(dSVariRow,16)!=null
                && metaData.readDSVariMatrix(dSVariRow,16).equals("PF"))
            directScanAccess.put(metaData.readDSVariMatrix(dSVariRow,15),
                metaData.readDSVariMatrix(dSVariRow,15));
        }

        Enumeration e = directScanAccess.elements();
        StringBuffer scanFieldDec = new StringBuffer();
        if (!directScanAccess.isEmpty())
        {
            while (e.hasMoreElements())
            {
                String pFile = (String) e.nextElement();
                scanFieldDec.append("\t\t"+pFile);
                scanFieldDec.append("_dir.addSETxxWHERE(this);\n");
            }
            return scanFieldDec.toString();
        }
        return "";
    }


    private String[][] getVars()
    {
        // Returns a 7 x 2000 table of null-terminated name lists: row 0 int, 1 long, 2 double, 3
        // char, 4 MvxString with the matching lengths in row 6, and 5 boolean. Hashtables keyed by
        // field name remove duplicate names, and each list holds at most 1999 names, so a null
        // always ends it.
        String[][] vars = new String[7][2000];
        Hashtable hi = new Hashtable();
        Hashtable hl = new Hashtable();
        Hashtable hd = new Hashtable();
        Hashtable hc = new Hashtable();
        Hashtable hs = new Hashtable();
        Hashtable hb = new Hashtable();
        int dSPDataRow = 0;
        int dSVariRow = 0;

        boolean foundInDSVari = false;
        boolean noDirectRef = false;
        boolean array = false;
        boolean LDAField = false;
        while (metaData.readDSPDataMatrix(dSPDataRow,0)!=null)
        {
            foundInDSVari = false;
            noDirectRef = false;
            array = false;
            LDAField = false;
            // Rows whose name is in superVariables are not declared here unless their type code is
            // null.
            if( !superVariables.containsKey(metaData.readDSPDataMatrix(dSPDataRow,1)) ||
                metaData.readDSPDataMatrix(dSPDataRow,13)==null)
            {
                // For a PF field, noDirectRef below becomes true only when some DSVari row names
                // the field in column 2.
                if(metaData.readDSPDataMatrix(dSPDataRow,15)!=null && metaData.readDSPDataMatrix(dSPDataRow,15).equals("PF"))
                {
                    foundInDSVari = false;
                    for (dSVariRow=0; metaData.readDSVariMatrix(dSVariRow,1)!=null && !foundInDSVari; dSVariRow++)
                    {
                        if (metaData.readDSPDataMatrix(dSPDataRow,1).equals(metaData.readDSVariMatrix(dSVariRow,2)))
                            {foundInDSVari = true;}
                    }
                }
                //noDirectRef should be true, if field is ment to be fixed in this program
                if(metaData.readDSPDataMatrix(dSPDataRow,15)==null ||
                    metaData.readDSPDataMatrix(dSPDataRow,15).equals("PF") && foundInDSVari ||
                    metaData.readDSPDataMatrix(dSPDataRow,15).equals("DS") ||
                    metaData.readDSPDataMatrix(dSPDataRow,15).equals("UNKNOWN"))
                    noDirectRef = true;

                //array should be true, if field is ment to be part of an array
                if(metaData.readDSPDataMatrix(dSPDataRow,11)!=null && !metaData.readDSPDataMatrix(dSPDataRow,11).equals(""))
                    array = true;


                if(LDAVariables.containsKey(metaData.readDSPDataMatrix(dSPDataRow,1)))
                   LDAField = true;



                // Outside test mode, only fields that are not array elements, not LDA fields and
                // have no PF direct reference become members; in test mode every field does. A B
                // field becomes a boolean in test mode but an MvxString of its column 3 length
                // otherwise.
                switch (metaData.readDSPDataMatrix(dSPDataRow,13).charAt(0))
                    {

                    case 'B':
                        if(Const.testMode)
                            hb.put(metaData.readDSPDataMatrix(dSPDataRow,1),metaData.readDSPDataMatrix(dSPDataRow,1));
                        else if(!Const.testMode && noDirectRef && !array && !LDAField)
                            hs.put(metaData.readDSPDataMatrix(dSPDataRow,1),metaData.readDSPDataMatrix(dSPDataRow,3));
                        break;
                    case 'I':
                        if(Const.testMode)
                            hi.put(metaData.readDSPDataMatrix(dSPDataRow,1),metaData.readDSPDataMatrix(dSPDataRow,1));
                        else if(!Const.testMode && noDirectRef && !array && !LDAField)
                            hi.put(metaData.readDSPDataMatrix(dSPDataRow,1),metaData.readDSPDataMatrix(dSPDataRow,1));
                        break;
                    case 'L':
                        if(Const.testMode)
                            hl.put(metaData.readDSPDataMatrix(dSPDataRow,1),metaData.readDSPDataMatrix(dSPDataRow,1));
                        else if(!Const.testMode && noDirectRef && !array && !LDAField)
                            hl.put(metaData.readDSPDataMatrix(dSPDataRow,1),metaData.readDSPDataMatrix(dSPDataRow,1));
                        break;
                    case 'N':
                            break;
                    case 'D':
                        if(Const.testMode)
                            hd.put(metaData.readDSPDataMatrix(dSPDataRow,1),metaData.readDSPDataMatrix(dSPDataRow,1));
                        else if(!Const.testMode && noDirectRef && !array && !LDAField)
                            hd.put(metaData.readDSPDataMatrix(dSPDataRow,1),metaData.readDSPDataMatrix(dSPDataRow,1));
                        break;
                    case 'C':
                        if(Const.testMode)
                            hc.put(metaData.readDSPDataMatrix(dSPDataRow,1),metaData.readDSPDataMatrix(dSPDataRow,1));
                        else if(!Const.testMode && noDirectRef && !array && !LDAField)
                            hc.put(metaData.readDSPDataMatrix(dSPDataRow,1),metaData.readDSPDataMatrix(dSPDataRow,1));
                        break;
                    case 'S':
                        if(Const.testMode)
                            hs.put(metaData.readDSPDataMatrix(dSPDataRow,1),metaData.readDSPDataMatrix(dSPDataRow,3));
                        else if(!Const.testMode && noDirectRef && !array && !LDAField)
                            hs.put(metaData.readDSPDataMatrix(dSPDataRow,1),metaData.readDSPDataMatrix(dSPDataRow,3));
                        break;
                    default:
                    }
            }
            dSPDataRow++;

        }

        // Test mode always declares PXFKEY as a char, because the test-mode load and unload code
        // reads and writes that plain member.
        if(Const.testMode)
            hc.put("PXFKEY","PXFKEY");
        int col=0;
        col=0;
        if (!hi.isEmpty()) {
            Enumeration e = hi.elements();
            // At most 1999 names are taken per list, and reaching 1999 logs an error. Slot 1999
            // stays null as the terminator that the declaration and clear writers rely on.
            while (e.hasMoreElements() && col<1999) {
                vars[0][col++] = (String) e.nextElement();
            }
            if (col==1999)
                logg.Eprintln(programs.getCurrPpmName(),
                              "DSPGen",
                              "getVars",
                              "Vars matrix exceeded 2000 rows"
                              );
        }

        col=0;
        if (!hl.isEmpty()) {
            Enumeration e = hl.elements();
            while (e.hasMoreElements() && col<1999) {
                vars[1][col++] = (String) e.nextElement();
            }
            if (col==1999)
                logg.Eprintln(programs.getCurrPpmName(),
                                  "DSPGen",
                                  "getVars",
                                  "Vars matrix exceeded 2000 rows"
                              );
        }

        col=0;
        if (!hd.isEmpty()) {
            Enumeration e = hd.elements();
            while (e.hasMoreElements() && col<1999) {
                vars[2][col++] = (String) e.nextElement();
            }
            if (col==1999)
                logg.Eprintln(programs.getCurrPpmName(),
                              "DSPGen",
                              "getVars",
                              "Vars matrix exceeded 2000 rows"
                              );
        }

        col=0;
        if (!hc.isEmpty()) {
            Enumeration e = hc.elements();
            while (e.hasMoreElements() && col<1999) {
                vars[3][col++] = (String) e.nextElement();
            }
            if (col==1999)
                logg.Eprintln(programs.getCurrPpmName(),
                              "DSPGen",
                              "getVars",
                              "Vars matrix exceeded 2000 rows"
                              );
        }

        col=0 ;
        if (!hs.isEmpty()) {
            // For MvxStrings, the keys give the names and the values give their lengths, stored at
            // the same index in rows 4 and 6.
            Enumeration e = hs.keys();
            String key = null;
            while (e.hasMoreElements() && col<1999) {
                key = (String) e.nextElement();
                vars[4][col] = key;
                vars[6][col] = (String)hs.get(key);

                col++;
            }
            if (col==1999)
                logg.Eprintln(programs.getCurrPpmName(),
                              "DSPGen",
                              "getVars",
                              "Vars matrix exceeded 2000 rows"
                              );
        }

        col=0 ;
        if (!hb.isEmpty()) {
            Enumeration e = hb.elements();
            while (e.hasMoreElements() && col<1999) {
                vars[5][col++] = (String) e.nextElement();
            }
            if (col==1999)
                logg.Eprintln(programs.getCurrPpmName(),
                              "DSPGen",
                              "getVars",
                              "Vars matrix exceeded 2000 rows"
                              );
        }
        return vars;
    }



    private void init()
    {
        // Fills the two lookup tables used by the generators; it must run before any of them,
        // because they call containsKey on both. superVariables lists names that getVars and the
        // array code do not declare. LDAVariables lists fields that are reached through WW.LDAZD.
        superVariables = new Hashtable();
        superVariables.put("X0RCID","X0RCID");
        superVariables.put("X0CMDX","X0CMDX");
        superVariables.put("X0DATA","X0DATA");
        superVariables.put("X0DATA","X0DATA");
        superVariables.put("MSG","MSG");
        superVariables.put("X0INDI","X0INDI");
        superVariables.put("X0FMT1","X0FMT1");
        superVariables.put("X0FMT2","X0FMT2");
        superVariables.put("X0FMT3","X0FMT3");
        superVariables.put("X0FMT4","X0FMT4");
        superVariables.put("X0FMT5","X0FMT5");
        superVariables.put("WWPSEQ","WWPSEQ");
        superVariables.put("WWDSEQ","WWDSEQ");
        superVariables.put("WSOPT2","WSOPT2");
        superVariables.put("WWQTTP","WWQTTP");
        superVariables.put("WWCLIN","WWCLIN");
        superVariables.put("WWCPOS","WWCPOS");
        superVariables.put("XBRRNA","XBRRNA");
        superVariables.put("X0CLIN","X0CLIN");
        superVariables.put("X0CPOS","X0CPOS");
        superVariables.put("X0CDSP","X0CDSP");
        superVariables.put("WW.PXFKEY","WW.PXFKEY");
        superVariables.put("PXIN93","PXIN93");


        LDAVariables=new Hashtable();
        LDAVariables.put("ZDGUIR","ZDGUIR");
        LDAVariables.put("ZDROW2","ZDROW2");
        LDAVariables.put("ZDROW3","ZDROW3");
        LDAVariables.put("ZDAI51","ZDAI51");
        LDAVariables.put("ZDAI52","ZDAI52");
        LDAVariables.put("ZDAI53","ZDAI53");
        LDAVariables.put("ZDAI54","ZDAI54");
        LDAVariables.put("ZDAI55","ZDAI55");
        LDAVariables.put("ZDAI56","ZDAI56");
        LDAVariables.put("ZDAI57","ZDAI57");
        LDAVariables.put("ZDAI81","ZDAI81");
        LDAVariables.put("ZDAI82","ZDAI82");
        LDAVariables.put("ZDAI83","ZDAI83");
        LDAVariables.put("ZDAI84","ZDAI84");
        LDAVariables.put("ZDAI85","ZDAI85");
        LDAVariables.put("ZDAI86","ZDAI86");
        LDAVariables.put("ZDAI87","ZDAI87");
        LDAVariables.put("ZDLOCD","ZDLOCD");
        LDAVariables.put("ZDTF21","ZDTF21");
        LDAVariables.put("ZDTF22","ZDTF22");
        LDAVariables.put("ZDTSEP","ZDTSEP");
    }

    public static void main(String[] args)
    {
        long tid1=0,tid2=0,total1=0,total2=0;

        int programCounter=0;

        // Arguments are parsed first, because the output directory, data source and credentials
        // are all read from UserInput.
        UserInput.handleArgs(args);

        DSPGen thisClass = new DSPGen();
        DSPLogg logg = new DSPLogg();
        Logg eventLogg = new Logg("Version: 1.21");
        thisClass.eventLogg = eventLogg;
        thisClass.logg = logg;
        thisClass.init();
        // A data source containing the platform file separator is treated as a path and read
        // through the XML classes. Anything else is taken as an ODBC data source name and needs a
        // database connection first.
        if(UserInput.getDataSource().indexOf(System.getProperty("file.separator"))!=-1)
        {
            thisClass.programs = new XMLPrograms(logg, eventLogg);
            thisClass.metaData = new XMLMetaData(logg, eventLogg);
        }
        else
        {
            thisClass.connectToDatabase();
            thisClass.programs = new DBPrograms(logg, eventLogg, thisClass.conn);
            thisClass.metaData = new DBMetaData(logg,thisClass.conn, eventLogg);
        }

        Programs programs = thisClass.programs;

        total1=System.currentTimeMillis();
        // Each program gets a fresh event log and error count before its metadata is loaded; when
        // loadMeta returns false, no class is written for it.
        while (programs.next())
        {
            // An exception while generating one program is logged, and the loop moves on to the
            // next program.
            try{
                eventLogg.newLogg();
                tid1 = 0;
                tid2 = 0;
                programCounter++;
                tid1=System.currentTimeMillis();
                System.out.println("===============================================");
                System.out.println("Version: 1.21");
                System.out.println("Program: " + programs.getCurrPpmName());
                if(Const.timeP)
                    System.out.println("================================================");
                boolean thiserror = false;
                thisClass.logg.newProgram();
                if(thisClass.metaData.loadMeta(programs))
                {
                    thisClass.buildClass();
                    tid2 = System.currentTimeMillis();
                    System.out.println("Time:\t "+(tid2-tid1)+" ms");
                }

            } catch(Exception e){
                logg.Eprintln(programs.getCurrPpmName(),
                              "DSPGen",
                              "buildClass",
                              e
                              );

                eventLogg.exception( e );
            }

                // A program counts as failed when any error was logged for it, even without an
                // exception, and a failure forces the metadata dump.
                boolean error = thisClass.logg.getNrOfProgramErrors()!=0;
                if(error)
                    System.out.println("DSPGen faild for program "+programs.getCurrPpmName() +":\nSee error log DSPGen_E.log and metadata dump file "+programs.getCurrPpmName()+".dump");
                thisClass.printMetaDataMatrix(error);

            System.out.println("===============================================");
        }

        thisClass.logg.closeAllFiles();
        total2=System.currentTimeMillis();

        // Closing the connection
        try{thisClass.conn.close();}catch(Exception e){}
        // The exit status is 1 when any program logged an error, so a calling script can detect
        // partial failure.
        if(thisClass.logg.getNrOfTotalErrors()!=0 )
          System.exit(1);
    }


    public void printMetaDataMatrix(boolean error)
    {
        // The metadata matrix is built only when some output needs it: printing to screen under
        // Const.matrixP, or a dump file under Const.dumpMeta or after a failed program. The dump
        // goes to the program's .dump file in the output directory.
        if( Const.matrixP || Const.dumpMeta || error)
        {
            metaData.makeMetaMatrix();
        }
        if(Const.matrixP)
            eventLogg.printToSceen();
        if( Const.dumpMeta || error)
            eventLogg.printToFile(UserInput.getOutDir()+File.separator+programs.getCurrPpmName()+".dump");
    }

    private String subfileLocalVarDecl()
    {
        // Declares DSVari subfile variables from column 2 that are not DSP data fields and have
        // not been seen before. They are grouped into one char statement, one MvxString statement
        // with lengths from column 4, and one MvxString statement of fixed length 18 for untyped N
        // rows. It returns an empty string when DSVari has no rows.
        StringBuffer localDec = new StringBuffer();
        localDec.append("\n//All local variables in the datastructures\n");
        String[] dup_koll = new String[2000];
        boolean exsists = false;

        int dSVariRow = 0;
        int dupCheckRow = 0;
        int dSPDataRow = 0;
        StringBuffer chars = new StringBuffer();
        StringBuffer strings = new StringBuffer();
        StringBuffer noTypes = new StringBuffer();


        if(metaData.readDSVariMatrix(dSVariRow,0)!=null)
        {
            while(metaData.readDSVariMatrix(dSVariRow,0)!=null)
            {
                exsists=false;
                // When the name is new, this loop stops at the first empty slot, leaving
                // dupCheckRow as the index where the name is stored below; at most 2000 names fit.
                for(dupCheckRow=0; dup_koll[dupCheckRow]!=null && !exsists; dupCheckRow++)
                {
                    if(dup_koll[dupCheckRow].equals(metaData.readDSVariMatrix(dSVariRow,2)))
                    {
                        exsists = true;
                    }
                }
                dSPDataRow=0;
                while( metaData.readDSPDataMatrix(dSPDataRow,0) != null
                       && !exsists)
                {
                    if( metaData.readDSPDataMatrix(dSPDataRow,1).equals(metaData.readDSVariMatrix(dSVariRow,2)))
                    {
                        exsists = true;
                    }
                    dSPDataRow++;
                }
                if(!exsists)
                {
                    dup_koll[dupCheckRow] = metaData.readDSVariMatrix(dSVariRow,2);




                    // Column 12 chooses the declaration; names with any other type code are
                    // recorded as seen but declared nowhere.
                    switch(metaData.readDSVariMatrix(dSVariRow,12).charAt(0))
                    {
                    case 'C':
                        chars.append(metaData.readDSVariMatrix(dSVariRow,2));
                        chars.append(',');
                        break;
                    case 'S':
                        strings.append(metaData.readDSVariMatrix(dSVariRow,2));
                        strings.append("= new MvxString( ");
                        strings.append(metaData.readDSVariMatrix(dSVariRow,4));
                        strings.append("),");
                        break;
                    case 'N':
                        noTypes.append("/*");
                        noTypes.append(metaData.readDSVariMatrix(dSVariRow,2));
                        noTypes.append("*/");
                        noTypes.append(metaData.readDSVariMatrix(dSVariRow,2));
                        noTypes.append("= new MvxString( ");
                        noTypes.append(18);
                        noTypes.append("),");
                        break;
                    }//endswitch

                }
                dSVariRow++;
            }
            if (chars.length()>0)
            {
                // Each group becomes a statement by inserting the type in front and replacing the
                // last comma with a semicolon.
                chars.insert(0, "public char ");
                chars.setLength(chars.length()-1);
                chars.append(";\n\n");
            }
            if (strings.length()>0)
            {
                strings.insert(0, "public MvxString ");
                strings.setLength(strings.length()-1);
                strings.append(";\n\n");
            }

            if (noTypes.length()>0)
            {
                noTypes.insert(0, "//I could not verify these variables datatype\n//Arbitary declared as MvxString\npublic MvxString ");
                noTypes.setLength(noTypes.length()-1);
                noTypes.append(";\n\n");
            }


            localDec.append(chars);
            localDec.append(strings);
            localDec.append(noTypes);

            return localDec.toString();
        }
        return "";
    }


    private String subfileMoveDSPostGULT(String currentIndicator)
    {
        // Generates the post part for one indicator. For every DSVari row with that indicator, the
        // piece named in column 2 is written into the MvxString named in column 1, at the position
        // given in column 5, grouped by GULT value. Each target is cleared first and then filled
        // piece by piece, with setCharAt for C pieces and setStringAt otherwise.
        Hashtable DQGULT = new Hashtable();
        Hashtable DQFLDQ = null;
        Hashtable DQFLDI = null;
        StringBuffer post = new StringBuffer();

        for(int dSVariRow=0;
            metaData.readDSVariMatrix(dSVariRow,1)!=null;
            dSVariRow++)
        {
            if( metaData.readDSVariMatrix(dSVariRow,6).equals(currentIndicator)){
                if(!DQGULT.containsKey(metaData.readDSVariMatrix(dSVariRow,7)))
                    DQGULT.put(metaData.readDSVariMatrix(dSVariRow,7),new Hashtable());
                DQFLDQ = (Hashtable)DQGULT.get(metaData.readDSVariMatrix(dSVariRow,7));
                if(!DQFLDQ.containsKey(metaData.readDSVariMatrix(dSVariRow,1)))
                    DQFLDQ.put(metaData.readDSVariMatrix(dSVariRow,1),new Hashtable());
                DQFLDI = (Hashtable)DQFLDQ.get(metaData.readDSVariMatrix(dSVariRow,1));
                DQFLDI.put(metaData.readDSVariMatrix(dSVariRow,2),new Integer(dSVariRow));
            }
        }

        Enumeration EnumDQGULT = null;
        Enumeration EnumDQFLDQ = null;
        Enumeration EnumDQFLDI = null;

        String DQGULTKey = null;
        String DQFLDQKey = null;
        Integer hashRow = null;

        String GULT = null;
        boolean foundGULT = false;

        // GULT comes from metaData.getGULT() here rather than from scanning the DSP data as
        // getScan does; when it is null, every group is emitted without a value test.
        GULT = metaData.getGULT();
        if (GULT!=null)
            foundGULT=true;


        if (!DQGULT.isEmpty())
        {
            EnumDQGULT = DQGULT.keys();
            boolean firstGULT = true;
            while (EnumDQGULT.hasMoreElements())
            {
                DQGULTKey = (String) EnumDQGULT.nextElement();
                if (foundGULT && firstGULT)
                {
                    if (!currentIndicator.equals(""))
                        post.append("\t");
                    post.append("\tif (" +  GULT + "==" +  DQGULTKey + "){\n");
                    firstGULT=false;
                }
                else if (foundGULT && !firstGULT)
                {
                    if (!currentIndicator.equals(""))
                        post.append("\t");
                    post.append("\telse if (" +  GULT + "==" +  DQGULTKey + "){\n");
                }

                DQFLDQ = (Hashtable)DQGULT.get(DQGULTKey);

                EnumDQFLDQ = DQFLDQ.keys();
                while (EnumDQFLDQ.hasMoreElements())
                {
                    DQFLDQKey = (String)EnumDQFLDQ.nextElement();
                    DQFLDI = (Hashtable)DQFLDQ.get(DQFLDQKey);

                    boolean validDQFLDQ = true;
                    // A target whose single piece has the same name as the target gets no
                    // statements.
                    if (DQFLDI.size()==1)
                    {
                        EnumDQFLDI = DQFLDI.elements();
                        hashRow=(Integer)EnumDQFLDI.nextElement();
                        if (metaData.readDSVariMatrix(hashRow,2).equals(DQFLDQKey))
                        validDQFLDQ=false;
                    }

                    if (validDQFLDQ)
                    {
                        // The extra tabs depend on whether the code sits inside an indicator if, a
                        // GULT if or both; they affect layout only.
                        if (foundGULT && !currentIndicator.equals(""))
                            post.append("\t\t");
                        else if (foundGULT || !currentIndicator.equals(""))
                            post.append("\t");
                        post.append("\t"+ DQFLDQKey +".clear();\n");

                        EnumDQFLDI = DQFLDI.elements();
                        while (EnumDQFLDI.hasMoreElements())
                        {
                            hashRow=(Integer)EnumDQFLDI.nextElement();
                            int insertPos=0;
                            insertPos = new Integer(metaData.readDSVariMatrix(hashRow.intValue(),5)).intValue();

                            if (foundGULT && !currentIndicator.equals(""))
                                post.append("\t\t");
                            else if (foundGULT || !currentIndicator.equals(""))
                                post.append("\t");

                            if(metaData.readDSVariMatrix(hashRow.intValue(),12).charAt(0)=='C'){
                                post.append("\t"+ DQFLDQKey +".setCharAt("+insertPos+",");
                                post.append(metaData.readDSVariMatrix(hashRow.intValue(),2)+");\n");
                            }else{
                                post.append("\t"+ DQFLDQKey +".setStringAt("+insertPos+",");
                                post.append(metaData.readDSVariMatrix(hashRow.intValue(),2)+");\n");
                            }
                        }
                    }
                }
                if (foundGULT && !currentIndicator.equals(""))
                    post.append("\t\t}\n");
                else if (foundGULT)
                    post.append("\t}\n");
            }
        }
        return post.toString();
    }

    private String subfileMoveDSPre(String currentIndicator)
    {
        // Generates the pre part for one indicator. It considers each DSVari row with that
        // indicator whose value comes from a PF file or an LDA field, and whose target in column 2
        // and source in column 11 both differ from column 1. For each such row it emits an
        // assignment copying the source into the target, which is the DSP field or array element
        // of that name when one exists and otherwise the plain name.
        StringBuffer proc_pre = new StringBuffer();
        int row=0;
        for(int dSVariRow=0;
            metaData.readDSVariMatrix(dSVariRow,1)!=null;
            dSVariRow++)
        {
            if( (    metaData.readDSVariMatrix(dSVariRow,15)!=null && !metaData.readDSVariMatrix(dSVariRow,15).equals("")
                &&   metaData.readDSVariMatrix(dSVariRow,16)!=null && metaData.readDSVariMatrix(dSVariRow,16).equals("PF")
                ) || (LDAVariables.containsKey(metaData.readDSVariMatrix(dSVariRow,11))))
                if(  metaData.readDSVariMatrix(dSVariRow,6).equals(currentIndicator)
                     && !(metaData.readDSVariMatrix(dSVariRow,1).equals(metaData.readDSVariMatrix(dSVariRow,2)))
                     && !(metaData.readDSVariMatrix(dSVariRow,1).equals(metaData.readDSVariMatrix(dSVariRow,11)))
                )
                    {

                        if (!currentIndicator.equals(""))
                        {
                            proc_pre.append("\t");
                        }
                        proc_pre.append("\t");
                        /*
                        * Logic that search for the variable in the data declaration area
                        */
                        row=0;
                        boolean decleardInSubArea = true;
                        // decleardInSubArea stays true when no DSP row has the target's name; when
                        // it is false, row is the matching DSP row used below.
                        while( metaData.readDSPDataMatrix(row,0) != null &&
                                 decleardInSubArea )
                                if( metaData.readDSPDataMatrix(row,1).equals(metaData.readDSVariMatrix(dSVariRow,2)))
                                    decleardInSubArea=false;
                                else
                                    row++;


                        if (!decleardInSubArea){
                        if(metaData.readDSPDataMatrix(row,11)!=null && !metaData.readDSPDataMatrix(row,11).equals("")){
                            proc_pre.append(metaData.readDSPDataMatrix(row,11));
                            proc_pre.append("["+Integer.parseInt(metaData.readDSPDataMatrix(row,12))+"]");
                        } else
                            proc_pre.append(metaData.readDSVariMatrix(dSVariRow,2));
                        }else
                            proc_pre.append(metaData.readDSVariMatrix(dSVariRow,2));

                        String directAccess=null;

                        // The outer condition guarantees that directAccess is set. A PF row gets a
                        // _dir getter built as in the load generator, using columns 23, 24 and 21;
                        // otherwise the source is an LDA field.
                        if(metaData.readDSVariMatrix(dSVariRow,16)!=null && metaData.readDSVariMatrix(dSVariRow,16).equals("PF")){
                            directAccess= metaData.readDSVariMatrix(dSVariRow,15)+"_dir.";
                            if(metaData.readDSVariMatrix(dSVariRow,23)!=null)
                            {
                                directAccess= directAccess+"get";
                                directAccess= directAccess+metaData.readDSVariMatrix(dSVariRow,23);
                                directAccess= directAccess+"()";
                                directAccess= directAccess+"["+Integer.parseInt(metaData.readDSVariMatrix(dSVariRow,24))+"]";
                            }
                            else{
                                directAccess= directAccess+"get";
                                if(metaData.readDSVariMatrix(dSVariRow,11).substring(0,2).equals(metaData.readDSVariMatrix(dSVariRow,21)))
                                {
                                    String noPrefix = metaData.readDSVariMatrix(dSVariRow,11).substring(2,metaData.readDSVariMatrix(dSVariRow,11).length());
                                    directAccess= directAccess+noPrefix;
                                }
                                else
                                    directAccess= directAccess+metaData.readDSVariMatrix(dSVariRow,11);
                                directAccess= directAccess+"()";
                            }
                        }
                        else if(LDAVariables.containsKey(metaData.readDSVariMatrix(dSVariRow,11)))
                        {
                                directAccess= "WW.LDAZD.";
                                directAccess= directAccess + metaData.readDSVariMatrix(dSVariRow,11).substring(2,metaData.readDSVariMatrix(dSVariRow,11).length());
                        }

                        // LDA sources are always assigned directly, whatever the types.
                        if(LDAVariables.containsKey(metaData.readDSVariMatrix(dSVariRow,11)))
                        {
                            proc_pre.append( "=");
                            proc_pre.append( directAccess);
                            proc_pre.append(";");
                        }




                        else if(decleardInSubArea){

                           // For a target not in the DSP data, column 12 gives its type and column
                           // 22 the source type. MvxString targets use moveLeft, passing the
                           // length from column 19 and, for D sources, also the decimals from
                           // column 20.
                           switch(metaData.readDSVariMatrix(dSVariRow,12).charAt(0))
                           {
                                case 'S':
                                    switch(metaData.readDSVariMatrix(dSVariRow,22).charAt(0))
                                    {
                                    case 'S':
                                        proc_pre.append(".moveLeft(");
                                        proc_pre.append(directAccess);
                                        proc_pre.append(");");
                                    break;
                                        case 'I':
                                            proc_pre.append(".moveLeft(");
                                            proc_pre.append(directAccess);
                                            proc_pre.append(",");
                                            proc_pre.append(metaData.readDSVariMatrix(dSVariRow,19));
                                            proc_pre.append(");");
                                        break;
                                        case 'C':
                                            proc_pre.append(".moveLeft(");
                                            proc_pre.append(directAccess);
                                            proc_pre.append(");");
                                        break;
                                        case 'D':
                                            proc_pre.append(".moveLeft(");
                                            proc_pre.append(directAccess);
                                            proc_pre.append(",");
                                            proc_pre.append(metaData.readDSVariMatrix(dSVariRow,19));
                                            proc_pre.append(",");
                                            proc_pre.append(metaData.readDSVariMatrix(dSVariRow,20));
                                            proc_pre.append(");");
                                        break;
                                        case 'L':
                                            proc_pre.append(".moveLeft(");
                                            proc_pre.append(directAccess);
                                            proc_pre.append(",");
                                            proc_pre.append(metaData.readDSVariMatrix(dSVariRow,19));
                                            proc_pre.append(");");
                                        break;
                                    }
                                break;
                                case 'C':
                                    switch(metaData.readDSVariMatrix(dSVariRow,22).charAt(0))
                                    {
                                        case 'D':
                                            proc_pre.append("=' ';//impossible conversion, ERROR!!!!!");
                                        break;
                                        case 'S':
                                            proc_pre.append("=");
                                            proc_pre.append(directAccess);
                                            proc_pre.append(".charAt(0);");
                                        break;
                                        case 'I':
                                            proc_pre.append("=MvxLang.toChar(");
                                            proc_pre.append(directAccess);
                                            proc_pre.append(");");
                                        break;
                                        case 'B':
                                            proc_pre.append("=' ';//impossible conversion, ERROR!!!!!");
                                        break;
                                        case 'L':
                                            proc_pre.append("=' ';//impossible conversion, ERROR!!!!!");
                                        break;
                                        case 'C':
                                            proc_pre.append("=");
                                            proc_pre.append(directAccess);
                                            proc_pre.append(";");
                                        break;
                                    }
                                break;
                            }
                        }else{
                            // For a target in the DSP data, its own type code from column 13
                            // decides the conversion. For example, int targets cast D sources with
                            // (int) and wrap C sources in MvxLang.toChar.
                            switch(metaData.readDSPDataMatrix(row,13).charAt(0))
                            {
                                case 'S':
                                    switch(metaData.readDSVariMatrix(dSVariRow,22).charAt(0))
                                    {
                                    case 'C':
                                        proc_pre.append(".moveLeft(");
                                        proc_pre.append(directAccess);
                                        proc_pre.append(");");
                                    break;
                                        case 'I':
                                            proc_pre.append(".moveLeft(");
                                            proc_pre.append(directAccess);
                                            proc_pre.append(",");
                                            proc_pre.append(metaData.readDSVariMatrix(dSVariRow,19));
                                            proc_pre.append(");");
                                        break;
                                        case 'S':
                                            proc_pre.append(".moveLeft(");
                                            proc_pre.append(directAccess);
                                            proc_pre.append(");");
                                        break;
                                        case 'D':
                                            proc_pre.append(".moveLeft(");
                                            proc_pre.append(directAccess);
                                            proc_pre.append(",");
                                            proc_pre.append(metaData.readDSVariMatrix(dSVariRow,19));
                                            proc_pre.append(",");
                                            proc_pre.append(metaData.readDSVariMatrix(dSVariRow,20));
                                            proc_pre.append(");");
                                        break;
                                        case 'L':
                                            proc_pre.append(".moveLeft(");
                                            proc_pre.append(directAccess);
                                            proc_pre.append(",");
                                            proc_pre.append(metaData.readDSVariMatrix(dSVariRow,19));
                                            proc_pre.append(");");
                                        break;
                                    }
                                break;
                                case 'C':
                                    switch(metaData.readDSVariMatrix(dSVariRow,22).charAt(0))
                                    {
                                        case 'C':
                                            proc_pre.append("=");
                                            proc_pre.append(directAccess);
                                            proc_pre.append(";");
                                        break;
                                    }
                                break;
                                case 'I':
                                    switch(metaData.readDSVariMatrix(dSVariRow,22).charAt(0))
                                    {
                                        case 'C':
                                            proc_pre.append("=MvxLang.toChar(");
                                            proc_pre.append(directAccess);
                                            proc_pre.append(");");
                                        break;
                                        case 'D':
                                            proc_pre.append("=(int)");
                                            proc_pre.append(directAccess);
                                            proc_pre.append(";");
                                        break;
                                        case 'B':
                                            proc_pre.append("=0;//impossible conversion, ERROR!!!!!");
                                        break;
                                        case 'I':
                                            proc_pre.append("=");
                                            proc_pre.append(directAccess);
                                            proc_pre.append(";");
                                        break;
                                        case 'S':
                                            proc_pre.append("=0;//impossible conversion, ERROR!!!!!");
                                        break;
                                        case 'L':
                                            proc_pre.append("=0;//impossible conversion, ERROR!!!!!");
                                        break;
                                    }
                                break;
                                case 'L':
                                    proc_pre.append("=");
                                    proc_pre.append(directAccess);
                                    proc_pre.append(";");
                                break;
                                case 'D':
                                    proc_pre.append("=");
                                    proc_pre.append(directAccess);
                                    proc_pre.append(";");
                                    break;
                            }
                        }

                    proc_pre.append("\n");
                    }
        }
         return proc_pre.toString();
    }

    private String subfileMoveDSPrePost()
    {
        // Builds moveDSintoSFLpre and moveDSintoSFLpost, preceded by the local variable
        // declarations. Each distinct trimmed indicator in the DSVari rows is handled once, in
        // first-seen order. Its pre and post code is wrapped in an if on the converted indicator
        // and chained with else across indicators, while code for the blank indicator is appended
        // without a condition.
        String[] indicators = new String[100];
        String pre = null;
        String post = null;
        boolean firstIndicatorPre = true;
        boolean firstIndicatorPost = true;
        StringBuffer proc_pre = new StringBuffer();
        StringBuffer proc_post = new StringBuffer("\n\npublic void moveDSintoSFLpost(String isNotUsed )\n{\n");
        String currentIndicator = "";
        int row=0;
        proc_pre.append(subfileLocalVarDecl());
        proc_pre.append("public void moveDSintoSFLpre(String isNotUsed )\n{ \n");
        row=0;
        if(metaData.readDSVariMatrix(row,0)!=null)
            while(metaData.readDSVariMatrix(row,0)!=null)
            {
                int i=0;
                boolean koll=false;
                // indicators holds the indicators already handled and ends at its first null. koll
                // becomes true when the current indicator is among them, and i then points at the
                // free slot.
                while(indicators[i]!=null)
                    koll=koll||indicators[i++].equals(metaData.readDSVariMatrix(row,6).trim());
                currentIndicator = metaData.readDSVariMatrix(row,6).trim();
                if(!koll)
                {
                    indicators[i]=currentIndicator;
                    currentIndicator = metaData.readDSVariMatrix(row,6).trim();
                    pre = subfileMoveDSPre(currentIndicator);
                    post = subfileMoveDSPostGULT(currentIndicator);
                    String ind = "";
                    if(!currentIndicator.equals(""))
                    {
                        ind = convertIndicator(currentIndicator);
                        // An indicator whose pre or post code is empty adds no if block to that
                        // method, so the else chain links only the non-empty blocks.
                        if(!pre.equals(""))
                        {
                            proc_pre.append("\t");
                            if(firstIndicatorPre)
                                firstIndicatorPre=false;
                            else
                                proc_pre.append("else ");

                            proc_pre.append("if ("+ind+"){\n");
                            proc_pre.append(pre);
                            proc_pre.append("\t}\n");
                        }
                        if(!post.equals(""))
                        {
                            proc_post.append("\t");
                            if(firstIndicatorPost)
                                firstIndicatorPost=false;
                            else
                                proc_post.append("else ");
                            proc_post.append("if ("+ind+"){\n");
                            proc_post.append(post);
                            proc_post.append("\t}\n");

                        }
                    }else{
                        // Code for the blank indicator is placed at the point where it is first
                        // seen, outside any indicator condition.
                        proc_pre.append(pre);
                        proc_post.append(post);
                    }
                }
                row++;
            }
        else
            logg.Wprintln(programs.getCurrPpmName(),
                          "GenDSP",
                          "subfileMoveDSPrePost",
                          "ingen subfil",
                          "no action"
                        );

        proc_pre.append("}\n");
        proc_post.append("\n}\n");


        return proc_pre.append(proc_post).toString();
    }

    private String ifElse(String ifCond, String ifStat, String elseStat, int levl, boolean indent)
    {
        // Formats if(cond){...}else{...} source indented by levl tabs. With indent true the
        // statements get one more tab; otherwise they are inserted as given. Only level 1 output
        // ends with a newline.
        StringBuffer ifElse = new StringBuffer();
        String tab ="";
        for (int i=0; i<levl; i++)
            tab = tab+"\t";

        ifElse.append(tab+"if("+ifCond+"){\n");
        if (indent)
            ifElse.append(tab+"\t"+ifStat+"\n");
        else
            ifElse.append(ifStat+"\n");
        ifElse.append(tab+"}\n");
        ifElse.append(tab+"else{\n");
        if (indent)
            ifElse.append(tab+"\t"+elseStat+"\n");
        else
            ifElse.append(elseStat+"\n");
        ifElse.append(tab+"}");
        if (levl==1)
            ifElse.append("\n");
        return ifElse.toString();
    }
}
