/*
 * Drives template-based source generation from the command line: main routes commons-logging to
 * JDK logging, then generate turns the arguments into properties, optionally adds a log file,
 * loads the metadata provider class named in them and writes one output file per item the provider
 * yields. findFile resolves resource names against the JVM class path, building the classPath
 * array lazily on first use. Archive entries are looked up through findInZip, which keeps each
 * opened ZipFile in zipPool for reuse.
 */
package tools.dev.generator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Generates source code by using templates and metadata.
 */
public class Main {
    /**
     * Set only in main, so the static helpers here and in Model that log through it expect main to
     * have run first.
     */
    public static Log log;
    /**
     * Maps an archive path to its opened ZipFile, so each jar or zip is opened once and reused by
     * later findInZip calls.
     */
    static Hashtable zipPool = new Hashtable();

    public static void main(String[] args) {
		// The attribute must be set before getLog so the returned Log is the JDK logging adapter;
		// the handlers that addLogFile adds to the root logger then receive its output.
		LogFactory.getFactory().setAttribute ("org.apache.commons.logging.Log",
    				  "org.apache.commons.logging.impl.Jdk14Logger");
		log = LogFactory.getLog ("Generators log");

        Main gen = new Main();

        gen.generate(args);
    }

    private void generate(String[] args) {
        Properties properties = ArgHandler.handleArgs(args);

        // Null means argument handling produced nothing usable, and the process exits with status
        // 1.
        if (properties == null) {
            log.fatal("No properties!");
            System.exit(1);
        }

        if (properties.containsKey("logfile")) {
            // The generator's own keys are removed so that the properties later passed to initArgs
            // hold only the provider's keys; a null level leaves the root logger's level
            // unchanged.
            String logFile = (String) properties.remove("logfile");
            addLogFile(logFile, "UTF-8", null);
        }

        String mdp = (String) properties.remove("metadataprovider");
        String od = (String) properties.remove("outdirectory");

        IMetaDataProvider imdp = null;

        try {
            // The class needs a public no-argument constructor; a missing class name or any
            // failure here lands in the outer catch and is logged as an init failure.
            imdp = (IMetaDataProvider) Class.forName(mdp).newInstance();

            // The template is built and its key removed before initArgs sees the properties.
            String template = Generate.createTemplate((String) properties.remove("template"));

            if (!imdp.initArgs(properties)) {
                ArgHandler.usage(imdp.getUsage());
                log.fatal("Initialization of arguments failed!");
                System.exit(1);
            }

            // Called only after initArgs has accepted the remaining properties.
            imdp.init();

            // Make it easy to construct file names with the directory name
            if (!od.endsWith(File.separator)) {
                od = od + File.separator; //add the File.separator if od not ends with File.separator
            }

            // Each item gives a file name and a model; a null model skips the item without
            // creating a file, and the inner catch logs one item's failure and moves on to the
            // next.
            while (imdp.hasNext()) {
                String fileName = null;

                try {
                    fileName = imdp.getName();

                    Model.Type model;
                    model = imdp.getModelType();

                    if (model != null) {
                        System.out.println(fileName);

                        // The output path is the directory plus the name, e.g. "out/" and
                        // "Foo.java" give "out/Foo.java".
                        GenWriter bw =
                                new GenWriter(new FileWriter(od + fileName));
                        Generate.generate(template, model, bw);
                    }
                } catch (Throwable t) {
                    log.fatal("Failed to generate " + fileName + " " + t.getMessage());
                }
            }
        } catch (Throwable t) {
        	log.fatal("Failed to init Generator", t);
        }
    }

