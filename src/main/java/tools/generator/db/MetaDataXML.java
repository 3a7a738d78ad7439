/*
 * Loads one table's metadata from an XML file named after the physical file and reworks it into
 * string matrices for the rest of the generator. The constructor parses the file into metaTable
 * through DBContentHandler and copies tablespace settings into the Tables object. reloadMeta then
 * takes the field, view, select/omit and join matrices from metaTable and runs them through a
 * fixed sequence of passes: view trimming, field-name suffixes, blank-to-null, Java types, and
 * splitting rows into per-file groups. The getM* accessors read the results. Nearly every method
 * treats a row whose column 0 is null as the end of a matrix, and Constants.MAXROWS is a shared
 * row bound that reloadMeta resets and sizeUp raises. Flags such as onlyJoin, JDFile and
 * containsBLOB are set as side effects of trimmaMLF and getJavaType and are read back through the
 * boolean getters.
 */
package tools.generator.db;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Hashtable;
import java.util.Vector;

import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

import tools.generator.xml.DBContentHandler;
import tools.generator.xml.Table;

/**
 * This class also knows how to collect information about joined files.
 *
 */
public class MetaDataXML implements MetaData
{
    public static  String version   = "12.4.0";
    public  String getVersion()
    {
        return version;
    }


    /**
     * Copied from Constants.PrintOnScreen when the instance is created, so later changes to the
     * constant are not seen here; several methods read Constants.PrintOnScreen directly instead.
     */
    final boolean PRINT_ON_SCREEN = Constants.PrintOnScreen;

    /**
     * View rows produced by trimmaMLF: column 0 holds the two-character view name, column 1 the
     * field, and column 3 is "Y" where the view has a primary key.
     */
    private String[][] matrixLF;
    /**
     * Field rows of the physical file: column 0 file name, 1 field name, 2 to 5 the type, length,
     * digits and decimals passed to getJavaType, 8 the offset read as maxFobo, 11 the Java type
     * letter and 12 the field suffix.
     */
    public  String[][] matrixPFkol;
    private String[][] matrixJF;
    private String[][] matrixSO;
    /**
     * Indexed as [group][row][column]; group 0 holds the first file's fields, and a non-null group
     * 1 marks a join.
     */
    private String[][][] multipleMeta;
    public  MDBLogg logg;
    private Connection conn;

    private String currPFName; // sent to logg
    private String syid               = "";
    private String cono               = "";
    private String syidPF             = "";
    private String cunoPF             = "";
    private String vers               = "";
    private String fsts               = "";
    private String syidTest           = "";
    private String conoTest  		  = "";
    /**
     * Set by addJavaTypes from column 8 of the last row it processed.
     */
    private int maxFobo               =  0;
    private boolean isMoreFiles;
    /**
     * Set by trimmaMLF when the first view name is J followed by a digit.
     */
    private boolean onlyJoin = false; // true, only join files
    private boolean isJoinFile = false;
    private boolean JDFile = false;
    private boolean isLF_nPF = false;
    private boolean containsBLOB = false;
    /**
     * Assigned once, when the class is loaded.
     */
    public static long superTime = System.currentTimeMillis();
    public static long time;

    /**
     * Supplies the file names and codes, and receives the tablespace values in fixTableSpace.
     */
    private Tables chosenTables;

    private String dirName = null;


    /**
     *
     * @param inLogg The logg to write to
     * @param dirName directory containing the XML file of the table
     * @param chosenTables The tables to retrieve data from
     * @param IDS not used
     */
    public MetaDataXML(MDBLogg inLogg, String dirName, Tables chosenTables, boolean IDS)
    {

        // These assignments must come before parsing, because currPFName and dirName build the
        // path of the XML file.
        this.chosenTables = chosenTables;
        logg = inLogg;
        currPFName = chosenTables.getCurrPFName();
        syid = chosenTables.getSyid();
        cono = chosenTables.getCono();
        vers = chosenTables.getVers();
        fsts = chosenTables.getFsts();
        this.dirName = dirName;

        try
        {
            // createXMLReader throws SAXException if the named parser class cannot be loaded; the
            // catch below then skips the parse and metaTable stays as first built.
            parser = XMLReaderFactory.createXMLReader("org.apache.crimson.parser.XMLReaderImpl");
            // metaTable is a field initializer, so it already exists here, and the handler fills
            // it while the file is parsed.
            DBContentHandler ch = new DBContentHandler(metaTable);
            parser.setContentHandler(ch);
            // The file path is built as dirName, a file separator, the physical file name and ".xml".
            parser.parse(dirName + File.separator + currPFName + ".xml");

        }
        catch (SAXException e)
        {
            // Parse failures are only printed, and construction goes on with whatever metaTable
            // holds.
            e.printStackTrace();
        }
        catch (IOException i)
        {
            i.printStackTrace();
        }

        // Prepends this table's comment and a ";" to the shared Constants.comment, so each
        // constructed instance adds one entry; comment "Orders" before "X;" gives "Orders;X;".
        Constants.comment = metaTable.getComment() + ";" + Constants.comment;

        // Integer.parseInt on the pct-free values throws NumberFormatException for non-numeric
        // text, and that exception leaves the constructor.
        fixTableSpace();

    }

    /**
     * Set only by checkMatrix when the field matrix is empty, and returned by reloadMeta.
     */
    private boolean errorInMetaData = false;

