/*
 * Reads one program's display definition from XML view files and turns it into three string
 * matrices: panel fields (DSPData), list columns (DSVari) and record formats (RecFormats).
 * loadMeta or testMeta calls initMeta first, which loads the IProgram and creates the program's
 * generated display class. It then resets the reference-file info, runs the three build methods
 * and resolves the referenced files. Every build method reads the program object, and
 * buildDSPDataMatrix also reads the display instance, so neither can run before initMeta has
 * succeeded. While building, the methods queue referenced file names in m_RefInfo, and those are
 * resolved only after all three builds are done.
 */
package tools.generator.dsp;

import com.intentia.mc.metadata.field.FieldCompare;
import com.intentia.mc.metadata.field.IField;
import com.intentia.mc.metadata.panel.IArray;
import com.intentia.mc.metadata.panel.IPanel;
import com.intentia.mc.metadata.program.IProgram;
import com.intentia.mc.metadata.programloader.IProgramLoader;
import com.intentia.mc.metadata.programloader.ProgramLoaderFactory;
import com.intentia.mc.metadata.view.ICaption;
import com.intentia.mc.metadata.view.ICheckBox;
import com.intentia.mc.metadata.view.IComboBox;
import com.intentia.mc.metadata.view.IConstraints;
import com.intentia.mc.metadata.view.IEntryField;
import com.intentia.mc.metadata.view.IList;
import com.intentia.mc.metadata.view.IListColumn;
import com.intentia.mc.metadata.view.IListView;
import com.intentia.mc.metadata.view.IViewPanel;
import com.intentia.mc.util.AppInit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import mvx.dsp.common.GenericDSP;

import tools.generator.common.Logg;

/**
 * A class to generate meta data for a program.
 * This version gets metadata from xml files.
 */
public class XMLMetaData extends MetaData {
    /**
     * Read from UserInput.getDataSource() at construction and passed to the program loader as the
     * location of the XML view definitions.
     */
    String xmlLoadPath; // where to find xml files
    /**
     * Stays null until initMeta loads it; every build method dereferences it without a check.
     */
    IProgram program = null; // intentia object from xml
    /**
     * The display class name is formed as this package plus the program name plus "DSP", so a
     * program PGM001 loads mvx.dsp.obj.PGM001DSP.
     */
    private static final String DSP_PACK = "mvx.dsp.obj"; //packages for cl loading
    ClassLoader dspCl; // for loading displays
    /**
     * Set by initMeta; getOldMessIds reads field names and message ids from it.
     */
    GenericDSP dsp = null; // display to test
    /**
     * Version of program.
     */
    public static final String        version            
                     = "$Revision: /main/DEV_12/SP_12.4.6/6 $";
    
    
    /**
     * Creates a new instance of XMLMetaData.
     * 
     * @param logg DSPLogg
     * @param eventLogg Logg
     */
    public XMLMetaData(DSPLogg logg, Logg eventLogg) {
        super(logg, eventLogg);
        // Shared with the build methods, which queue referenced file names on it through
        // addRequest.
        m_RefInfo = new XMLRefFileInfo(logg, eventLogg);
        xmlLoadPath = UserInput.getDataSource();
        AppInit.initialize();
        dspCl = ClassLoader.getSystemClassLoader();
    }

    // INHERIT METHODS //////////////////////////////////////////////////////////

