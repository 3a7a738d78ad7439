package tools.generator.dsp;

import java.util.Enumeration;

import mvx.db.common.GenericDef;

import tools.common.ClassLoaderManager;
import tools.common.TypeClassLoader;
import tools.generator.common.Logg;

/**
 * This class handles the init and collection of information
 * for referred files.
 */
public class XMLRefFileInfo extends RefFileInfo
{
    // package and class loader for db definitions
    private static final String DEF_PACK = "mvx.db.def";
    /**
     * Loader for db definition classes matching mvx.db.def.d*, built over the JVM class path.
     */
    TypeClassLoader defCl;
    // counter for pf fields
    int nrOfPFFields = 0;
    /**
     * Headers for printing.
     */
    private static final String[] refFileTypeHeads =
                                    {"REFERRED|FILE",
                                    "REFERRED|FILE TYPE",
                                    "REFERRED|PHYSICAL|FILE",
                                    "DB DEFINITION|LOAD PATH",
                                         };
    /**
     * Version of program.
     */
    public static final String        version            
                     = "$Revision: /main/DEV_12/SP_12.4.6/4 $";
                     
                                         
    /**
     * Columns of m_RefFileType are 0 name, 1 type, 2 physical file and 3 load path, matching
     * refFileTypeHeads.
     */
    private final int RefFileType_LOAD_PATH        = 3;
        
    private final int RefFileType_NR_OF_COLS       = 4;
    
    
    /**
     * Creates a new instance of XMLRefFileInfo.
     *
     * @param logg DSPLogg
     * @param eventLog Logg
     */
    public XMLRefFileInfo(DSPLogg logg, Logg eventLog)
    {
        super(logg, eventLog);
        defCl = ClassLoaderManager.getManager("mvx.db.def.d*").getClassLoader(
                             System.getProperty("java.class.path"));
    }

    /**
     * Executes requests.
     */
    public void executeRequests() {
        // One extra row is left null. getRefType and getPFData stop at the first row whose column
        // 0 is null. The matrix is reallocated even with no requests.
        m_RefFileType = new String[requests.size() + 1][RefFileType_NR_OF_COLS];
        nrOfPFFields = 0;
        // check if nothing to do
        if (requests.size() == 0) {
            return;
        }

        // first pass fill in names
        Enumeration e = requests.keys();
        int refFileTypeRow = 0;
        while (e.hasMoreElements()) {
            // One row per requested name. The remaining columns start as "", so later equals calls
            // never meet null.
            m_RefFileType[refFileTypeRow][0] = (String) e.nextElement();

            for (int i = 1; i < RefFileType_NR_OF_COLS; i++) {
                m_RefFileType[refFileTypeRow][i] = "";
            }

            refFileTypeRow++;
        }

        // Other passes reference file types
        getRefType();
        // get PF data
        getPFData();
    }
    /**
     * Makes meta matrix for referred files.
     * First part of the matrix are the referred files
     * then came the fields for the referred files.
     */
    public void makeMetaMatrix() {
        // print matrix
        eventLog.printMatrix(m_RefFileType, "REFERRED FILES", refFileTypeHeads);
        // make the matrix and get the matrix
        super.makeMetaMatrix();
    }

