/*
 * Builds one field type per Field element of a record format and hands control back when the
 * enclosing Fields element ends. Its parent handler installs it and passes itself, the target
 * format type and the shared parser. startElement fills each field from its attributes, derives a
 * Java type, alias names and indicator expressions, and attaches the field to the format;
 * endElement puts the parent back on the parser. allFields and allTablesV12 are caller-owned
 * lists. As passed from FormatContentHandler, they collect every field and each distinct reference
 * table across all formats. Any failure while reading a field is rethrown as a RuntimeException
 * that carries only the message.
 */
package tools.dev.generator.out.v12;

import java.lang.reflect.Field;
import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

import tools.dev.generator.Indicator;
import tools.dev.generator.Model;

public class
FieldContentHandler
    extends DefaultHandler
{
    XMLReader parser;
    DefaultHandler parentHandler;
    Model.Type field = null;
    Model.Type out = null;
    Model model = null;
    int offset;
    ArrayList allFields;
    ArrayList allTablesV12; 
    
    public FieldContentHandler(Model struct, DefaultHandler parentHandler, Model.Type out, XMLReader parser, ArrayList allFields, ArrayList allTablesV12)
    {
        model = struct;
        this.out = out;
        this.parentHandler = parentHandler;
        this.parser = parser;
        offset = 0;
        this.allFields = allFields;
        this.allTablesV12 = allTablesV12;
    }

    public static final String version = "$Revision: /main/DEV_12/SP_12.4.6/1 $";

    public void
    startElement(String uri, String element, String qName, Attributes attr)
    {
        try
        {
            if (element.equals("Field"))
            {
                //set values to field and add them to table
                field = model.getType("OUTField");
                String name = attr.getValue("Name");
                field.putAttrib("name", name);
                field.setCompareKey("name");
                
                // eventually alias name for DSUSS, PATIM, PADAT, ZD fields
                if (name.length() > 2)
                {
                    if(name.equals("DSUSS"))
                    {
                        field.putAttrib("nameinversion12", "PB.DSUSS");    
                    }
                    if(name.equals("PATIM"))
                    {
                        field.putAttrib("nameinversion12", "PB.PATIM");    
                    }
                    if(name.equals("PADAT"))
                    {
                        field.putAttrib("nameinversion12", "PB.PADAT");    
                    }
                    if(name.startsWith("ZD"))
                    {
                        field.putAttrib("nameinversion12", "PB.LDAZD." + name.substring(2));    
                    }
                }

                // The alias falls back to the plain name when OverriddenName is missing or empty.
                String ovrName = attr.getValue("OverriddenName");
                if (ovrName == null || ovrName.equals(""))
                {
                    ovrName = name;
                }
                field.putAttrib("aliasname", ovrName);

                String dataType = attr.getValue("Datatype");
                // Only the exact text "Char" counts as character data, and every other Datatype is
                // stored as decimal. A missing Datatype fails here.
                field.putAttrib("datatype", dataType.equals("Char")?"string":"decimal");

                // Length and Decimals are both required integers. A missing or non-numeric value
                // raises NumberFormatException, which the catch below turns into a
                // RuntimeException.
                int length = Integer.parseInt(attr.getValue("Length"));
                field.putAttrib("length", ""+length);

                int decimals = Integer.parseInt(attr.getValue("Decimals"));
                field.putAttrib("decimals", ""+decimals);

                String editCode = attr.getValue("EditCode");
                if (editCode != null)
                {
                    editCode = editCode.trim();
                }

                // Only a present edit code is trimmed; a missing one is stored as null.
                field.putAttrib("editcode", editCode);
                String visinds = attr.getValue("VisibilityIndicators");
                String unvisinds = attr.getValue("InvisibilityIndicators");
                // Two forms of the same visibility rule are stored. One is run through
                // Indicator.parse with an empty replacement; the other has its IN references
                // renamed through Indicator.replace.
                field.putAttrib("visibilityIndicators", getIndicators(visinds , unvisinds, ""));
                field.putAttrib("visibilityIndicatorsV12", getIndicatorsV12(visinds , unvisinds));

                // add reference to database field definition if available
                String refTable = attr.getValue("ReferenceFile");
                String refField = attr.getValue("ReferenceField");
                if (refTable != null && refTable.length() > 0)
                {
                    // Each referenced table name is recorded once in the shared list, in
                    // first-seen order.
                    if(allTablesV12.contains(refTable) == false)
                    {
                        allTablesV12.add(refTable);
                    }
                    field.putAttrib("databaseRef", refTable);
                    field.putAttrib("fieldRef", getRefFieldName(refTable, refField));
                }

                // A Char field of length 1 becomes char, and a longer one MvxString. A numeric
                // field without decimals becomes int below length 10, long from 10 to 18 and
                // double above 18, so lengths 9, 12 and 19 give int, long and double. Any decimals
                // give double.
                if (dataType.equals("Char"))
                {
                    if (length == 1)
                    {
                        field.putAttrib("javadatatype", "char");
                    }
                    else
                    {
                        field.putAttrib("javadatatype", "MvxString");
                    }
                }
                else // Numeric
                {
                    if (decimals == 0)
                    {
                        if(length < 10)
                        {
                            field.putAttrib("javadatatype", "int");
                        }
                        else if(length > 18)
                        {
                            field.putAttrib("javadatatype", "double");
                        }
                        else
                        {
                            field.putAttrib("javadatatype", "long");
                        }
                    }
                    else // decimals > 0
                    {
                        field.putAttrib("javadatatype", "double");
                    }
                }

                out.putAttrib("fields", field);
                allFields.add(field);
            }
        }
        catch (Exception e)
        {
            throw new RuntimeException(e.getMessage());
        }
    }        

    public void
    endElement(String uri, String element, String qName)
    {
        if (element.equals("Fields"))
        {
            // Putting the parent back lets it receive the rest of the document, including later
            // RecordFormat elements. Without this, all further events would stay with this
            // handler.
            parser.setContentHandler(parentHandler);
        }
    }

    /**
     * Loads the class "mvx.db.def.d" plus the table name by reflection and reads its static names
     * field. If that field is a String[][], the first two characters of its first entry become a
     * prefix that is stripped from refField, so prefix "AB" turns "ABCODE" into "CODE". Otherwise
     * the prefix is empty and refField comes back unchanged. A missing class, a missing names
     * field or a null refField ends in a RuntimeException.
     */
    private String 
    getRefFieldName(String refTable, String refField)
    {
        try
        {
            final Class
                cl = Class.forName("mvx.db.def.d" + refTable);

            final Field
                fld = cl.getDeclaredField("names");

            Object names =  fld.get(null);
            String prefix = "";
            if(names instanceof String[][])
            {
                prefix = ((String[][])names)[0][0].substring(0, 2);
            }
            
            if(refField.startsWith(prefix) == false)
            {
                return refField;
            }
            else
            {
                return refField.substring(prefix.length());
            }
        }
        catch (ClassNotFoundException e)
        {
            throw new RuntimeException("Class not found: mvx.db.def.d" + refTable);
        }
        catch (Exception e)
        {
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
     * Renames "IN" to "PB.IN" in each list through Indicator.replace, then combines the lists.
     * With both present the result is "(vis)&& !(invis)"; with only the invisible list it is "
     * !(invis)"; with only the visible list it is that list itself. With neither, the result is an
     * empty string, not null.
     */
    private static String
    getIndicatorsV12(String visible, String unvisible)
    {
        String tmpIndLetVis = "IN";
        String tmpIndLetVisNew = "PB." + tmpIndLetVis;
        
        if (visible != null && !visible.equals(""))
        {
            visible = Indicator.replace(visible, tmpIndLetVis, tmpIndLetVisNew);
        }
        if (unvisible != null && !unvisible.equals(""))
        {
            unvisible = Indicator.replace(unvisible, tmpIndLetVis, tmpIndLetVisNew);
        }
        String indicators = "";
        if (visible != null && !visible.equals(""))
        {
            indicators = visible;
        }
        if (unvisible != null && !unvisible.equals(""))
        {
            if (!indicators.equals(""))
            {
                indicators = "("+indicators+")" + "&&";
            }
            indicators += " !("+unvisible+")";
        }
        return indicators;
    }

    /**
     * Combines the lists the same way as getIndicatorsV12 but without renaming, then passes the
     * result through Indicator.parse with the given replacement. Returns null when both lists are
     * missing or empty.
     */
    private static String
    getIndicators(String visible, String unvisible, String replacement)
    {
        if ((visible == null || visible.equals("")) && (unvisible == null || unvisible.equals("")))
        {
            return null;
        }

        String indicators = "";
        if (visible != null && !visible.equals(""))
        {
            indicators = visible;
        }
        if (unvisible != null && !unvisible.equals(""))
        {
            if (!indicators.equals(""))
            {
                indicators = "("+indicators+")" + "&&";
            }
            indicators += " !("+unvisible+")";
        }
        indicators = Indicator.parse(indicators, replacement);

        return indicators;
    }

    /**
     * Main method for testing.
     **/
    public static void main(String[] args)
    {
        // Prints the parsed form of a sample visible expression, with no invisible list and an
        // empty replacement.
        System.out.println(getIndicators("(IN91 && !IN92) && !(IN93 |IN94 | IN95)", "", ""));
    }
}