    /**
     * Builds a dsp meta data matrix.
     * With the data placed in the program and rpgargs matrices.
     * Result is placed in the m_DSPDataMatrix.
     *
     * @return false if problem
     */
    protected boolean buildDSPDataMatrix() {
        // Fixed capacity of 2000 rows; this method fills columns 0 to 13, and rows past the last
        // field stay null.
        String[][] m = new String[2000][24];
        // get panels
        String[] panelNames = program.getPanelNames();
        // Sorting gives a stable, alphabetical panel order in the matrix.
        Arrays.sort(panelNames);

        int row = 0;
        // Fields of each panel are ordered with FieldCompare before positions are assigned, so the
        // running position follows that order.
        FieldCompare fc = new FieldCompare(0);
        // Built once from the display instance and looked up by field name for each row.
        HashMap oldMessIds = getOldMessIds();
        // for each
        for (int i = 0; i < panelNames.length; i++) {
            String panelName = panelNames[i];
            // skip messi protocol
            if (!isMEProtocol(panelName)) {
                // get needed objects foreach loop, not the most effective but simple
                IPanel panel = program.get(panelName);
                IViewPanel viewPanel = program.getViewPanel(panelName);
                viewPanel.getEntryFields();
                Object[] fields = panel.getFieldArray();
                Arrays.sort(fields, fc);
                HashMap types = getFieldTypes(viewPanel);
                // One-based start position of each field within its panel record; each field
                // advances it by its length, so fields of length 6 and 10 get positions 1 and 7.
                int pos = 1;

                // for each field in current panel
                for (int j = 0; j < fields.length; j++) {
                    IField field = (IField) fields[j];
                    m[row][0] = panelName;
                    //userx is PXFKEY
                    String fldi = ((field.getName().equals("PXFKEY"))?"WW.PXFKEY":field.getName());                    
                    m[row][1] = fldi;
                    m[row][2] = getDSPDataType(field.getType());
                    m[row][3] = field.getLength() + "";
                    // Alpha fields (type 0) get "0" for both digits and decimals; numeric fields
                    // take them from the field.
                    m[row][4] = (field.getType() == 0) ? "0"
                                                       : (field.getNumberOfDigits()
                                                          + "");
                    m[row][5] = (field.getType() == 0) ? "0"
                                                       : (field.getNumberOfDecimals()
                                                          + "");
                    m[row][6] = pos + "";
                    String type = (String) types.get(fldi);
                    // A field not found on any view control of the panel defaults to "H"; "B" and
                    // "O" come from getFieldTypes.
                    m[row][7] = (type == null) ? "H" : type;
                    // get ref field info
                    String refFile = field.getRefFile();
                    String refField = field.getRefField();

                    // A reference is kept only when the file name is non-blank, the reference
                    // field equals the field's own name, and isMVXFRF rejects the file; otherwise
                    // both columns are blanked and nothing is queued.
                    if ((refFile == null) || refFile.trim().equals("")
                            || !refField.equals(fldi) || isMVXFRF(refFile)) {
                        refFile = "";
                        refField = "";
                    } else {
                        m_RefInfo.addRequest(refFile);
                    }

                    m[row][8] = refFile;
                    m[row][9] = refField;
                    // get old msg id
                    m[row][10] = (String) oldMessIds.get(fldi);

                    // get array info
                    String arrayName = "";
                    String arrayIndex = "";
                    IArray[] arrays = panel.getArrays();

                    // Every array of the panel is scanned; if the field appears in more than one,
                    // the last match wins, and the index is zero-based, so the third entry gives
                    // "2".
                    if (arrays != null) {
                        for (int k = 0; k < arrays.length; k++) {
                            String[] arrayFields = arrays[k].getArrayFields();

                            for (int l = 0; l < arrayFields.length; l++) {
                                if (arrayFields[l].equals(field.getName())) {
                                    arrayName = arrays[k].getName();
                                    arrayIndex = l + "";
                                }
                            }
                        }
                    }

                    m[row][11] = arrayName;
                    m[row][12] = arrayIndex;
                    // The Java type is derived from the type, length, digits, decimals and name
                    // already stored in this row, so those columns must be filled first.
                    m[row][13] = "" + getJavaType(m[row][2], m[row][3], m[row][4],
                                               m[row][5], m[row][1]);
                    m[row][13] = m[row][13].trim();
                    pos += field.getLength();
                    row++;
                }
            }
        }

        // The full 2000-row matrix, with trailing null rows, becomes the result.
        m_DSPDataMatrix = m;

        return true;
    }