    /**
     * Rebuilds every matrix for the file now named in chosenTables and returns true when no fields
     * were found. The passes depend on their order: trimmaMLF reads matrixPFkol and may append a
     * timestamp row to it, checkMatrix turns the blanks that addColFldiSuffix wrote into nulls,
     * addJavaTypes reads columns 2 to 5 and 8 of the cleaned rows, and getMultipleMeta copies the
     * finished rows.
     */
    public boolean reloadMeta(Tables chosenTables)
    {
        // Clears per-table lookups so values from the previously loaded table do not carry over.
        joinLFVector.removeAllElements();
        syidLFTable.clear();
        cunoLFTable.clear();
        versLFTable.clear();
        fstsLFTable.clear();
        syidTable.clear();
        cunoTable.clear();
        versTable.clear();
        errorInMetaData = false;
        isLF_nPF = false;
        containsBLOB = false;
        isMoreFiles = false;


        currPFName = chosenTables.getCurrPFName();
        syidPF = chosenTables.getSyidPF();
        cunoPF = chosenTables.getCunoPF();
        // sizeUp may have doubled MAXROWS for an earlier table, and getMultipleMeta sizes its
        // array from this value.
        Constants.MAXROWS = Constants.StartMAXROWS;


        // An empty code becomes a single space, so "" is stored as " ".
        if ( syidPF.equals("") )
        {
            syidPF = " ";
        }
        if ( cunoPF.equals("") )
        {
            cunoPF = " ";
        }


        System.currentTimeMillis();

        if (PRINT_ON_SCREEN) System.out.println("fileName = " + currPFName );
        matrixPFkol = getPhysicalFields(currPFName);
        matrixLF = getLFFields(currPFName, dirName);
        matrixLF = trimmaMLF(matrixLF);
        matrixPFkol = addColFldiSuffix(matrixPFkol);
        matrixPFkol = checkMatrix(matrixPFkol);
        matrixPFkol = addJavaTypes(matrixPFkol);

        // Each group row is allocated with 18 columns.
        multipleMeta = getMultipleMeta(matrixPFkol, 18);

        matrixSO = getSelectOmit();

        // Group 1 gets a row only when getMultipleMeta met a second file name in column 0, that
        // is, when the field rows come from more than one file.
        if (multipleMeta[1][0][0] != null)
        {
            isJoinFile = true;
            System.out.print(" is a join file");
            // A join turns off the global high-performance setting.
            Constants.temp_HighPreformance = false;

            matrixJF = getJoinFiles(currPFName);

        }
        else isJoinFile = onlyJoin;


        return errorInMetaData;
    }


	public void reloadMPDMOPMeta(Tables chosenTables, String database, String[] refFiles)
	{

	}

	/**
	 * Prints the rows of group 0, col columns each separated by "%". The loop has no row bound and
	 * stops only at a null in column 0.
	 */
	public void printMatrix(int col)
	{
		int rad = 0;
		if(PRINT_ON_SCREEN)
		{
			while(multipleMeta[0][rad][0] != null)
			{
				for ( int i = 0; i < col; i++ )
				{
					System.out.print(multipleMeta[0][rad][i] + "%");
				}
				rad++;
				System.out.print("\n");
			}
		}
	}


    public String[][] fixMOPIndexForFields(String [][] matrix)
    {
        return null;
    }

    public boolean containsJoinFile()
    {
        return isJoinFile;
    };
    public boolean onlyJoinFiles()
    {
        return onlyJoin;
    };
    public boolean isJDFile()
    {
        return JDFile;
    };
    public boolean hasBLOB()
    {
        return containsBLOB;
    };
    public boolean isLFnPF()
    {
        return isLF_nPF;
    };

    /**
     * True when a field name ends in TSTM with length "26", the shape of the timestamp row that
     * trimmaMLF appends. Rows are read through getMPF, so this scans group 0 of multipleMeta
     * unless isLF_nPF is set.
     */
    public boolean hasTimeStamp()
    {
        for ( int row = 0; getMPF(row, 1) != null; row++)
        {

            if ( getMPF(row,1).endsWith("TSTM") && getMPF(row,3).equals("26") )
            {
                return true;
            }

        }
        return false;
    }


    /**
     * Returns the fixed group count allocated in getMultipleMeta, not the number of files actually
     * found.
     */
    public int getMultFileLength()
    {
        return multipleMeta.length;
    }