    /**
     * Gets referred file type (PF, JD, LF, JOIN or UNKNOWN).
     */
    private void getRefType() {
        String type = "";
        String pf = "";
        String loadPath = "";
        String defName = "";
        // Relies on the null sentinel row added by executeRequests.
        for (int row = 0; m_RefFileType[row][0] != null; row++) {
            // get db def
            String ref = m_RefFileType[row][0];
            type = "";
            pf = "";
            loadPath = "";
            defName = "";
            try {
                // Step one is to load the definition for the name itself. Success means JD or PF,
                // and both record the name itself as the physical file.
                defName = DEF_PACK + ".d" + ref;

                GenericDef def = (GenericDef) defCl.newInstance(defName);
                loadPath = defCl.getLoadedPath(defName);

                // if here type is PF or JD
                if (MetaData.isJD(ref)) {
                    type = "JD";
                } else {
                    type = "PF";
                }
                pf = ref;
            } catch (Throwable t1) {
                // parent LF
                // remove last 2 letters
                String pre = ref.substring(0, ref.length() - 2);
                defName = DEF_PACK + ".d" + pre;
                try {
                    GenericDef def = (GenericDef) defCl.newInstance(defName);
                    pf = pre;
                    loadPath = defCl.getLoadedPath(defName);
                    if (MetaData.isJoin(ref)) {
                        type = "JOIN";
                    } else {
                        type = "LF";
                    }
                } catch (Throwable t2) {
                    // type stays empty and becomes UNKNOWN below
                }
            }

            if (type.equals("")) {
                type = "UNKNOWN";
            }

            // place ref file types into matrix
            m_RefFileType[row][1] = type;
            m_RefFileType[row][2] = pf;
            // The load path column keeps "" when no definition was found.
            if(!loadPath.equals(""))
                m_RefFileType[row][RefFileType_LOAD_PATH] = loadPath;
        }
    }

    /**
     * Gets PF field information and places them in m_RefFileCacheMatrix.
     * The db definition class of each known referred file is loaded;
     * failures are logged.
     */
    private void getPFData() {
        for (int row = 0; m_RefFileType[row][0] != null; row++) {
            // check if unknown
            if (!m_RefFileType[row][1].equals("UNKNOWN")) {
                String table = m_RefFileType[row][2];
                try {
                    GenericDef def = (GenericDef) defCl.newInstance(DEF_PACK +
                            ".d" + table);
                    getPFData(def, table);
                    // added to matrix
                } catch (Throwable t) {
                    // could not load
                    m_Logg.Eprintln(m_CurrentPgmName, "XMLRefFileInfo",
                                    "getFPData",
                                    "Couldn't get metadata for table " + table,
                                    t);
                }
            }
        }
    }

    /**
     * Puts PF field information into the RefFileMatrix.
     *
     * @param def
     * @param table
     */
    private void getPFData(GenericDef def, String table) {
        // Passed as the format argument to every def call. getFieldByteLength takes it first and
        // the field index second.
        final int LF = 0;
        // for each field
        for (int i = 0; i < def.getNrOfFields(LF); i++) {
            // table
            m_RefFileCacheMatrix[nrOfPFFields][0] = table;
            // field
            String fldi = def.getFieldName(i, LF);
            m_RefFileCacheMatrix[nrOfPFFields][1] = fldi;
            // type
            String fldt = getDBDataType(def.getFieldType(i, LF));
            m_RefFileCacheMatrix[nrOfPFFields][2] = fldt;
            // byte length
            m_RefFileCacheMatrix[nrOfPFFields][3] = ((fldt.equals("A"))? // if alpha divide with 2 to get char length
                    ((def.getFieldByteLength(LF, i) / 2) +
                     "") : def.getFieldByteLength(LF, i) + "");

            // numeric fields only
            int fldd = 0;
            int fldp = 0;
            // Digits and decimals are read only for P fields; alpha fields get 0 and 0.
            if (fldt.equals("P")) {
                fldd = def.getFieldLength(i, LF);
                fldp = def.getFieldNrOfDecimals(i, LF);
            }

            //OWN GENERIC ATTR
            m_RefFileCacheMatrix[nrOfPFFields][4] = fldd + "";
            m_RefFileCacheMatrix[nrOfPFFields][5] = fldp + "";

            m_RefFileCacheMatrix[nrOfPFFields][6] = ""; // ref file
            m_RefFileCacheMatrix[nrOfPFFields][7] = ""; // ref field
            m_RefFileCacheMatrix[nrOfPFFields][8] = def.getPrefix();
            m_RefFileCacheMatrix[nrOfPFFields][9] = "PF"; // for xml it is always pf

            nrOfPFFields++;
        }
    }

    /**
     * Get data type for db def
     *
     * @param type
     *
     * @return character A or P
     */
    private String getDBDataType(int type) {
        // Type 0 maps to A; every other type maps to P.
        return ((type == 0) ? "A"
                            : "P");
    }
}