    /**
     * Builds DS matrix.
     *
     * @return false if problem
     */
    protected boolean buildDSVariMatrix() {
        // Column 26 holds a numeric sort key used only by sortMatrix below.
        String[][] m = new String[2000][27];

        int row = 0;

        // Only type-0 panels are considered, and only those with a list add rows.
        ArrayList cfs = getControlFormats();

        for (int i = 0; i < cfs.size(); i++) {
             String cf = (String) cfs.get(i);
             IViewPanel vp = program.getViewPanel(cf);
             IList list = vp.getList();

             if (list != null) {
                 String sf = list.getSubfile();
                 IListView[] listViews = list.getListViews();

                 for (int j = 0; j < listViews.length; j++) {
                     IListView listView = listViews[j];
                     int rowTypeCount = listView.getRowTypeCount();
                     // Row-type number: it stays 0 when there is one row type and no row-type
                     // field; otherwise it counts 1, 2, 3 for the first, second and third row
                     // types.
                     int gult = 0;
                     
                     for (int k = 0; k < rowTypeCount; k++) {
                         IListColumn[] columns = listView.getListColumns(k);

                         if ((rowTypeCount > 1)
                                 || (list.getRowTypeField() != null)) {
                             ++gult;
                         }
                         
                         for (int l = 0; l < columns.length; l++) {
                             IListColumn column = columns[l];
                             // Columns without a name produce no row.
                             if(column.getName() != null)
                               {
                               m[row][0] = sf;
                               m[row][1] = column.getSplitField();
                               m[row][2] = column.getName();

                               IConstraints cons = column.getConstraints();
                               // "A" is used when the column has no constraints to supply a type.
                               String fldt = "A";
                               if (cons != null) {
                                   fldt = getDSPDataType(cons.getType());
                               }
                               m[row][3] = fldt;

                               int length = 0;
                               // A column whose name differs from its split field is a part of
                               // that field and uses the split size; otherwise it takes the full
                               // column width.
                               if (!column.getName().equals(column.getSplitField() ) ) {
                                   length = column.getSplitSize();
                               } else {
                                   length = column.getWidth();
                               }
                               m[row][4] = length + "";

                               m[row][5] = column.getSplitPos() + "";

                               // The view's visible condition applies to every column of that
                               // view, so all its rows carry the same indicator string.
                               String ind = convertToOldIndExp(listView.getVisibleCondition()).trim();
                               m[row][6] = ind;

                               m[row][7] = gult + "";

                               IEntryField ef = column.getEntryField();
                               String brft = "";
                               String bfld = "";
                               // A column with an entry field records the control format and the
                               // entry field's name; otherwise both columns are empty.
                               if (ef != null) {
                                   brft = cf;
                                   bfld = ef.getName();
                               }
                               m[row][8] = brft;
                               m[row][9] = bfld;

                               String refFile = "";
                               String refField = "";
                               // A blank file name after trimming is stored but not queued for
                               // resolution.
                               if (column.getRefFile() != null) {
                                   refFile = column.getRefFile().trim();
                                   refField = column.getRefField().trim();
                                   if (!refFile.equals("")) {
                                       m_RefInfo.addRequest(refFile);
                                   }
                               }

                               m[row][10] = refFile;
                               m[row][11] = refField;
                               m[row][13] = ""; //javatype
                               m[row][14] = "";   //field

                               // Rows without an indicator expression get 1000, so the sort key
                               // always holds a number; other rows get the expression length.
                               m[row][26] = "" + ((ind.length() == 0)
                                                  ? 1000
                                                  : ind.length());
                               row++;
                            }
                         }
                     }
                 }
             }
        }

        // Sort keys in order: subfile, indicator length, indicator, row-type number, split field
        // and split position.
        sortMatrix(m, new int[] { 0, 26, 6, 7, 1, 5 },
                   new boolean[] { false, true, false, true, false, true },
                   new boolean[] { false, true, false, false, false, false });

        m_DSVariMatrix = m;

        return true;
     }