    /**
     * Splits the field rows into groups by the file name in column 0, and each change of name
     * starts a new group at row 0. For example, rows A, A, B give group 0 rows 0 to 1 and group 1
     * row 0. Only Constants.noColPF columns are copied; noKolumns only sizes the rows.
     */
    private String[][][] getMultipleMeta(String [][] tabDef, int noKolumns)
    {


        int x = 0;
        int y = 0;
        int z = 0;
        int row = 0;


        // Space for 22 groups, each MAXROWS rows deep.
        String[][][] extraFiles = new String[22][Constants.MAXROWS][noKolumns];
        String thisFile = tabDef[0][0];
        boolean firstTimeOnlyForPrint = true;

        int length = 0;
        String headFile = thisFile;
        int nrOfFieldsInHeadFile = 0;

        // Stops at the terminating row or after MAXROWS-1 rows.
        while(tabDef[row][0] != null && Constants.MAXROWS-1 > row)
        {



            if ( headFile.equals(thisFile) )
            {
                nrOfFieldsInHeadFile++;

            }


            if (!tabDef[row][0].equals(thisFile))
            {
                length = tabDef[row][0].length();
                tabDef[row][0].substring(length-2, length-1);

                tabDef[row][0].substring(length-2,length);
                thisFile = tabDef[row][0];
                // Ends the current group at its next row and clears the same row of the following
                // group before switching to it.
                extraFiles[x][y][0] = null;
                extraFiles[x+1][y][0] = null;
				x++;
                y = 0;
                // Logged once per call, naming the first file, plus the second file on screen.
                if (firstTimeOnlyForPrint)
                {
                    logg.Wprintln("LF->nPF in: " + tabDef[0][0]);
                    firstTimeOnlyForPrint = false;
                    if (Constants.PrintOnScreen)
                    {
                        System.out.println("LF->nPF in: " + tabDef[0][0] + ", " + thisFile);
                    }
                }
            }

            for (z = 0; z < Constants.noColPF ; z++)
            {

                extraFiles[x][y][z] = tabDef[row][z];


            }

            y++;
            row++;
        }

        // Leaves the group after the last one used empty, so scans of groups stop there.
        extraFiles[x+1][0][0] = null;

        return extraFiles;
    }

    /**
     * Appends theRow after the last field row unless that last row's field already ends in TSTM,
     * so a second timestamp row is never added. Copies min(theRow.length, noColPF) cells; a
     * 14-cell row with noColPF 12 copies 12. At least one field row must exist, because row-1 is
     * read.
     */
    public void setRowLastInPF(String [] theRow)
    {
        int row = 0;
        int noCol = 0;

        while ( matrixPFkol[row][0] != null && Constants.MAXROWS - 1 > row )
        {
            row++;
        }
        if ( matrixPFkol[row-1][1].endsWith("TSTM"))
            return;

        if ( Constants.MAXROWS - 1 <= row )
            logg.Wprintln(currPFName + ": array out of bounds in setRowLastInPf()");
        else
        {
            if ( PRINT_ON_SCREEN)
            {
                System.out.println("theRow.length = " + theRow.length);
                System.out.println("Constants.noColPF = " + Constants.noColPF);
            }

            if ( theRow.length < Constants.noColPF)
                noCol = theRow.length;
            else
                noCol = Constants.noColPF;


            for ( int i = 0; i < noCol; i++ )
            {
                matrixPFkol[row][i] = theRow[i];
            }
            if ( PRINT_ON_SCREEN )
                System.out.println("In setRowLastInPF");
            // Writes the new terminator after the appended row.
            matrixPFkol[row+1][0] = null;
        }
    }

    /**
     * Reads matrixPFkol directly only when isLF_nPF is set; otherwise it reads group 0 of
     * multipleMeta, which holds the same rows copied with noColPF columns.
     */
    public String getMPF(int x, int y)
    {
        if (isLF_nPF)
            return matrixPFkol[x][y];
        else
            return getMultFile(0,x,y);

    }

    /**
     * Rows past the array end and null rows give null; the column index is not checked.
     */
    public String getMLF(int x, int y)
    {
        if (matrixLF == null)
            return null;

        if ( x < matrixLF.length &&
                matrixLF[x] != null )
            return matrixLF[x][y];
        else
            return null;
    }

    /**
     * Gives null for a row index past the array end or a null row.
     */
    public String getMJF(int x, int y)
    {
        if (isLF_nPF)
            return null;

        if ( x < matrixJF.length &&
                matrixJF[x] != null )
            return matrixJF[x][y];
        else
            return null;
    }

    public String getMSO(int x, int y)
    {
        if (matrixSO == null)
            return null;

        if ( x < matrixSO.length &&
                matrixSO[x] != null )
            return matrixSO[x][y];
        else
            return null;
    }


    /**
     * Gives null before the first reloadMeta or when isLF_nPF is set.
     */
    public String getMultFile(int x, int y, int z)
    {

        if (multipleMeta == null)
            return null;

        if ( isLF_nPF )
            return null;
        else
            return multipleMeta[x][y][z];
    }


    /**
     * Doubles the row count, for example from 500 to 1000, copying row references so the old rows
     * are shared, not cloned. It also raises Constants.MAXROWS to the new size, and every later
     * loop bounded by MAXROWS sees that size.
     */
    private String[][] sizeUp(String [][] tabDef, int colSize)
    {

        int length = tabDef.length;
        int newLength = length * 2;

        if ( Constants.PrintOnScreen )
            System.out.println("resize from " + length + " to " + newLength + " rows");

        String [][] ret = new String[newLength][colSize];
        // copy all old values to new array

        System.arraycopy(tabDef, 0, ret, 0, length);

        for ( int i = 0; i < length; i++)
            ret[i] = tabDef[i];

        Constants.MAXROWS = newLength;

        return ret;
    }