    /**
     * Finds a file in the classpath.
     */
    public static InputStream findFile(String fileName)
            throws FileNotFoundException {
        if (classPath == null)
            buildClassPath();

        // A name without a dot returns null. For ".txt", ".mdl" and ".tpl" the extension is split
        // off before dots become separators, so "a.b.Foo.tpl" becomes "a/b/Foo.tpl"; any other
        // name is treated as a class name, so "a.b.Foo" becomes "a/b/Foo.class".
        String ext = "";
        int ep = fileName.lastIndexOf('.');
        if (ep < 0)
            return null;

        // Fix the filename.
        if (fileName.substring(ep).equals(".txt")) {
            ext = ".txt";
            fileName = fileName.substring(0, ep);
        } else if (fileName.substring(ep).equals(".mdl")) {
            ext = ".mdl";
            fileName = fileName.substring(0, ep);
        } else if (fileName.substring(ep).equals(".tpl")) {
            ext = ".tpl";
            fileName = fileName.substring(0, ep);
        } else {
            ext = ".class";
        }

        fileName = fileName.replace('.', File.separatorChar) + ext;

        // Entries are tried in class path order and the first hit wins; archives are searched
        // through findInZip before the entry is also tried as a path prefix.
        for (int i = 0; i < classPath.length; i++) {
            if (classPath[i].endsWith(".jar") || classPath[i].endsWith(".zip")) {
                InputStream fname = findInZip(classPath[i], fileName);
                if (fname != null) {
                    return fname;
                }
            }
            File classf = new File(classPath[i] + fileName);
            if (classf.exists()) {
                return new FileInputStream(classf);
            }
        }

        // Without a class path hit the name is opened relative to the working directory, throwing
        // FileNotFoundException if it is absent there too.
        return new FileInputStream(fileName);
    }

    static String[] classPath = null;

    static void buildClassPath() {
        String strPath = System.getProperty("java.class.path");
        StringTokenizer st = new StringTokenizer(strPath, File.pathSeparator);

        int nTok = st.countTokens();
        if (nTok == 0)
            return;
        classPath = new String[nTok];

        for (int i = 0; st.hasMoreElements(); i++) {
            classPath[i] = (String) st.nextElement();
            // Directory entries get a trailing separator so findFile can append a relative name
            // directly, e.g. "lib/classes" becomes "lib/classes/"; archive entries are left as
            // they are.
            if ((classPath[i].charAt(classPath[i].length() - 1) != File.separatorChar)
                    && (!classPath[i].endsWith(".zip"))
                    && (!classPath[i].endsWith(".jar"))) {
                classPath[i] += new Character(File.separatorChar);
            }
        }
    }

    public static InputStream findInZip(String zipName, String className) {
        try {
            ZipFile zipf = null;

            zipf = (ZipFile) zipPool.get(zipName);

            if (zipf == null) {
                zipf = new ZipFile(zipName);
                zipPool.put(zipName, zipf);
            }

            ZipEntry zipe = zipf.getEntry(className);
            // Zip entry names use '/', so a name built with another separator is retried in that
            // form.
            if (zipe == null) // Try using '/' as file.sep
                className = className.replace(File.separatorChar, '/');

            zipe = zipf.getEntry(className);

            log.trace(zipName + ":" + className + " " + zipe);

            if (zipe == null)
                return null;

            return zipf.getInputStream(zipe);
        } catch (java.io.IOException ex) {
            log.error("File:" + zipName + " can not be found. (wrong jar in CLASSPATH)", ex);
        }

        return null;
    }

    /**
     * The handler goes on the root logger, the parent of Logger.global, so every JDK logger, the
     * commons-logging adapter included, also writes to the file; if the file cannot be opened the
     * stack trace is printed and no handler is added.
     */
    public static void addLogFile(String file, String encoding, Level logLevel) {
        //Get the root logger to configure it
        Logger root = Logger.global.getParent();
        if (logLevel != null) {
            root.setLevel(logLevel);
        }

        try {
            FileHandler fh = new FileHandler(file);
            if (encoding != null) {
                fh.setEncoding(encoding);
            }
            fh.setFormatter(new SimpleFormatter());
            // The first record in the file states which encoding it was written with.
            fh.publish(new LogRecord(Level.INFO, "Encoding " + encoding));
            root.addHandler(fh);

        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }

    public final static String version = "$Revision: /main/DEV_12/SP_12.4.6/1 $";
}
