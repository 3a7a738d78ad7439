package tools.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Names matching specLoad are read from this loader's own classpath without asking the parent
 * first; every other name goes straight to the parent. Each instance therefore defines its own
 * copy of the matching classes.
 */
public class TypeClassLoader extends ClassLoader {

  //  The classpath that this cls uses
  //  to load resources.
  private final String[] classpath;

  // The names of the types that this
  // class loader will manage and load
  private final String[] specLoad;

  // Indicator per specLoad item if it represents
  // a general pattern or not
  private final boolean[] generic;

  // The cp string
  private final String cpString;

  // Number of classpath entries
  private final int cplen;

  // Used for caching loaded classes
  private final HashMap classLookup = new HashMap();

  // Cache the separators
  private static final char pathSepChar = File.pathSeparatorChar;
  private static final char dirSepChar = File.separatorChar;

  public TypeClassLoader(ArrayList classPath, String[] loadThese, ClassLoader parent) {
    this((String[]) classPath.toArray(new String[classPath.size()]), loadThese, parent);
  }

  public TypeClassLoader(String[] classPath, String[] loadThese, ClassLoader parent) {
    super(parent);
    //  Copying the classpath
    this.classpath = getCopy(classPath);
    this.cplen = classPath.length;

    //  Determining the types we need to load
    specLoad = getCopy(loadThese);
    generic = getGenerics(specLoad);
    cpString = getCPString(classpath);
  }

  public TypeClassLoader(String classPath, String[] loadThese, ClassLoader parent) {
    super(parent);
    //  Splitting the classpath
    this.classpath = splitCP(classPath);
    this.cplen = classpath.length;

    //  Determining the types we need to load
    specLoad = getCopy(loadThese);
    generic = getGenerics(specLoad);
    cpString = getCPString(classpath);
  }

  public TypeClassLoader(String classPath, String loadThis, ClassLoader parent) {
    super(parent);
      //  Splitting the classpath
      this.classpath = splitCP(classPath);
      this.cplen = classpath.length;

      //  Determining the types we need to load
      specLoad = new String[] { loadThis };
      generic = getGenerics(specLoad);
      cpString = getCPString(classpath);
  }

  public TypeClassLoader(String[] classPath, String loadThis, ClassLoader parent) {
    super(parent);
    //  Copying the classpath
    this.classpath = getCopy(classPath);
    this.cplen = classPath.length;

    //  Determining the types we need to load
    specLoad = new String[]{loadThis};
    generic = getGenerics(specLoad);
    cpString = getCPString(classpath);
  }

  private static final String[] getCopy(String[] s)  {
    int len = s.length;
    String[] d = new String[len];
    System.arraycopy(s, 0, d, 0, len);
    return d;
  }

  private String[] splitCP(String cp) {
    StringTokenizer st = new StringTokenizer(cp, File.pathSeparator);
    int nr = st.countTokens();
    String[] s = new String[nr];
    for (int i = 0; i < nr; i++) {
      s[i] = st.nextToken();
    }
    return s;
  }

  /**
   * The text from the first '*' on is cut off and the entry becomes a prefix. For example
   * "mvx.db.def.d*" becomes "mvx.db.def.d" with generic set. The array is rewritten in place,
   * which is why the constructors pass a copy or a fresh array.
   */
  private boolean[] getGenerics(String[] specLoad) {
    boolean[] b = new boolean[specLoad.length];
    for (int i = 0; i < specLoad.length; i++) {
      String s = specLoad[i];
      int d = s.indexOf('*');
      if (d >= 0) {
        b[i] = true;
        s = s.substring(0, d);
      }
      specLoad[i] = s;
    }
    return b;
  }

  private String getCPString(String[] cp) {
    StringBuffer sb = new StringBuffer();
    int len = cp.length;
    for (int i = 0; i < len; i++) {
      if (i > 0) {
        sb.append(pathSepChar);
      }
      sb.append(classpath[i]);
    }
    return sb.toString();
  }

  //
  //  Load tracing
  //
  private HashMap loadedPaths = new HashMap();

  public String getLoadPath(String name) {
    String[] s = getLoadData(name, true);
    return s == null ? null : s[0];
  }

  public String getLoadLocation(String name) {
    String[] s = getLoadData(name, true);
    return s == null ? null : s[1];
  }

  public String getLoadedPath(String name) {
    String[] s = getLoadData(name, false);
    return s == null ? null : s[0];
  }

  public String getLoadedLocation(String name) {
    String[] s = getLoadData(name, false);
    return s == null ? null : s[1];
  }

  /**
   * With doLoad the class is loaded when nothing is recorded yet; without it the method only
   * reports. The result is null for names served by the parent, since only loadFromFile and
   * loadFromZip record paths.
   */
  private String[] getLoadData(String name, boolean doLoad) {
    String[] s;
    synchronized (loadedPaths) {
      s = (String[]) loadedPaths.get(name);
    }
    if (s == null && doLoad) {
      try {
        loadClass(name, false);
        synchronized (loadedPaths) {
          s = (String[]) loadedPaths.get(name);
        }
      }
      catch (ClassNotFoundException cnfe) {
        return null;
      }
    }
    return s;
  }
  //
  //  Adminsitrative part over
  //

  public Object newInstance(String name)
    throws ClassNotFoundException, InstantiationException, IllegalAccessException
  {
    Class c = loadClass(name);
    return c.newInstance();
  }