    /**
     * Builds RecFormats matrix.
     *
     * @return false if problem
     */
    protected boolean buildRecFormatsMatrix() {
        // Columns are the format name, the row-type field and the subfile name.
        String[][] m = new String[2000][3];
        String[] panelNames = program.getPanelNames();

        // for each panel
        int row = 0;

        for (int i = 0; i < panelNames.length; i++) {
            String panelName = panelNames[i];
            IPanel panel = program.get(panelName);

            // Protocol formats, names ending in "T0" and panels of type 1 produce no rows.
            if (!isMEProtocol(panelName) && !panelName.endsWith("T0")
                    && (panel.getType() != 1)) {
                // A control panel with a list adds two rows: the panel with its subfile in column
                // 2, then the subfile itself with any row-type field in column 1.
                if (panel.getType() == 0) {
                    // get control panel
                    IViewPanel vp = program.getViewPanel(panelName);
                    IList list = vp.getList();

                    if (list != null) {
                        String subFile = list.getSubfile();
                        m[row][0] = panelName;
                        m[row][2] = subFile;
                        // for Forms
                        row++;
                        m[row][0] = subFile;

                        String gultField = list.getRowTypeField();

                        if (gultField != null) {
                            m[row][1] = gultField;
                            // hack
                            GULT = gultField;
                            foundGULT = true;
                        }
                    }
                } else { // input panel
                    // Any panel type other than 0 and 1 gets a single row holding only its name.
                    m[row][0] = panelName;
                }

                row++;
            }
        }

        // Rows are reordered by format name only.
        sortMatrix(m, new int[] { 0 }, new boolean[1], new boolean[1]);

        m_RecFormatsMatrix = m;

        return true;
    }

    
    //OWN METHODS ///////////////////////////////////////////////////////////////

    /**
     * Checks if messi protocol.
     *
     * @param format
     *
     * @return if messi protocol
     */
    private boolean isMEProtocol(String format) {
        // These five format names are the message protocol formats that every build method skips.
        if (format.equals("MEAFOT")
                || format.equals("MEAFMT")
                || format.equals("MEACON")
                || format.equals("ICFCTL")
                || format.equals("ICFCMD")) {
            return true;
        }

        return false;
    }

    /**
     * Converts new ind exp to old way.
     * Example: IN81&!IN82 => 81N82
     *
     * @param exp
     *
     * @return converted exp
     */
    private String convertToOldIndExp(String exp) {
        if (exp != null) {
            // "&!" must be replaced before the single '!' and '&' characters, or "&!" would end up
            // as " N"; for example "IN81&IN82" gives "81 82" and "!IN83" gives "N83".
            exp = replace("IN", "", exp);
            exp = replace("&!", "N", exp);
            exp = exp.replace('!', 'N');
            exp = exp.replace('&', ' ');
        } else {
            // A missing condition becomes an empty string, which the DSVari builder turns into
            // sort key 1000.
            exp = "";
        }

        return exp;
    }

    /**
     * Converts dsp type to old dsp type
     *
     * @param type
     *
     * @return char A or S
     */
    private String getDSPDataType(int type) {
        // Only type 0 maps to "A"; every other type code maps to "S".
        return (type == 0) ? "A"
                           : "S";
    }


    public boolean loadMeta(Programs choosenPrograms) {
        boolean ok = true;
        // The program name comes from the Programs iterator's current entry and drives both the
        // XML load and the display class name.
        m_CurrentPgmName = choosenPrograms.getCurrPpmName();

        // On failure nothing is built, and the matrices keep whatever a previous program left in
        // them.
        boolean meta = initMeta();

        if (meta) {
            // reinit referordfileinfo
            m_RefInfo.reset(m_CurrentPgmName);

            // build the matrises
            buildDSPDataMatrix();
            buildDSVariMatrix();
            buildRecFormatsMatrix();
            // resolve refs
            m_RefInfo.executeRequests();
            // ins in all matrices
            insRefFileInfoInDSPData();

            // The returned status reflects only this merge; the build methods always return true,
            // and the DSPData merge result is not checked.
            ok = insRefFileInfoInDSVari();
        } else {
            ok = false;
        }

        return ok;
    }

