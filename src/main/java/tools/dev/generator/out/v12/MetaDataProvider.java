/*
 * Supplies a generator with one model per XML description found in a set of library directories.
 * The calls run in this order: initArgs reads the libraries, name prefix and model resource from
 * properties, and init collects the matching file names. A loop then calls hasNext, followed by
 * getName and getModelType for the current entry. getModelType parses the file again on each call,
 * using OUTContentHandler on the Crimson SAX reader and taking the file from the first library
 * that holds it.
 */
package tools.dev.generator.out.v12;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

import tools.dev.generator.IMetaDataProvider;
import tools.dev.generator.Main;
import tools.dev.generator.Model;

public class
MetaDataProvider
    implements IMetaDataProvider
{
    /**
     * Index of the current entry in allOuts. It starts at -1, so the first hasNext moves it to 0.
     */
    int counter = -1;
    String[] xmllib = null;
    String outname = null;
    String structname = null;
    /**
     * Distinct base names, without ".xml", across all libraries in the order they were found.
     */
    Vector allOuts = new Vector();

    public static final String version = "$Revision: /main/DEV_12/SP_12.4.6/1 $";

    public Model.Type parse(Model.Type model, String fileName, Model struct)
    {
        try
        {
            XMLReader parser = XMLReaderFactory.createXMLReader(
                "org.apache.crimson.parser.XMLReaderImpl");

            OUTContentHandler ch = null;

            // Without a model type, the handler gets only the structure and parser; otherwise it
            // also receives the given type.
            if(model == null)
            {
                ch = new OUTContentHandler(struct, parser);
            }
            else
            {
                ch = new OUTContentHandler(struct, model, parser);
            }
            
            parser.setContentHandler(ch);

            parser.parse(fileName);

            Model.Type table = ch.getType();
            return table;
        }
        catch (SAXException e)
        {
            Main.log.error("", e);
        }
        catch (IOException e)
        {
            Main.log.error("", e);
        }
        // SAX and I/O errors are logged and return null.
        return null;
    }

    public Model.Type 
    createModel(String tabname)
    {
        Main.log.debug("CreatModel");

        MetaDataProvider p = new MetaDataProvider();
        Model struct = new Model();
        // A new Model is built from the model resource on every call, so no structure is shared
        // between generated units.
        struct.buildStructure(this.structname);

        //generate string with file
        Model.Type table = null;
        String fileName = tabname + 
                          ".xml";


        // Libraries are searched in the given order, and the first one holding tabname.xml wins.
        // If none holds it, table stays null.
        for (int k=0; k < this.xmllib.length; k++)
        {
            //try to read another version of xml in diff. lib
            File xmlFile = new File(this.xmllib[k]+File.separator+fileName);

            if (xmlFile.exists())
            {
                Main.log.info(" > "+fileName+" ("+this.xmllib[k]+")");
                table = p.parse(null, this.xmllib[k]+File.separator+fileName, struct);

                break;
            }
        }

        return table;
    }

    public String
    getUsage()
    {
        String usage = "usage: \n";
        usage += "  -xmllib <library>\n";
        usage += "  -name <name>\n";
        return usage;
    }

    public boolean 
    initArgs(Properties properties)
    {
        String xmllibTemp = (String) properties.get("xmllib");
        if (xmllibTemp == null)
        {
            return false;
        }

        // xmllib is a semicolon-separated list of directories. The name comes from "name" or, if
        // that is missing, from "outname".
        StringTokenizer st = new StringTokenizer(xmllibTemp, ";");
        this.xmllib  = new String[st.countTokens()];

        int lCounter = 0;
        while (st.hasMoreTokens())
        {
            this.xmllib[lCounter++] = st.nextToken();
        }

        outname = (String) properties.get("name");
        if (outname == null)
        {
            outname = (String) properties.get("outname");
        }

        structname = (String) properties.get("model");

        // A name of "true" is rejected like a missing one. "*" and "%" become the empty prefix,
        // which every file name starts with.
        if (this.xmllib == null || outname == null || this.xmllib.length == 0 || outname.equals("true"))
        {
            return false;
        }

        if (outname.equals("*") || outname.equals("%"))
        {
            outname = "";
        }

        for (int i = 0; i < this.xmllib.length; i++)
        {
            Main.log.debug(this.xmllib[i]);
            // Each library must be an existing directory; init checks this again.
            if (!(new File(this.xmllib[i]).isDirectory()))
            {
                Main.log.error("directory "+this.xmllib[i]+" doesn't exist!");
                return false;
            }
        }

        return true;
    }

    public boolean 
    init()
    {
        //create allOuts from EACH lib
        for (int j=0; j < xmllib.length; j++) 
        {
            File f = new File(xmllib[j]);
            if (!f.isDirectory())
            {
                return false;
            }

            FilenameFilter filter = new FilenameFilter()
            {
                public boolean accept(File dir, String name)
                {
                    // Accepts files whose name starts with the prefix and ends in ".xml", so
                    // prefix "AB" accepts "AB100.xml".
                    if (name.startsWith(outname) && 
                        name.endsWith(".xml"))
                    {
                        return true;
                    }

                    return false;
                }
            };

            String[] list = f.list(filter);
            for (int i = 0; i < list.length; i++)
            {
                //normalize
                String out = list[i].substring(0, list[i].indexOf(".xml"));
                if (!allOuts.contains(out) && list[i].indexOf(".xml") > 0)
                {
                    Main.log.debug("Generate "+list[i].substring(0, list[i].indexOf(".xml")));
                    allOuts.addElement(out);
                }
            }
        }
        return true;
    }


    public boolean hasNext()
    {
        Main.log.debug("hasNext: allOutsSize="+allOuts.size()+" counter="+counter);
        // Each call advances the cursor, so hasNext must run exactly once before each getName and
        // getModelType pair. Calling it twice skips an entry.
        if (allOuts.size() > ++counter)
        {
            return true;
        }

        return false;
    }

    public String 
    getName()
    {
        Main.log.debug("getName:"+(String)allOuts.get(counter)+".java");
        // Appends ".java" to the current base name, so "AB100" gives "AB100.java".
        return (String)allOuts.get(counter)+".java";
    }

    public Model.Type 
    getModelType()
    {
        return this.createModel((String)allOuts.get(counter));
    }

}
