/*
 * Fills Java source templates by replacing tags in the text. The constructor copies two fixed
 * templates, a definition class and a data class, into working strings. setDef and setData then
 * replace tags in those strings with generated text, and getReadyDef and getReadyData return the
 * result. Separately, createOldDef reads an existing source file for the current physical file
 * from Constants.OLDSource. It rewrites the file's package line and inserts the tags %37 and %38,
 * so setOldDef can fill them before getOldReadyDef is called.
 */
package tools.generator.db;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Date;

public class Interface {
    
    public String version = Constants.version;

    Date creationDate;

    private String DataUnderWork;

    private String DefUnderWork;

    private String OldDefUnderWork;

    /**
     * The logg argument is not used. The field initializers for definition and data run before
     * this body, so their template text is already in place when it is copied here. That text
     * includes Constants.comment and Constants.versionString as they stood at that moment.
     */
    public Interface(MDBLogg logg) {
        super();
        creationDate= new Date();
        DataUnderWork = new String(data);
        DefUnderWork = new String(definition);
    }

    public void createOldDef() {
        FileReader oldDef = null;
        // The path is OLDSource, a separator, the letter d, the current physical file name and
        // .java. If the file is missing, the stack trace is printed and OldDefUnderWork stays
        // null.
        String file = "" + Constants.OLDSource + File.separator + "d" + Format.currPFName + ".java";
        try {
            oldDef = new FileReader(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return;
        }
        BufferedReader br = new BufferedReader(oldDef);
        String line = "";
        StringBuffer buf = new StringBuffer();
        // line starts as an empty string, so the first append adds nothing. Each line read is
        // edited and then appended on the next pass, and the loop ends when readLine returns null.
        while (line != null) {
            buf.append(line);
            try {
                line = br.readLine();
                if (line != null) {
                    if (line.indexOf("package mvx.db.def;") >= 0) {
                        line = "package mvx.dbo.def;\n";
                    } else if (line.indexOf("public d") > 0) {
                        line = "%37\n" + line;
                    } else if (line.indexOf("init(") > 0) {
                        line = line + "\n%38";
                    }
                    line = line + "\n";
                }
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
        try {
            br.close();
        } catch (IOException e2) {
            e2.printStackTrace();
        }
        OldDefUnderWork = buf.toString();
    }

    public String getReadyData() {
        return DataUnderWork;
    }

    public String getReadyDef() {
        return DefUnderWork;
    }

    public String getOldReadyDef() {
        return OldDefUnderWork;
    }

    public void setData(String tag, String value) {
        int index = 0;
        // Each U+00A4 currency sign in value becomes R first. Each found tag is then replaced, and
        // the search starts again from the beginning of the text. For example, tag %70 in
        // "a%70b%70" with value "x" gives "axbx".
        value = value.replace('\u00a4','R');
        for (index = DataUnderWork.indexOf(tag); index != -1; index = DataUnderWork.indexOf(tag)) {
            DataUnderWork = DataUnderWork.substring(0, index) + value
                    + DataUnderWork.substring(index + tag.length());
        }
    }

    public void setDef(String tag, String value) {
        int index = 0;
        value = value.replace('\u00a4','R');
        for (index = DefUnderWork.indexOf(tag); index != -1; index = DefUnderWork.indexOf(tag)) {
            DefUnderWork = DefUnderWork.substring(0, index) + value
                    + DefUnderWork.substring(index + 3);
        }
    }

    /**
     * Works on the text built by createOldDef, which must run first. Without an old source file
     * there is no text and nothing is done.
     */
    public void setOldDef(String tag, String value) {
        int index = 0;
        if (OldDefUnderWork == null)
            return;
        value = value.replace('\u00a4','R');
        for (index = OldDefUnderWork.indexOf(tag); index != -1; index = OldDefUnderWork
                .indexOf(tag)) {
            OldDefUnderWork = OldDefUnderWork.substring(0, index) + value
                    + OldDefUnderWork.substring(index + 3);
        }
    }

    // //////////////////////////////////////////////////////////////////
    // DEFINITION
    // //////////////////////////////////////////////////////////////////
    private final String definition = "%VR%10%20%22%24%25%30%90%91%92%35%40%50%69%60%61%62%63%65%68%82%23%75%78\t" +
            "public static String comment = \"" + Constants.comment + "\";\n" +
            "\tpublic static String version = \"" + Constants.versionString + 
            "\";\n" + "}\n";

    // ////////////////////////////////////////////////////////////////////
    // DATA
    // ////////////////////////////////////////////////////////////////////
    private final String data = "%VR%70%80%90%92%99%150%160%170%175%180%190%200%210%215%230%240%250%260%270%280%285%290%300\t" +
    	"public static String comment = \"" + Constants.comment + "\";\n" +
    	"\tpublic static String version = \"" + Constants.versionString + "\";\n" +
    	"}" +
    	"// END CLASS"+ 
    	"";

}// END CLASS INTERFACE