    /**
     * Gets the names of the control panels.
     *
     * @return ArrayList of strings
     */
    private ArrayList getControlFormats() {
        // Type-0 panels in the loader's name order, without sorting.
        ArrayList cfs = new ArrayList();
        String[] panelNames = program.getPanelNames();
        for(int i = 0; i < panelNames.length; i++)
         {
             IPanel p = program.get(panelNames[i]);
             if(p.getType() == 0)
              {
                  cfs.add(panelNames[i]);
              }
         }

        return cfs;
    }

    /**
     * Extracts data type from the view panel.
     *
     * @param viewPanel
     *
     * @return hashmap of extracted data (key: field name, data: field type)
     */
    private HashMap getFieldTypes(IViewPanel viewPanel) {
        // Later puts overwrite earlier ones, so a name used both as an entry field and as a
        // caption ends up as "O" from the caption pass.
        HashMap types = new HashMap();

        // entry fields
        IEntryField[] entryFields = viewPanel.getEntryFields();

        if (entryFields != null) {
            for (int i = 0; i < entryFields.length; i++) {
                IEntryField ef = entryFields[i];
                String name = ef.getName();
                // Editable entries are "B", read-only ones are "O"; check boxes, combo boxes and
                // list columns follow the same rule.
                String type = "B";

                if (ef.isReadOnly()) {
                    type = "O";
                }

                if (name != null) {
                    types.put(name, type);
                }
            }
        }

        // caption fields
        ICaption[] captionFields = viewPanel.getCaptions();

        if (captionFields != null) {
            for (int i = 0; i < captionFields.length; i++) {
                String name = captionFields[i].getName();
                if (name != null) {
                    types.put(name, "O");
                }
            }
        }

        // check boxes
        ICheckBox[] checkBoxes = viewPanel.getCheckBoxes();

        if (checkBoxes != null) {
            for (int i = 0; i < checkBoxes.length; i++) {
                ICheckBox cb = checkBoxes[i];
                String name = checkBoxes[i].getName();
                if (name != null) {
                    String type = "B";

                    if (cb.isReadOnly()) {
                        type = "O";
                    }
                    types.put(name, type);
                }
            }
        }

        // combo boxes
        IComboBox[] comboBoxes = viewPanel.getComboBoxes();

        if (comboBoxes != null) {
            for (int i = 0; i < comboBoxes.length; i++) {
                IComboBox cb = comboBoxes[i];
                String name = cb.getName();
                if (name != null) {
                    String type = "B";
                    if (cb.isReadOnly()) {
                        type = "O";
                    }
                    types.put(name, type);
                }
            }
        }

        // lists

        // id list
        IList list = viewPanel.getList();
        if (list != null) {
            // View selectors are always "B", whatever their read-only state.
            IComboBox lvs = list.getViewSelector();
            if (lvs != null) {
                types.put(lvs.getName(), "B");
            }

            IEntryField lves = list.getViewEditSelector();
            if (lves != null) {
                types.put(lves.getName(), "B");
            }

            // id list views
            IListView[] listViews = list.getListViews();
            if (listViews != null) {
                for (int i = 0; i < listViews.length; i++) {
                    IListView lv = listViews[i];
                    // id list views columns
                    IListColumn[] listColumns = lv.getListColumns();
                    if (listColumns != null) {
                        for (int j = 0; j < listColumns.length; j++) {
                            IListColumn lc = listColumns[j];
                            IEntryField ef = lc.getEntryField();
                            if (ef != null) {
                                String name = ef.getName();
                                String type = "B";
                                if (ef.isReadOnly()) {
                                    type = "O";
                                }
                                types.put(name, type);
                            }
                        }
                    }
                }
            }
        }

        return types;
    }
    
