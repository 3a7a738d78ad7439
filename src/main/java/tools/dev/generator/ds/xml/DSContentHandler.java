/*
 * Builds a "Table" model type from a SAX stream of Root and Field elements. The constructor
 * fetches the table type once. Each Field start then creates a field type, records its length and
 * a running offset, and hands the field to the table. Fields that carry an Array attribute are
 * also filed into per-array slot lists in arrayFields. When Root ends, the table gets its total
 * length and one Array type per collected array name, built from those slots. getType returns the
 * table once parsing is done.
 */
package tools.dev.generator.ds.xml;

import java.util.HashMap;
import java.util.Iterator;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import tools.dev.generator.Model;

public class
DSContentHandler
extends DefaultHandler
{
    public DSContentHandler(Model struct)
    {
        model = struct;
        table = model.getType("Table");
    }

    Model.Type table = null;
    Model.Type field = null;
    Model model = null;
    int nrFields = 0;
    /**
     * Start position of the next field. It is reset on Root start and advanced by each field's
     * length, so its last value is the record length.
     */
    int offset = 0;
    /**
     * Maps an array name to a fixed 100-slot array of field types. The slot is the zero-based
     * position taken from the field's Array attribute.
     */
    HashMap arrayFields = new HashMap();
    String status = null;

    public static final
    String version = "$Revision: /main/DEV_12/SP_12.4.6/3 $";

    public void
    startElement(String uri, String element, String qName, Attributes attr)
    {
        if (element.equals("Root"))
        {
            String fileName = attr.getValue("ClassName");
            String version = attr.getValue("Version");
            table.putAttrib("version", version);
            // ClassName is required. The name attribute is ClassName without its first character,
            // while filename keeps ClassName whole.
            table.putAttrib("name", fileName.substring(1));
            table.putAttrib("filename", fileName);
            
            String nameVarValue = fileName.substring(1);
            if (nameVarValue.length() >= 10 &&
                nameVarValue.charAt(6) == 'M' &&
                nameVarValue.charAt(7) == 'I' &&
                (nameVarValue.charAt(8) == 'R' ||
                nameVarValue.charAt(8) == 'S'))
            {
                nameVarValue = nameVarValue.substring(9);
            }
             
            table.putAttrib("namevarvalue", nameVarValue);
            offset = 0;
        }

        if (element.equals("Field"))
        {
            //set values to field and add them to table
            field = model.getType("DSField");
            field.putAttrib("name", attr.getValue("name"));
            field.putAttrib("datatype", attr.getValue("type"));
            // Length is required and must be an integer. Decimals is stored only when the
            // attribute is present, and then as its raw text.
            int length = Integer.parseInt(attr.getValue("length"));
            int decimals = 0;
            String dec = attr.getValue("decimals");
            if (dec != null)
            {
                decimals = Integer.parseInt(dec);
                field.putAttrib("decimals", ""+dec);
            }

            String array = attr.getValue("Array");
            if (array != null && !array.equals(""))
            {
                //the number of the field inside the array
                int arrayIndex = Integer.parseInt(array.substring(
                    array.indexOf(",")+1).trim()) - 1;
                String arrayName = array.substring(0, array.indexOf(","));

                Model.Type[] list = (Model.Type[])arrayFields.get(arrayName);
                if (list == null)
                {
                    //maximum 100 elements in an array
                    list = new Model.Type[100];
                    arrayFields.put(arrayName, list);
                }
                list[arrayIndex] = field;
            }
            field.putAttrib("length", ""+length);

            // Offsets are zero-based and cumulative. Lengths 5, 3 and 7 give offsets 0, 5 and 8
            // and leave offset at 15.
            field.putAttrib("offset", ""+offset);
            offset+= length;

            table.putAttrib("fields", field);
        }
    }

    public void
    endElement(String uri, String element, String qName)
    {
        if (element.equals("Root"))
        {
            // The final offset becomes the table length, which is 15 in the example above.
            table.putAttrib("length", ""+offset);
            if (arrayFields != null && arrayFields.size() > 0)
            {
                Model.Type array = null;
                Iterator arrayNames = arrayFields.keySet().iterator();
                HashMap hash = new HashMap();
                while (arrayNames.hasNext())
                {
                    // Empty slots are skipped. counter counts the filled slots, so each member is
                    // stored along with the running member count as length and its datatype as
                    // type.
                    int counter = 0;
                    String arrayName = (String)arrayNames.next();
                    array = model.getType("Array");
                    table.putAttrib("arrays", array);
                    array.putAttrib("name", arrayName);
                    //list of array fields
                    Model.Type[] list = (Model.Type[])arrayFields.get(arrayName);
                    if (list != null)
                    {
                        for (int i = 0; i < list.length; i++)
                        {
                            if (list[i] != null)
                            {
                                array.putAttrib("type", ""+list[i].getAttribString("datatype"));
                                counter++;
                                array.putAttrib("length", ""+counter);
                                array.putAttrib("arrayfields", list[i]);
                            }
                        }
                    }
                }
            }
        }
    }

    public Model.Type getType()
    {
        return table;
    }
}