    /*************************************************************************************
     *  - Read resultset, puts it into a safe String[][] used by other class methods
     *  if error - > log
     ************************************************************************************/
    public String [][] rS2Matrix(ResultSet result, int noCols, int colSize)
    {
        // Sized from the current MAXROWS; each SQL NULL is stored as "" and every other value is
        // trimmed.
        String [][] tabDefContainer = new String[Constants.MAXROWS][colSize];
        int i = 0; int row = 0;

        if( result == null )
        {
            tabDefContainer[0][0] = null;



        }
        else
        {
            try
            {
                while (result.next() && Constants.MAXROWS-1 > row )
                {
                    // Growing two rows before the limit raises MAXROWS, and the loop bound with
                    // it. With MAXROWS 10, row 8 grows the array to 20 rows, and reading can go on
                    // to row 18.
                    if ( row >= Constants.MAXROWS - 2)
                        tabDefContainer = sizeUp(tabDefContainer, colSize);

                    for (i=1; i <= noCols; i++)
                    {
                        String value = result.getString(i);
                        tabDefContainer[row][i-1] = (value == null) ? "" : value.trim();
                    }
                    row++;
                }

            }
            catch(Exception e)
            {
                // Rows read before the exception are kept, and the terminator below is still
                // written.
                logg.Eprintln("ERROR: displayResults, Exception " + currPFName + ", " + e);
                e.printStackTrace();
                if (PRINT_ON_SCREEN) System.out.println("ERROR: displayResults, Exception " + currPFName + ", " + e);
            }
            // Marks the end of the rows read.
            tabDefContainer[row][0] = null;

            // The "#BIG" marker replaces the first cell only when the row bound was reached.
            if ( row == Constants.MAXROWS - 1 )
                tabDefContainer[0][0] = "#BIG";

        }
        return tabDefContainer;
    }

    /*************************************************************************************
     * Normalizes the select/omit operator column:
     * blank and OR become S, AND becomes A.
     * Rows on a TSTM field are removed.
     * Collected at one place
     *
     ************************************************************************************/
    public String[][] SelectOmitForIds(String[][] tabDefContainer)
    {
        int row = 0;

        if (tabDefContainer[0][0] != null)
        {

            while ( tabDefContainer[row][0] != null)
            {








                // A row whose column 5 ends in TSTM is removed by shifting all later rows up by
                // one. row is not advanced, so the row that moved in is checked next.
                if ( tabDefContainer[row][5] != null &&
                     tabDefContainer[row][5].endsWith("TSTM"))
                {
                    System.arraycopy(tabDefContainer, row + 1, tabDefContainer ,row, tabDefContainer.length - row - 1);
                }
                else
                {
                    // Comparisons use trimmed text, while other values keep their spaces; values
                    // other than blank, "AND" and "OR" stay as they are.
                    if ( tabDefContainer[row][2] != null )
                    {
                        // tabDefContainer[row][2] may be null
                        if (tabDefContainer[row][2].trim().equals(""))
                        {
                            tabDefContainer[row][2] = "S";
                        }
                        else
                        {

                            if (tabDefContainer[row][2].trim().equals("AND"))
                            {
                                tabDefContainer[row][2] = "A";
                            }
                        }
                        if (tabDefContainer[row][2].trim().equals("OR"))
                        {
                            tabDefContainer[row][2] = "S";
                        }



                    }
                    row++;
                }
            }
        }

        return tabDefContainer;
    }


    /*************************************************************************************
     *  Sets empty and blank cells to null
     ************************************************************************************/
    public String[][] checkMatrix(String[][] tabDefContainer)
    {

        // The row width is taken from row 0, and only "" and a single space become null, so "  "
        // is kept.
        int i = 0;
        int row = 0;
        int length = tabDefContainer[0].length;
        if (tabDefContainer[0][0] != null)
        {
            while (tabDefContainer[row][0] != null)
            {
                for (i=0; i < length; i++)
                {
                    if (!(tabDefContainer[row][i] == null) && (tabDefContainer[row][i].equals("") || tabDefContainer[row][i].equals(" ") ))
                    {
                        tabDefContainer[row][i] = null;
                    }
                }

                row++;
            }
        }
        else
        {
            // An empty field matrix is the only case that flags an error for reloadMeta.
            errorInMetaData = true;
            logg.loggError("\nNo logical files or no fields in table!");
        }

        return tabDefContainer;
    }

    private String[][] removeDuplicateRows(String[][] tabContainer, int chechColumnNr)
    {
        // Removes rows whose checked column equals the last non-null value seen, by shifting the
        // later rows up; null cells are skipped and keep the remembered value.
        int row = 0;
        String oldColValue = null;

        if (tabContainer[0][0] != null)
        {

            while (tabContainer[row][0] != null)
            {
                if ( tabContainer[row][chechColumnNr] != null )
                {
                    if ( tabContainer[row][chechColumnNr].equals(oldColValue) )
                    {
                        System.arraycopy(tabContainer, row+1, tabContainer, row, tabContainer.length-row-1);


                    }
                    oldColValue = tabContainer[row][chechColumnNr];
                }
                row++;
            }
        }
        return tabContainer;
    }


