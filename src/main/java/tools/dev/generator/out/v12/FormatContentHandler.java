/*
 * Turns each RecordFormat element into a RecordFormat type attached to the output type, and hands
 * each nested Fields element to a new FieldContentHandler. The two handlers take turns on the same
 * parser. This one installs a field handler when Fields starts, that handler restores this one
 * when Fields ends, and this one restores its own parent when RecordFormats ends. Stream names are
 * collected in a shared list so every format gets a stable index. Exceptions while reading a
 * format are logged and parsing goes on.
 */
package tools.dev.generator.out.v12;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

import tools.dev.generator.Main;
import tools.dev.generator.Model;

public class
FormatContentHandler
    extends DefaultHandler
{
    XMLReader parser;
    DefaultHandler parentHandler;
    Model.Type view = null;
    Model.Type out = null;
    Model model = null;
    int offset;
    ArrayList allFields;
    ArrayList allTablesV12;
    ArrayList streamNames;

    public FormatContentHandler(Model struct, DefaultHandler parentHandler, Model.Type out, XMLReader parser, ArrayList allFields, ArrayList allTablesV12, ArrayList streamNames)
    {
        model = struct;
        this.out = out;
        this.parentHandler = parentHandler;
        this.parser = parser;
        offset = 0;
        this.allFields = allFields;
        this.allTablesV12 = allTablesV12;
        this.streamNames = streamNames; 
    }

    Model.Type recordFormat = null;
    boolean skip = false;
    public static final String version = "$Revision: /main/DEV_12/SP_12.4.6/1 $";

    public void
    startElement(String uri, String element, String qName, Attributes attr)
    {
        try
        {
            if (element.equals("RecordFormat"))
            {
                view = model.getType("RecordFormat");
                String name = attr.getValue("Name");
                view.putAttrib("name", name);
                // namesuffix is the last two characters of the name, so "ABC10" gives "10". A name
                // shorter than two characters throws here, and the catch below only logs it.
                view.putAttrib("namesuffix", name.substring(name.length() -2));
                view.putAttrib("recordFormattype", attr.getValue("RecordFormattype"));
                view.putAttrib("description", attr.getValue("Description"));
                out.putAttrib("recordFormats", view);
                String stream = attr.getValue("StreamName");
                if(stream != null)
                {
                    stream = stream.trim();
                    // The trimmed stream name is added only once, so streamindex is its position
                    // in first-seen order across all formats. Streams "S1", "S2", "S1" give
                    // indexes 0, 1, 0.
                    if(streamNames.contains(stream) == false)
                    {
                        streamNames.add(stream);    
                    }
                    view.putAttrib("streamsuffix", stream.substring(stream.length() - 2));
                    int index = streamNames.indexOf(stream);
                    view.putAttrib("streamindex", "" + index);
                }
            }
            else if (element.equals("Fields"))
            {
                // A Fields element that comes before any RecordFormat is ignored. Later Fields
                // elements go to the most recent format.
                if (view != null)
                {
                    //Generate new FieldContentHandler ContentHandler
                    parser.setContentHandler(new FieldContentHandler(model, this, view, parser, allFields, allTablesV12));
                }
            }
        }
        catch (Exception e)
        {
            Main.log.error("", e);
        }
    }        

    public void
    endElement(String uri, String element, String qName)
    {
        if (element.equals("RecordFormats"))
        {
            parser.setContentHandler(parentHandler);
        }
    }
}
