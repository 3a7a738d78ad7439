/*
 * Turns one XML description into one Java source file from the command line. main routes
 * commons-logging to the JDK logger and reads the output directory, source directory and structure
 * name from the arguments. It then builds the Model from a fixed model resource and parses
 * "<source>/<name>.xml" with DSContentHandler. Finally it renders a fixed template against the
 * resulting table into "<filename>.java" in the output directory. Parsing must come before the
 * writer is opened, because the file name comes from the parsed table.
 */
package tools.dev.generator.ds.xml;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

import org.apache.commons.logging.LogFactory;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

import tools.dev.generator.GenWriter;
import tools.dev.generator.Generate;
import tools.dev.generator.Main;
import tools.dev.generator.Model;

public class
MetaDataProviderV12
{
    public static final String version = "$Revision: /main/DEV_12/SP_12.4.6/1 $";

    /**
     * Parses with the Crimson SAX reader, which is named by its class. SAX and I/O failures are
     * logged and return null, and main then exits with status 1.
     */
    public Model.Type parse(String fileName, Model struct)
    {
        try
        {
            XMLReader parser = XMLReaderFactory.createXMLReader(
                "org.apache.crimson.parser.XMLReaderImpl");

            DSContentHandler ch = new DSContentHandler(struct);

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

        return null;
    }

    public static String[]
    parseArgs(String[] args)
    {
        // Needs at least five arguments; with fewer, it prints usage and exits. Every argument but
        // the last is upper-cased and trimmed, then read as flag/value pairs, so "-o out -xml src
        // Name" yields {"OUT", "SRC", "Name"}. A flag only has to start with -O or -XML, and the
        // slot for a missing flag stays null.
        String [] retArgs = new String[3];
        if (args.length < 5)
        {
            System.out.println("usage: -o OutputLib -xml xmlSourceLib DataStructName");
            System.exit(1);
        }
        else
        {
            // alle Argumente in Upper-Case konvertieren
            for (int i = 0; i < (args.length-1); i++)
            {
                args[i] = args[i].toUpperCase().trim();
            }

            for (int i = 0; i < (args.length-1); i+=2)
            {
                if (args[i].startsWith("-O"))
                {
                    retArgs[0] = args[i+1];
                }
                else
                if (args[i].startsWith("-XML"))
                {
                    retArgs[1] = args[i+1];
                }
            }
            retArgs[2] = args[args.length-1];
        }
        return retArgs;
    }

    public static void
    main(String[] args)
    {
        LogFactory.getFactory().setAttribute("org.apache.commons.logging.Log",
            "org.apache.commons.logging.impl.Jdk14Logger");
        Main.log = LogFactory.getLog("Generators log");

        args = parseArgs(args);

        // Both directory paths get the platform separator before the file name is added, as in
        // "SRC" + separator + "Name" + ".xml".
        String outputName = args[0]+System.getProperty("file.separator");
        String fileName = args[1]+System.getProperty("file.separator")+args[2]+".xml";

        MetaDataProviderV12 p = new MetaDataProviderV12();
        Model struct = new Model();

        try
        {
            struct.buildStructure("tools.dev.generator.ds.xml.DSModelV12.mdl");
            Model.Type table = p.parse(fileName, struct);
            if (table == null)
            {
                System.exit(1);
            }

            //generate string with java file + dir
            String file = table.getAttribString("filename")+".java";
            // The output file is named after the table's filename attribute, which is the full
            // ClassName of the Root element.
            GenWriter bw = new GenWriter(new PrintWriter(new FileOutputStream(
                outputName+file)));

            //Governs the transformation process
            String template = null;
            template = Generate.createTemplate(
                "tools.dev.generator.ds.xml.DSTemplateV12.tpl");
            Generate.generate(template, table, bw);
        }
        catch (FileNotFoundException e)
        {
            // FileNotFoundException is caught before IOException because it is a subclass. Both
            // are only logged, so main then returns normally.
            Main.log.error("", e);
        }
        catch (IOException e)
        {
            Main.log.error("", e);
        }
    }
}