    /*************************************************************************************
     *  Fix name conflick PFIELD != DHMKEY1,2 and 3
     ************************************************************************************/
    public String[][] addMaster(String[][] tabDefContainer)
    {
        // Each cell is read before it is overwritten: 15 goes to 17, 14 to 16, 13 to 15, 11 to 13
        // and 12 to 14, and then 11 and 12 are cleared. An empty value moved into 13 becomes null.
        int row = 0;

        if (tabDefContainer[0][0] != null)
        {

            while (tabDefContainer[row][0] != null)
            {

                tabDefContainer[row][17] =  tabDefContainer[row][15];

                tabDefContainer[row][16] =  tabDefContainer[row][14];
                tabDefContainer[row][15] =  tabDefContainer[row][13];
                tabDefContainer[row][13] =  tabDefContainer[row][11];
                if ( tabDefContainer[row][13].equals(""))
                {
                    tabDefContainer[row][13] = null;
                }

                tabDefContainer[row][11] =  null;
                tabDefContainer[row][14] =  tabDefContainer[row][12];
                tabDefContainer[row][12] = null;
                row++;
            }

            if ( row < 0 )
            {
                if ( Constants.PrintOnScreen )
                    System.out.println("--------------------------Columns < 0, no high preformance.");
                Constants.temp_HighPreformance = false;
            }
        }

        return tabDefContainer;
    }


    /*************************************************************************************
     *  Adds the Java type of each field in column 11
     ************************************************************************************/
    public String[][] addJavaTypes(String[][] tabDefContainer)
    {
        // Row processing stops after the first row typed 'N', whose letter is still stored in
        // column 11.
        int row = 0;
        boolean NO_DATA_TYPE = false;
        char javaType = 'N';

        if (tabDefContainer[0][0] != null)
        {

            while (tabDefContainer[row][0] != null && !NO_DATA_TYPE)
            {

                javaType = getJavaType(tabDefContainer[row][2],
                                       tabDefContainer[row][3],
                                       tabDefContainer[row][4],
                                       tabDefContainer[row][5]);
                if ( javaType == 'N' ) // 'N' = NULL
                    NO_DATA_TYPE = true;

                if ( javaType == 'V' ) // 'V' = varchar fields
                {
                    // Varchar lengths drop by 4, so "104" becomes "100".
                    tabDefContainer[row][3] =
                        "" + (Integer.valueOf(tabDefContainer[row][3]).intValue() - 4);
                }

                tabDefContainer[row][11] =  "" + javaType;
                row++;
            }
            // Reads column 8 of the last processed row, which is the failing row when typing
            // stopped early.
            maxFobo = Integer.parseInt(tabDefContainer[row-1][8]);
            // Flags a failed typing to callers through the first cell.
            if (NO_DATA_TYPE)
                tabDefContainer[0][0] = "#NO_DATA_TYPE";
        }





        return tabDefContainer;
    }


    /***********************************************************************************************************************
     *	Puts the field name without its two-letter prefix in column 12
     ***********************************************************************************************************************/
    public String[][] addColFldiSuffix(String[][] tabDefContainer)
    {
        // Fields sharing the first field's two-character prefix get the rest of the name in column
        // 12, so "XXNAME" gives "NAME" and "XXNAME" style names starting with a digit, such as
        // "XX9A", give "_9A". Other fields keep their full name. Each field name must be at least
        // two characters long, and three when it carries the prefix.
        int row = 0;
        String prefix;
        char startLetter;

        if ( tabDefContainer[0][1] != null)
        {
            prefix = tabDefContainer[0][1].substring(0,2);

            while (tabDefContainer[row][0] != null)
            {
                if (tabDefContainer[row][1].substring(0,2).equals(prefix))
                {
                    tabDefContainer[row][12] = tabDefContainer[row][1].substring(2);

                    startLetter = tabDefContainer[row][12].charAt(0);
                    if (startLetter >= '0' && startLetter <= '9')
                    {
                        tabDefContainer[row][12] = "_" + tabDefContainer[row][12];
                    }

                }
                else
                {
                    tabDefContainer[row][12] = tabDefContainer[row][1];
                }
                row++;
            }
        }
        return tabDefContainer;
    }