    /**
     * Builds a map of field names to old message ids taken from the
     * display interface.
     * 
     * @return map of field name to message id
     */
    private HashMap getOldMessIds() {
        HashMap oldMessIds = new HashMap();
        // Needs the display instance set by initMeta.
        int  nrOfFields  = dsp.getNumberOfFields();
        String  field  = null;
        String  msgId  = null;
                    
        for (int i = 0; i < nrOfFields; i++) {
            field = dsp.getFieldName(i);
            // A NullPointerException from the display ends the scan and returns the ids collected
            // so far.
            try {
                msgId = dsp.getMessageId(i);
            } catch (NullPointerException n) {
                return oldMessIds;
            }
            // Fields without a message id are left out, so lookups for them give null.
            if (msgId != null) {
                oldMessIds.put(field, msgId);
            }
        }
        
        return oldMessIds;
    }
    
    /**
    * Intializes meta data.
    * This method is called in the loadMeta().
    *
    * @return true if meta is successfully loaded
    */
    private boolean initMeta()
    {
      // A loader is created and destroyed on every call.
      IProgramLoader loader = ProgramLoaderFactory.create();
      program = loader.loadProgram(xmlLoadPath, m_CurrentPgmName);
      ProgramLoaderFactory.destroy(loader);

      // If the program fails to load, the display class is not attempted.
      if( program == null)
        {
          m_Logg.Eprintln(m_CurrentPgmName,"XMLMetaData", 
          "initMeta", "Failed to load xml for program " );
          return false;
        }
      
      // load dsp interface
      try
       {
         dsp = (GenericDSP)dspCl.loadClass(
         DSP_PACK+"."+
         m_CurrentPgmName+"DSP").newInstance();
       }
       catch(Throwable t)
        {
          m_Logg.Eprintln(m_CurrentPgmName,"XMLMetaData", 
          "initMeta", "Failed to load display interface", t );
          return false;
        }
      
      return true;
    }
    
    /**
    * Test method for getting meta data.
    *
    * @param programName
    *
    * @return true if meta is successfully loaded
    */
    public boolean testMeta(String programName)
    {
       // Takes the name directly instead of from a Programs iterator.
       m_CurrentPgmName = programName;
       // Like loadMeta, this returns false when initMeta fails. Otherwise it returns true and
       // also calls makeMetaMatrix.
       if (!initMeta()) {
           return false;
       }
       
       // reinit referordfileinfo
       m_RefInfo.reset(m_CurrentPgmName);

       // build the matrises
       buildDSPDataMatrix();
       buildDSVariMatrix();
       buildRecFormatsMatrix();
       // resolve refs
       m_RefInfo.executeRequests();
       // ins in all matrices
       insRefFileInfoInDSPData();
       insRefFileInfoInDSVari();
       // Unlike loadMeta, this also builds the final meta matrix, and it ignores the DSVari merge
       // result.
       makeMetaMatrix();

       return true;

    }

    /**
     * Test main.
     * Tests meta gen.
     *
     * @param args String[]
     */
    public static void main(String[] args)
    {
      String xmlLoadPath = "\\\\fileserver.example\\mne_data\\ViewDefinitions\\viewDef_1242S";
      String defClassPath =  "M:\\\\SW\\m04_blank_12\\work\\bindbg;M:\\\\SW\\m04_blank_12\\release0\\bindbg;M:\\\\SW\\m04_blank_12\\delivery\\bindbg";
      UserInput.m_OutDir = "c://user//proj//moske//dsp//";
      // The program name is the first argument; running without arguments throws
      // ArrayIndexOutOfBoundsException.
      String program = args[0];

      /** init logg facilities **/
      DSPLogg logg = new DSPLogg();
      // Turns on metadata dumping for the test run.
      Const.dumpMeta = true; // dump 
      Logg eventLogg = new Logg("Version: 1.21");
      // The event log is opened before the metadata object uses it.
      eventLogg.newLogg();

      // Get meta data obj and test
      XMLMetaData metaData = new XMLMetaData(logg, eventLogg);
      // The result is ignored; failures show up only in the logs.
      metaData.testMeta(program);
    }
}