  public Class loadClass(String name, boolean resolve) throws ClassNotFoundException {
    Class c = null;

    // Is the classname specified in the specLoad
    // and do we await it as part of the cp?
    boolean doLoad = false;
    for (int i = 0; i < specLoad.length; i++) {
      // A plain entry must equal the name; a generic one matches any name with that prefix, so
      // "a.b*" also matches "a.bc.D".
      if ( (generic[i] && name.startsWith(specLoad[i])) || name.equals(specLoad[i]) ) {
        doLoad = true;
        break;
      }
    }

    // If we don't need it, we don't load it ;-)
    //
    // We can do this since we didn't yet load it
    if (!doLoad) {
      // The resolve flag is not passed on; the parent decides resolving itself.
      return this.getParent().loadClass(name);
    }

    // Check whether it was already loaded
    synchronized (classLookup) {
      c = (Class) classLookup.get(name);
    }

    // If not, try to load the class
    if (c == null) {
      c = loadClassData(name);
      // If it isn't found still,
      // we throw an exception, with
      // the relevant data to
      // understand the situation...
      if (c == null) {
        throw new ClassNotFoundException(
          "Class " + name + " not found in spec load for path:" + cpString
        );
      }
    }

    // Indicate resolving
    if (resolve) {
      resolveClass(c);
    }

    // Ok, we got it, return it
    return c;
  }

  /**
   * Entries are tried in classpath order and the first one that yields bytes wins. Directories are
   * searched as trees, readable files as archives, and anything else is skipped.
   */
  private Class loadClassData(String name) {

    for (int i = 0; i < cplen; i++) {

      String path = classpath[i];

      File f = new File(path);
      byte[] classData = null;

      // Under a directory tree starting at <path> we try to find a file
      // having the same name, only '\\' characters become '.' characters,
      // and the extension .class appended, can be read and COULD be the classfile
      if (f.isDirectory()) {
        classData = loadFromFile(path, name);
      }

      // We try to find a class <name> starting in the <path> interpreted as a ZIP/JAR
      // If present, we defineClass(className, charArrayOfClass);
      else if (f.isFile() && f.canRead()) {
        classData = loadFromZip(path, name);
      }
      else {
        continue;
      }

      if (classData != null) {
        Class c = null;
        // The check is repeated under the lock because another thread may have defined the name
        // meanwhile. Defining the same name twice in one loader throws LinkageError.
        synchronized (classLookup) {
          if ( (c = (Class) classLookup.get(name)) == null) {
            c = defineClass(name, classData, 0, classData.length);
            classLookup.put(name, c);
          }
        }
        return c;
      }

    }

    return null;

  }

  /**
   *  Under a directory tree starting at <path> we try to find a file
   *  having the same name, only '\\' characters become '.' characters,
   *  and the extension .class appended, can be read and COULD be the classfile
   */
  private byte[] loadFromFile(String path, String name) {
    // For example, path "bin" and name "a.b.C" give "bin\a\b\C.class" where '\' is the separator.
    String file = path + File.separatorChar + name.replace('.', File.separatorChar) + ".class";
    File f = new File(file);

    if (f.exists() && f.isFile() && f.canRead()) {
      // Reading it
      FileInputStream fis = null;
      try {
        fis = new FileInputStream(file);
        int len = (int) f.length();
        byte[] b = new byte[len];
        int nrRead = 0;
        while (nrRead < len) {
          nrRead += fis.read(b, nrRead, len - nrRead);
        }
        // The path is recorded only after a full read, so getLoadPath and getLoadLocation report
        // the entry and the canonical file.
        String canonical = f.getCanonicalPath();
        synchronized (loadedPaths) {
          loadedPaths.put(name, new String[] { path, canonical } );
        }
        return b;
      }
      catch (IOException ioe) {
        // Fallthrough
      }
      finally {
        if (fis != null) {
          try {
            fis.close();
          }
          catch (IOException ioee) {
            // Fallthrough............
          }
        }
      }
    }

    return null;

  }

  /**
   *  We try to find a class <name> starting in the <path> interpreted as a ZIP/JAR
   *  If present, its bytes are returned
   */
  private byte[] loadFromZip(String zip, String name) {
    // The extension check ignores case; other files yield null.
    String lozip = zip.toLowerCase();
    if (!(lozip.endsWith(".zip") || lozip.endsWith(".jar"))) {
      return null;
    }
    File f = new File(zip);
    if (f.exists() && f.isFile() && f.canRead()) {
      ZipFile zipf = null;
      try {
        zipf = new ZipFile(f);
        // The platform separator is tried first, then '/', the separator ZIP entry names use. On
        // systems where the separator is '/' both lookups are the same.
        String ename = name.replace('.', File.separatorChar) + ".class";
        ZipEntry ze = zipf.getEntry(ename);
        if (ze == null) {
          ename = ename.replace(File.separatorChar, '/');
          ze = zipf.getEntry(ename);
        }
        if (ze != null) {
          InputStream is = zipf.getInputStream(ze);
          int len = (int) ze.getSize();
          byte[] b = new byte[len];
          int nrRead = 0;
          while (nrRead < len) {
            nrRead += is.read(b, nrRead, len - nrRead);
          }
          // The location reads "archive@entry", for example "lib.jar@a/b/C.class".
          synchronized (loadedPaths) {
            loadedPaths.put(name, new String[] { zip, zip + '@'+ ze.getName() } );
          }
          return b;
        }
      }
      catch (IOException ioe) {
        ioe.printStackTrace();
      }
      finally {
        try {
          if (zipf != null) {
            zipf.close();
          }
        }
        catch (IOException ioe) {
          // Fallthrough
        }
      }
    }
    return null;
  }

  public static final String version = "$Revision: /main/DEV_12/SP_12.4.6/4 $";

}