    public String[][] trimmaMLF(String [][] mLF)
    {
        // Takes the raw view rows and returns them ready for use, and may also change matrixPFkol,
        // JDFile, onlyJoin and isJoinFile. Renaming happens first, then names are cut to their
        // last two characters, and then one of four cases is chosen: only joins, no views, views
        // lacking an RR entry, or neither.
        int row = 0;
        String RR_file = "\u00a4\u00a4";

        if ( mLF!= null && mLF.length > 0)
        {
            if ( mLF[0][0] != null )//dhfp FILE
            {
                while ( row < mLF.length && mLF[row] != null && mLF[row][0] != null)
                {
                    // An RR view is renamed to the RR_file marker, and a "*NONE" field becomes the
                    // physical field prefix plus "TSTM".
                    if (mLF[row][0].equals("RR"))//dhfp FILE
                    {

                        mLF[row][0] = RR_file;
                    }

                    if (mLF[row][1].equals("*NONE"))//dhfp FIELD
                    {
                        mLF[row][1] = matrixPFkol[0][1].substring(0,2) + "TSTM";//dhfp FLDI
                    }

                    row++;
                }
            }

            row = 0;
            if ( mLF[0][0] != null && !mLF[0][0].equals("RR"))//dhfp FILE
            {
                int pfRow = 0;
                while ( matrixPFkol[pfRow][0] != null && Constants.MAXROWS - 1 > pfRow )
                    pfRow++;






                if ( matrixPFkol[pfRow-1][1].endsWith("TSTM"))//dhfp FLDI
                {
                }
            }


            // Keeps the last two characters of each name, so "ORDL1" becomes "L1"; the
            // two-character marker is unchanged.
            if ( mLF[0][0] != null )
            {
                while ( row < mLF.length && mLF[row] != null && mLF[row][0] != null)
                {
                    mLF[row][0] = mLF[row][0].substring(mLF[row][0].length() -2);
                    row++;
                }
            }


	     // Reset on each call, so only the branches below can set it.
	     JDFile = false;

            // A first view named J plus a digit, such as "J1", means the table consists only of
            // join files, and the view rows are returned without further changes.
            if ( mLF[0][0] != null && mLF[0][0].charAt(0) == 'J' && (mLF[0][0].charAt(1) >= '0' && mLF[0][0].charAt(1) <= '9' ))
            {
                onlyJoin = true;
                isJoinFile = true;
                if ( Constants.PrintOnScreen )
                    System.out.println("only join files!");
                return mLF;
            }
            else
            {
                onlyJoin = false;
                if ( mLF[0][0] == null ) // no logical file, RR or JD-file
                {
                    // With no views at all, row 0 becomes a placeholder on the TSTM field and row
                    // 1 its terminator, so mLF needs at least two rows.
                    mLF[0][0] = "RR";
                    mLF[1][0] = null;
                    if ( mLF[0][0].equals("RR") )
                    {
                        mLF[0][1] = matrixPFkol[0][1].substring(0,2) + "TSTM";//dhfp FIELD
                        mLF[0][2] = "A";
                        mLF[0][3] = "I";
                        mLF[0][4] = "";
                        mLF[0][5] = "N";
                        mLF[0][6] = "1";

                        // The last two characters of the physical file name decide the case:
                        // "XXJA" is a JD-file that gets no timestamp, and "XXJW" falls through to
                        // the RR case.
                        String tempSuffix = matrixPFkol[0][0].substring(matrixPFkol[0][0].length() - 2, matrixPFkol[0][0].length());
                        // JA to JZ, except JW, is a JD-file
                        if ( tempSuffix.charAt(0) == 'J' && tempSuffix.charAt(1) >= 'A' && tempSuffix.charAt(1) <= 'Z'
                                && tempSuffix.charAt(1) != 'W' )
                        {
                            mLF[0][0] = matrixPFkol[0][0].substring(matrixPFkol[0][0].length() -2);
                            JDFile = true;

                            if ( Constants.PrintOnScreen )
                            {
                                System.out.println(" No TimeStamp generated in this interface.");
                            }
                            logg.Wprintln("No TimeStamp generated in file: " + matrixPFkol[0][0] + " (Its an JD-file)");
                        }
                        else
                        {
                            mLF[0][0] = "RR";
                            // Finds the last field row so the timestamp starts just after it; a
                            // last offset of "120" gives "121".
                            int lastPfRow = 0;
                            while ( matrixPFkol[lastPfRow + 1][0] != null && Constants.MAXROWS - 2 > lastPfRow )
                                lastPfRow++;
                            int lastFobo = Integer.parseInt(matrixPFkol[lastPfRow][8]);
                            // A 26-character alpha TSTM field, the same shape hasTimeStamp looks
                            // for.
                            String[] rrRow = {matrixPFkol[0][0], matrixPFkol[0][1].substring(0,2) + "TSTM",
                                              "A", "26", "0", "0",
                                              matrixPFkol[0][6], matrixPFkol[0][7],
                                              "" + (lastFobo + 1), matrixPFkol[0][9], "TSTM",
                                              "S", "TSTM", null};
                            setRowLastInPF(rrRow);
                            logg.Wprintln("---------------RR in file: " + matrixPFkol[0][0]);
                        }
                    }
                }
                else if ( Constants.generateRR && !RRexists(mLF) && !isLFnPF()) // no RR in this LF
                {
                    if ( PRINT_ON_SCREEN )
                        System.out.println("Generating RR-file.");
                    String[][] temp = new String[mLF.length][mLF[0].length];
                    String firstLF = null;
                    int row1 = 0, row2 = 0;

                    // Looks for the first view with a primary key, where column 3 is "Y".
                    while ( firstLF == null && row1 < mLF.length &&
                            mLF[row1] != null && mLF[row1][0] != null)
                    {
                        if ( mLF[row1][3].equals("Y") ) // has primary key
                            firstLF = mLF[row1][0];
                        row1++;
                    }

                    // Without a key the first view is used, and row1 is set so the decrement below
                    // makes it 0.
                    if ( firstLF == null ) // the File has no primary key
                    {
                        firstLF = mLF[0][0];
                        row1 = 1; // go back to zero below
                    }
                    row1--;


                    // Copies that view's consecutive rows, renamed to the marker and marked as
                    // having no key.
                    while ( mLF[row1] != null && firstLF.equals(mLF[row1][0] ))
                    {
                        System.arraycopy(mLF[row1], 0, temp[row2], 0, mLF[row1].length);
                        temp[row2][0] = RR_file;//dhfp FILE?
                        temp[row2][3] = "N";
                        row1++;
                        row2++;
                    }

                    // Shifts all rows down by the copied count and puts the copies at the front.
                    // For rows L1, L2, L2 this gives marker, marker, L1, L2, L2, and rows pushed
                    // past the array end are dropped.
                    System.arraycopy(mLF, 0, mLF, row2, mLF.length - (row2));
                    System.arraycopy(temp, 0, mLF, 0, row2);
                }
            }
            return mLF;
        }
        else // ?empty matrix
        {

            // An empty or null input becomes a two-row matrix: one default row named after the
            // physical file's last two characters, and one all-null terminator row.
            mLF = new String [2][];
            mLF [0] = new String [7];
            for ( int i = 0; i < 7; i++)
                mLF[0][i] = "0";

            mLF[0][1] = "TSTM";//dhfp FIELD
            mLF[0][2] = "A";//dhfp ???
            mLF[0][3] = "I";//dhfp ???
            mLF[0][4] = "";//dhfp ???
            mLF[0][5] = "N";//dhfp ???
            mLF[0][6] = "1";//dhfp ???

            mLF[1] = new String [7];


            mLF[0][0] = matrixPFkol[0][0].substring(matrixPFkol[0][0].length() -2);
            JDFile = true;

            if ( Constants.PrintOnScreen )
            {
                System.out.println(" No TimeStamp generated in this interface.");
            }
            logg.Wprintln("No TimeStamp generated in file: " + matrixPFkol[0][0] + " (Its an JD-file)");

            return mLF;
        }
    }

