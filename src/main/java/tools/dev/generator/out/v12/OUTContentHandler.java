/*
 * Builds the generator model's description of an OUTData document from SAX events, filling the
 * Type held in out with its name, description, pages, fields, tables and stream names. When a
 * RecordFormats element starts, parsing is handed to a FormatContentHandler that gets this handler
 * and the three shared lists. When OutData ends, the contents of those lists are turned into child
 * types of out. Page and PageRecordFormat elements nest page formats under the most recent Page.
 */
package tools.dev.generator.out.v12;

import java.util.ArrayList;
import java.util.Collections;

import org.xml.sax.Attributes;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

import tools.dev.generator.Main;
import tools.dev.generator.Model;
import tools.dev.generator.Model.Type;

public class OUTContentHandler extends DefaultHandler
{

    /**
     * Root type that every attribute read from the document is put on; getType returns it.
     */
    Type        out       = null;
    Model       model     = null;
    XMLReader   parser;

    /**
     * Field types collected across record formats; they are deduplicated and attached to out only
     * when OutData ends.
     */
    ArrayList   allFields   = null;

    ArrayList   allTablesV12 = null;
    ArrayList   streamNames= null;

    /**
     * Only this constructor creates the three shared lists and looks up the OUTData type; the
     * other takes the root type from the caller.
     */
    public OUTContentHandler(Model model, XMLReader parser)
    {
        this.parser = parser;
        this.model = model;
        out = this.model.getType("OUTData");
        allFields   = new ArrayList();
        allTablesV12 = new ArrayList();
        streamNames = new ArrayList();
    }

    public OUTContentHandler(Model model, Type out, XMLReader parser)
    {
        this.parser = parser;
        this.model = model;
        this.out = out;
    }

    /**
     * Holds the most recently started Page; it is not cleared at the end of a Page, so later page
     * formats attach to it.
     */
    Type page = null;
    public final static String version = "$Revision: /main/DEV_12/SP_12.4.6/2 $";

    public void startElement(String uri, String element, String qName, org.xml.sax.Attributes attr)
    {
        try
        {
            if (element.equals("OutData"))
            {
                String name = attr.getValue("Name");
                out.putAttrib("name", name);
                out.putAttrib("description", attr.getValue("Description"));
                // Each OutData name yields a stream name with a PF suffix, so an OutData named Inv
                // adds InvPF.
                streamNames.add(name + "PF");
            }
            else if (element.equals("RecordFormats"))
            {
                // The nested handler receives these lists and this handler, so the fields, tables
                // and stream names it finds end up here for endElement.
                parser.setContentHandler(new FormatContentHandler(model, this, out,
                    parser, allFields, allTablesV12, streamNames));
            }

            else if (element.equals("Page"))
            {
                page = model.getType("Page");
                page.putAttrib("name", attr.getValue("Name"));
                out.putAttrib("pages", page);
            }
            else if (element.equals("PageRecordFormat"))
            {
                // A PageRecordFormat seen before any Page is ignored.
                if (page != null)
                {
                    Type pform = model.getType("PageFormat");
                    pform.putAttrib("formatname", attr.getValue("Name"));
                    pform.putAttrib("streamname", attr.getValue("StreamName"));
                    pform.putAttrib("description", attr.getValue("Description"));
                    String listName = attr.getValue("ListName");
                    String lineName = attr.getValue("LineName");
                    String lineType = attr.getValue("LineType");
                    if (listName != null)
                        pform.putAttrib("listname", listName);
                    else
                        pform.putAttrib("listname", "");

                    if (lineName != null)
                        pform.putAttrib("linename",
                            lineName);
                    else
                        pform.putAttrib("linename",
                            "");

                    // A missing LineType becomes a single space, while missing ListName and
                    // LineName become empty strings.
                    if (lineType != null)
                        pform.putAttrib("linetype", lineType);
                    else
                        pform.putAttrib("linetype", " ");

                    page.putAttrib("pageFormats", pform);
                }
            }
        }
        catch (Exception e)
        {
            // Any exception is logged and the element's remaining attributes are skipped; parsing
            // goes on.
            Main.log.error("", e);
        }
    }


    public void endElement(String uri, String element, String qName)
    {
        // Only the end of OutData triggers the assembly; all other closing elements do nothing
        // here.
        if (element.equals("OutData"))
        {
            ArrayList used = new ArrayList();
            Type t = null;

            // Add each field only once per name and field reference
            Collections.sort(allFields);
            for (int i = 0; i < allFields.size(); i++)
            {
                t = (Type) allFields.get(i);
                String name = t.getAttribString("name");
                String ref = t.getAttribString("fieldRef");
                // The key joins name and fieldRef, so name Amt with fieldRef Tot gives AmtTot;
                // after sorting, the first field with a given key is kept and later ones are
                // dropped.
                if (!used.contains(name + ref))
                {
                    out.putAttrib("fields", t);
                    used.add(name + ref);
                }
            }

            if (allTablesV12 != null)
            {
                String tableName = null;
                Type table = null;
                for (int i = 0; i < allTablesV12.size(); i++)
                {
                    tableName = (String) allTablesV12.get(i);
                    table = model.getType("TableName");
                    table.putAttrib("name", tableName);
                    out.putAttrib("tables", table);
                }
            }

            if (streamNames != null && streamNames.size() > 0)
            {
                Type stream = null;
                String streamName = null;
                for (int i = 0; i < streamNames.size(); ++i)
                {
                    streamName = (String) streamNames.get(i);
                    // Each stream name becomes its own PageFormat with only streamname set.
                    stream = model.getType("PageFormat");
                    stream.putAttrib("streamname", streamName);
                    out.putAttrib("streamnames", stream);
                }
            }
        }
    }

    public Type getType()
    {
        return out;

    }
}