    /**
     * Both the plain "RR" name and the RR_file marker count. The scan stops at the first row whose
     * column 0 is null.
     */
    private boolean RRexists(String[][] mLF)
    {
        String RR_file = "\u00a4\u00a4";//dhfp FILE?
        int i = 0;

        while ( i < mLF.length && mLF[i] != null && mLF[i][0] != null)
        {
            if ( mLF[i][0].equals("RR") || mLF[i][0].equals(RR_file))
                return true;
            i++;
        }
        return false;
    }

    /**
     * Maps the type letter to a Java type letter. For P and S with zero decimals, a one-character
     * digit count gives 'I', a count above 18 gives 'D' and any other count gives 'L', so "9"
     * gives I, "10" gives L and "19" gives D. Nonzero decimals give 'D'. The arguments a branch
     * reads must not be null, and DHFLDT must not be empty.
     */
    public  char getJavaType(String DHFLDT, String DHFLDB, String DHFLDD, String DHFLDP)
    {

        char javaType = 'N';
        int test = 0;

        switch(DHFLDT.charAt(0))
        {
        case 'P':
        case 'S':
            if (DHFLDP.equals("0"))
            {
                if (DHFLDD.length() < 2)
                    javaType = 'I';
                else
                if (Integer.parseInt(DHFLDD) > 18 )  // DHFLDD > 18
                    javaType = 'D';
                else
                    javaType = 'L';
            }
            else
                javaType = 'D';
            break;
        case 'A':
            test = DHFLDB.charAt(0);
            // Only a length of exactly "1" gives 'C'; "01" gives 'S'.
            if(DHFLDB.length() < 2 && DHFLDB.charAt(0) == '1')
            {
                javaType = 'C';
            }
            else
            {
                javaType = 'S';
            }
            break;
        // Like P and S, but with no check for more than 18 digits.
        case 'B':
            if (DHFLDP.equals("0"))
            {
                if (DHFLDD.length() < 2)
                    javaType = 'I';
                else
                    javaType = 'L';
            }
            else
                javaType = 'D';
            break;
        case 'O':
        case 'G':
        case 'E':
        case 'J':
            // These letters are rejected with a warning and give 'N', which stops addJavaTypes.
            javaType = 'N';

            logg.Wprintln("WARNING: Ilegal datatype in " + currPFName + ". \n\t" +
                               "Datatype:"  + " DHFLDT=" + DHFLDT + ", DHFLDB=" + DHFLDB + ", DHFLDD=" + DHFLDD + ", DHFLDP=" + DHFLDP);
            break;
            
        //  V = varchar type field
        case 'V':
        		javaType = 'V';
        		// A varchar field marks the table as containing a BLOB for hasBLOB().
        		containsBLOB = true;
        		break;
            
        default:
            javaType = 'N';
            logg.Eprintln("ERROR: Couldn't recognize datatype in " + currPFName.toUpperCase() + " , DHFLOT");
            break;
        }

        return javaType;
    }


    public void fixTableSpace()
    {
        // Called from the constructor once parsing is done; a non-numeric pct-free value makes
        // Integer.parseInt throw NumberFormatException.
        chosenTables.tabSpace  = metaTable.getTableSpace();
        chosenTables.tableProcFree = Integer.parseInt(metaTable.getTablePctFree());
        chosenTables.indexProcFree = Integer.parseInt(metaTable.getIndexPctFree());
        chosenTables.tableDefaultSchema = metaTable.getDefaultSchema();
    }

    public String[] getFileTypeDescription()
    {
        return new String[] {metaTable.getFileType(), metaTable.getFileDescription() };
    }

    public String getWhere(String fileName)
    {
        // Joins every join row whose column 0 equals fileName as "c1.c2=c3.c4", separated by " and
        // ". Two matches give "      (T1.A=T2.B and T1.C=T2.D)", and no match gives "      ()".
        // The join metadata must not be null.
        int counter = 0;
        String joinText = "      (";
        String res[][] = getJoinFiles(fileName);

        for (int i = 0; i < res.length; i++)
        {
            if (res[i]!=null)
            if (res[i][0]!=null)
            if (res[i][0].equals(fileName))
            {
                if (counter>0) joinText += " and ";
                joinText += res[i][1] +"."+  res[i][2]  +"="+ res[i][3] +"."+  res[i][4];
                counter++;
            }

        }
        joinText += ")";
        return joinText;
    }


    public String CreateView(String filename)
    {
        return null;
    }


    public String[][] getInitValues(String filename)
    {
        return null;
    }

    /*************************************************************************************
     * rS2BigMatrix
     *  - Read resultset, puts it into a safe String[][] used by other class methods
     * This only takes the first big matrix.
     *
     ************************************************************************************/
    public String [][] rS2BigMatrix(ResultSet result, int noCols, int colSize)
    {
        // A fixed 5000 rows with no resizing. A SQL NULL makes trim throw, and the catch logs it,
        // ends reading and keeps the rows read so far.
        String [][] tabDefContainer = new String[5000][colSize];
        int i = 0; int row = 0;

        if( result == null )
        {
            tabDefContainer[0][0] = null;



        }
        else
        {
            try
            {
                while (result.next() && 4999 > row )
                {
                    for (i=1; i <= noCols; i++)
                    {
                        tabDefContainer[row][i-1] = result.getString(i).trim();
                    }
                    row++;
                }

            }
            catch(Exception e)
            {
                logg.Eprintln("ERROR: displayResults, Exception " + currPFName + ", " + e);
                e.printStackTrace();
                if (PRINT_ON_SCREEN) System.out.println("ERROR: displayResults, Exception " + currPFName + ", " + e);
            }
            tabDefContainer[row][0] = null;

            if ( row == 4999 )
                tabDefContainer[0][0] = "#BIG";

        }
        return tabDefContainer;
    }

    /**
     *
     * @return a randomly chosen IDS name within IDS[...]
     */
    public String getIDSInsultString()
    {
    	// Math.random() times the array length, cast to int, gives an index from 0 to 5 with equal
    	// chance.
    	String[] insults =
		{
				"Ignore Diz Shit",
				"Incapacity Development Studio",
				"IDiotS",
				"Integrated Dating System",
				"Integrated Development Studio",
				"Incompetent Development Studio"
		};

    	int index = (int)(Math.random()*insults.length);

    	return "IDS[" + insults[index] + "]";
    }

    private String getCUNO(String tableName)
    {
        // Falls back to the constructor's cono, upper-cased, when the table has no entry.
        String temp = (String) cunoTable.get(tableName);
        if (temp == null)
            return cono.toUpperCase();
        else
            return temp;
    }

    private String getSYID(String tableName)
    {
        String temp = (String) syidTable.get(tableName);
        if (temp == null)
            return syid.toUpperCase();
        else
            return temp;
    }

    private int getVERS(String tableName)
    {
        // A non-numeric entry or vers makes parseInt throw NumberFormatException.
        String temp = (String) versTable.get(tableName);
        if (temp == null)
            temp = vers;

        return Integer.parseInt(temp);
    }

    /**
     * Cleared at the start of each reloadMeta.
     */
    Hashtable syidTable = new Hashtable();
    Hashtable cunoTable = new Hashtable();
    Hashtable versTable = new Hashtable();

    Vector joinLFVector = new Vector();
    Hashtable syidLFTable = new Hashtable();
    Hashtable cunoLFTable = new Hashtable();
    Hashtable versLFTable = new Hashtable();
    Hashtable fstsLFTable = new Hashtable();

    /*************************************************************************************
     * private String[][] getSelectOmit()
     * Returns the select/omit metadata of the table
     *
     * @return a String[][] with the select/omit rows
     ************************************************************************************/
    private String[][] getSelectOmit()
    {
        // Returned as read from the XML; SelectOmitForIds is not applied here.
        return metaTable.getSelectOmitMetaData();
    }

    public static void printMX( String [][] meta )
    {
        System.out.println("************************************************************");
        for (int i = 0; i < meta.length; i++)
        {
            // A null row prints as an empty line.
            if ( meta[i] != null )
            {
                for (int j = 0; j < meta[i].length; j++ )
                {
                    System.out.print(meta[i][j] + " ");
                }
            }
            System.out.println();
        }
        System.out.println("************************************************************");
    }


    /**
     * Field initializers run before the constructor body, so this exists when the content handler
     * is given it.
     */
    Table metaTable = new Table();
    XMLReader parser = null;

    /*
     * private String[][] getPhysicalFields()
     * Returns the field metadata of the physical file
     */
    private String[][] getPhysicalFields(String currPFName)
    {
        // The parameter is not used; the rows come from the one file parsed in the constructor.
        String[][] meta = metaTable.getFieldMetaData();

        return meta;
    }

    private String[][] getLFFields(String currPFName, String dirName)
    {
    	// Both parameters are ignored; the view rows come from metaTable.
    	String[][] viewMeta = metaTable.getViewMetaData();
        return viewMeta;
    }

    private String[][] getJoinFiles(String currPFName)
    {
        // Read again on each call, including each getWhere call.
        String[][] meta = metaTable.getJoinMetaData();
        return meta;
    }

    public MDBLogg logg()
    {
        return logg;
    }

	public String[] getFunctionProgramsMetadata()
	{
		return metaTable.getFunctionProgramsMetadata();
	}



}
