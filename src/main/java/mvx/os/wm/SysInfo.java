/*
 * Finds class and resource files on the JVM class path and reads version and modification data
 * from classes through reflection. The class path and a package load order are parsed on first use
 * into static arrays, under classLock. findClassFile and findClassFileList turn a bare program
 * name, a dotted name, or a name ending in .properties or .class into a relative path, then probe
 * each class path entry, using findInZip for jar and zip entries. Opened archives are cached in
 * zipPool, keyed by path. getClassVersions and getClassModifications format static fields of
 * loaded classes into strings, and getSourcePath rewrites bin directories to src.
 */
package mvx.os.wm;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import mvx.util.MvxHashtable;

public
class SysInfo
{
  /**
   * Entries of java.class.path, with directory entries ending in a separator so a relative path
   * can be appended directly; null until the first lookup builds it.
   */
  static String[] classPath = null;
  /**
   * Guards the lazy builds of classPath and loadOrder so concurrent first callers build each only
   * once.
   */
  static Object classLock = new Object();
  /**
   * Open ZipFile objects keyed by archive path; access is synchronized on the table itself, and
   * archives stay open once cached.
   */
  static MvxHashtable zipPool = new MvxHashtable();
  /**
   * Package prefixes tried in order for bare program names; after building it always contains
   * mvx.app.pgm.
   */
  private static String loadOrder[];
  public static String version;

  static
  {
    // getClassVersions reads this field for classes outside mvx.app.pgm and strips the revision
    // marker.
    version = "$Revision: /main/DEV_12/SP_12.4.6/12 $";
  }

  /**
   * Built on first use, as the class path is: this class is loaded as the settings are first
   * read, before the starter has parsed its -D arguments.
   */
  static void buildLoadOrder()
  {
    // StringTokenizer skips empty tokens and each token is trimmed, so "a, ,b" gives {"a","b"}.
    MvxDirectoryShim mdir=MvxDirectoryProvider.getDirectory();
    String lorder=mdir.getServersLoadOrder();
    StringTokenizer strTok=new StringTokenizer(lorder,",");
    int nrOfPack=strTok.countTokens();
    loadOrder=new String[nrOfPack];

    for (int i=0;i<nrOfPack;i++)
    {
      loadOrder[i]=strTok.nextToken().trim();
    }

    // If mvx.app.pgm is missing it is appended last, so it is searched after the configured
    // packages; if configured, its position is kept.
    boolean stdPackage=false;
    for(int i=0;i<loadOrder.length;i++)
    {
      if (loadOrder[i].equals("mvx.app.pgm"))
      {
        stdPackage=true;
        break;
      }
    }
    if (!stdPackage)
    {
      String[] tmpLoadOrder=new String[loadOrder.length+1];
      System.arraycopy(loadOrder,0,tmpLoadOrder,0,loadOrder.length);
      tmpLoadOrder[tmpLoadOrder.length-1]="mvx.app.pgm";
      loadOrder=tmpLoadOrder;
    }
  }

  static void buildClassPath()
  {
    String strPath = System.getProperty("java.class.path");
    StringTokenizer st = new StringTokenizer(strPath, File.pathSeparator);
    int nTok = st.countTokens();
    // With an empty class path property classPath stays null, so each later lookup tries to build
    // it again.
    if (nTok == 0) return;
    classPath = new String[nTok];
    int i = 0;
    while(st.hasMoreElements())
    {
      classPath[i] = (String)st.nextElement();
      // Directory entries get a trailing separator, e.g. "/app/classes" becomes "/app/classes/";
      // jar and zip entries are left unchanged.
      if (classPath[i].charAt(classPath[i].length()-1) != File.separatorChar &&
          ! ( classPath[i].endsWith(".zip") || classPath[i].endsWith(".jar") ) )
        classPath[i] = classPath[i] + new Character(File.separatorChar);
      i++;
    }

  }

  public static InputStream findClassStream(String className)
  {

    // The name is passed unchanged as a resource name to the system class loader.
    return ClassLoader.getSystemResourceAsStream(className);
  }

  public static String findClassFile(String className)
  {
    String fname;
    synchronized(classLock)
    {
      if (classPath == null) buildClassPath();
    }
    String ext = "";
    File classf;

    // A bare name is uppercased and tried under each load order package, in load order and then
    // class path order, e.g. "abc" with package "x.y" gives "x/y/ABC.class". Only plain files are
    // checked here, not archive entries.
    if (className.indexOf('.') < 0)
    {
      ext = ".class";
      String[] loadOrder = getLoadOrder();
      for (int p = 0; p < loadOrder.length; p++)
      {
        String cn = loadOrder[p] + "." + className.toUpperCase();
        cn = cn.replace('.', File.separatorChar) + ext;

        for (int i = 0; i < classPath.length; i++)
        {
          fname = classPath[i] + cn;
          classf = new File(fname);
          if (classf.exists())
            return fname;
        }
      }
    }
    else
    {
      int ep = className.lastIndexOf('.');
      // A ".properties" suffix maps into mvx.res, so "foo.properties" becomes
      // "mvx/res/foo.properties".
      if (className.substring(ep).equals(".properties"))
      {
        ext = ".properties";
        className = className.substring(0,ep);
        if (! className.startsWith("mvx.res."))
          className = "mvx.res." + className;

      }
      else if (className.substring(ep).equals(".class"))
      {
        // A ".class" suffix on a bare stem defaults to mvx.app.pgm, so "ABC.class" becomes
        // "mvx/app/pgm/ABC.class".
        ext = ".class";
        className = className.substring(0,ep);
        if (className.indexOf('.') < 0)
          className = "mvx.app.pgm." + className;
      }
      else
        ext = ".class";

      className = className.replace('.', File.separatorChar) + ext;

      for (int i = 0; i < classPath.length; i++)
      {
        // For an archive a hit is returned as "archive:entry"; on a miss the plain path check
        // below is still made for that entry.
        if (classPath[i].endsWith(".jar") || classPath[i].endsWith(".zip"))
        {
          fname = findInZip(classPath[i], className);
          if (fname != null)
            return fname;
        }

        fname = classPath[i] + className;
        classf = new File(fname);
        if (classf.exists())
          return fname;
      }
    }
    // Null when no entry holds the file.
    return null;
  }

  /**
   * Same name resolution as findClassFile, but collects every match in search order, without
   * duplicates, and returns null rather than an empty array when none exist.
   */
  public static String[] findClassFileList(String className)
  {
    String fname;
    synchronized(classLock)
    {
      if (classPath == null) buildClassPath();
    }
    String ext = "";
    File classf;
    Vector classLoc=new Vector();

    if (className.indexOf('.') < 0)
    {
      ext = ".class";
      String[] loadOrder = getLoadOrder();
      for (int p = 0; p < loadOrder.length; p++)
      {
        String cn = loadOrder[p] + "." + className.toUpperCase();
        cn = cn.replace('.', File.separatorChar) + ext;

        for (int i = 0; i < classPath.length; i++)
        {
          fname = classPath[i] + cn;
          classf = new File(fname);
          if (classf.exists() && !contains(classLoc,fname))
          {
            classLoc.addElement(fname);
          }
        }
      }
    }
    else
    {
      int ep = className.lastIndexOf('.');
      if (className.substring(ep).equals(".properties"))
      {
        ext = ".properties";
        className = className.substring(0,ep);
        if (! className.startsWith("mvx.res."))
          className = "mvx.res." + className;

      }
      else if (className.substring(ep).equals(".class"))
      {
        ext = ".class";
        className = className.substring(0,ep);
        if (className.indexOf('.') < 0)
          className = "mvx.app.pgm." + className;
      }
      else
        ext = ".class";

      className = className.replace('.', File.separatorChar) + ext;

      for (int i = 0; i < classPath.length; i++)
      {
        if (classPath[i].endsWith(".jar") || classPath[i].endsWith(".zip"))
        {
          fname = findInZip(classPath[i], className);
          if (fname != null && !contains(classLoc,fname))
            classLoc.addElement(fname);
        }

        fname = classPath[i] + className;
        classf = new File(fname);
        if (classf.exists() && !contains(classLoc,fname))
        {
          classLoc.addElement(fname);
        }
      }
    }



    if (classLoc.size() > 0)
    {
      String[] locs=new String[classLoc.size()];
      for (int i=0;i<classLoc.size();i++)
      {
        locs[i]=(String)classLoc.elementAt(i);
      }
      return locs;
    }

    return null;
  }

  /**
   * Linear equality search; elements that are not Strings never match.
   */
  private static boolean contains(Vector v,String s)
  {
    int len = v.size();
    for (int i = 0; i < len; i++) {
        Object o = v.elementAt(i);
        if (o instanceof String) {
            String t = (String) o;
            if (s.equals(t)) {
              return true;
            }
          }
        }
    return false;
  }

  public static String findInZip(String zipName, String className)
  {

    try
    {
      ZipFile zipf = null;
      // Holding the pool lock while opening ensures concurrent callers open a given archive only
      // once.
      synchronized(zipPool)
      {
        zipf = (ZipFile)zipPool.get(zipName);
        if (zipf == null)
        {
          zipf = new ZipFile(zipName);
          zipPool.put(zipName, zipf);
        }
      }
      // The entry is tried first with the platform separator and then with '/', the zip name
      // separator; on systems where both are '/' the second lookup repeats the first.
      ZipEntry zipe = zipf.getEntry(className);
      if (zipe == null)
        className = className.replace(File.separatorChar, '/');

      zipe = zipf.getEntry(className);
      if (zipe == null)
        return null;

      // e.g. "lib/a.jar:mvx/res/foo.properties".
      return zipName + ":" + className;
    }
    catch(IOException ex)
    {
      // A failure to open the archive yields null and nothing is cached, so a later call tries to
      // open it again.
      return null;
    }
    catch(Throwable e)
    {
      throw e;
    }
  }

  /**
   * Loading runs the class initializer. The result has one string per class in the superclass
   * chain, starting with the class itself, or null if the class cannot be loaded.
   */
  public static String[] getClassVersions(String className)
  {
    if (className.indexOf('.') < 0)
      className = "mvx.app.pgm." + className;
    Class cls = null;
    try {
      cls = Class.forName(className);
    }
    catch (ClassNotFoundException ex)
    {
      return null;
    }
    catch (java.lang.NoClassDefFoundError ex)
    {
      return null;
    }
    // Counts the chain including java.lang.Object, e.g. A extends B gives A, B, Object, so 3.
    int  nSuper = 0;
    Class walker = cls;
    while( walker != null )
    {
      walker = walker.getSuperclass();
      nSuper++;
    }
    String versions[] = new String[nSuper];
    nSuper = 0;
    Class current = cls;
    while (current != null)
    {
      versions[nSuper] = current.getName();
      try
      {
        // Program classes give "name : _version._release._spLevel", plus "._spNumber" only when it
        // is non-empty. If a field is missing partway, the parts already added stay and " : N/A"
        // follows.
        if( current.getName().startsWith("mvx.app.pgm") )
        {
            Field f = current.getDeclaredField("_version");
            Object o = f.get(null);
            versions[nSuper] = versions[nSuper] + " : " + (String) o;
            f = current.getDeclaredField("_release");
            o = f.get(null);
            versions[nSuper] = versions[nSuper] + "." + (String) o;
            f = current.getDeclaredField("_spLevel");
            o = f.get(null);
            versions[nSuper] = versions[nSuper] + "." + (String) o;
          f = current.getDeclaredField("_spNumber");
          o = f.get(null);
          if(((String) o).length() > 0)
            versions[nSuper] = versions[nSuper] + "." + (String) o;
        }
        else
        {
          Field f = current.getDeclaredField("version");
          Object o = f.get(null);
          String v = (String)o;
          if(v.startsWith("$Revision:"))
          {
            // Removes the 10-character "$Revision:" prefix and the final character, so "$Revision:
            // 5 $" becomes " 5 ".
            v = v.substring(10);
            v = v.substring(0,v.length()-1);
          }
          if (v.trim().length() < 1) v = "N/A";
          versions[nSuper] = versions[nSuper] + " : " + v;
        }
      }
      catch(IllegalAccessException ex)
      {
        versions[nSuper] = versions[nSuper] + " : N/A";
      }
      catch (NullPointerException ex)
      {
         versions[nSuper] = versions[nSuper] + " : NULL";
      }
      catch(java.lang.NoSuchFieldException ex)
      {
        versions[nSuper] = versions[nSuper] + " : N/A";
      }
      try
      {
        // The _GUID part is appended after " ; " for every class, e.g. "java.lang.Object : N/A ;
        // N/A".
        Field fg = current.getDeclaredField("_GUID");
        Object o = fg.get(null);
        String vg = (String) o;
        if (vg.trim().length() < 1)
            vg = "N/A";
         versions[nSuper] = versions[nSuper] + " ; " + vg;
      }
      catch(IllegalAccessException ex)
      {
        versions[nSuper] = versions[nSuper] + " ; N/A";
      }
      catch (NullPointerException ex)
      {
        versions[nSuper] = versions[nSuper] + " ; NULL";
      }
      catch(java.lang.NoSuchFieldException ex)
      {
        versions[nSuper] = versions[nSuper] + " ; N/A";
      }
      current = current.getSuperclass();
      nSuper++;
    }

    return versions;
  }


  /**
   * Returns the temp fix comment followed by the standard, market and customer modifications of
   * the named class only, not its superclasses; null if the class cannot be loaded.
   */
  public static String[] getClassModifications(String className)
  {
    if (className.indexOf('.') < 0)
      className = "mvx.app.pgm." + className;

    Class clazz = null;
    try
    {
      clazz = Class.forName(className);
    }
    catch (ClassNotFoundException ex)
    {
      return null;
    }
    catch (java.lang.NoClassDefFoundError ex)
    {
      return null;
    }

    String[] modifications = new String[4];

    modifications[0]=getClassTempFix(clazz);
    modifications[1]=getClassModField(clazz,"_standardModifications");
    modifications[2]=getClassModField(clazz,"_marketModifications");
    modifications[3]=getClassModField(clazz,"_customerModifications");

    return modifications;
  }

  /**
   * Reads a static String[][] field: cells are joined with '#' and rows with ':', e.g.
   * {{"A",""},{"x:y"}} gives "A#BLANK:x;y". Empty cells become "BLANK", '#' in a cell becomes 'n',
   * and ':' in a row becomes ';', so the separators stay unambiguous. Cleaned cells are written
   * back into the field's own arrays.
   */
  private static String getClassModField(Class clazz,String fieldname)
  {
    String mod="";
    try
    {
      String row="";
      String rowstep[]=null;

      Field f = clazz.getDeclaredField(fieldname);
      Object oo = f.get(null);
      String filedstr[][] = (String[][]) oo;

      for (int i=0; i<filedstr.length;i++)
      {
        rowstep=filedstr[i];
        row="";
        for(int j = 0; j < rowstep.length; j++)
        {
          if (rowstep[j].length()==0)
            rowstep[j]="BLANK";
          rowstep[j]=rowstep[j].replace('#','n');
          row=row+rowstep[j]+"#";
        }
        if (row.length() > 0)
          row=row.substring(0,row.length()-1);
        row=row.replace(':',';');
        mod=mod+row+":";
      }
      // Drops the trailing row separator; an empty array gives "".
      if (mod.length() > 0)
        mod=mod.substring(0,mod.length()-1);
    }
    catch(IllegalAccessException ex)
    {
      mod=mod+"N/A";
    }
    catch (NullPointerException ex)
    {
      mod=mod+"NULL";
    }
    catch(java.lang.NoSuchFieldException ex)
    {
      mod= mod+ "N/A";
    }

    return mod;
  }

  private static String getClassTempFix(Class clazz)
  {
    String TempFix="";
    try
    {
      Field fg = clazz.getDeclaredField("_tempFixComment");
      Object o = fg.get(null);
      String vg = (String) o;
      // A blank comment is reported as N/A, like a missing field.
      if (vg.trim().length() < 1)
          vg = "N/A";
      TempFix = TempFix + vg;
    }
    catch(IllegalAccessException ex)
    {
      TempFix = TempFix + "N/A";
    }
    catch (NullPointerException ex)
    {
      TempFix = TempFix + "NULL";
    }
    catch(java.lang.NoSuchFieldException ex)
    {
      TempFix = TempFix + "N/A";
    }
    return TempFix;
  }

  // Replaces "bindbg" and "bin" (but not "binopt") path parts with "src".
  public static String getSourcePath(String classPath)
  {
    String sourcePath = classPath;
    StringBuffer sb = new StringBuffer(sourcePath.length());
    int i = 0;
    int j = 0;
    // The "bindbg" pass runs first so its "bin" prefix is not turned into "srcdbg", e.g.
    // "/x/bindbg/a" becomes "/x/src/a".
    while ( (i = sourcePath.indexOf("bindbg", j)) >= 0)
    {
      sb.append(sourcePath.substring(j, i));
      sb.append("src");
      j = i + 6;
    }
    sb.append(sourcePath.substring(j, sourcePath.length()));
    sourcePath = sb.toString();
    i = 0;
    j = 0;
    sb.setLength(0);

    // Every other "bin" becomes "src" even inside a longer word, while "binopt" is copied
    // unchanged, e.g. "/cabin/bin/x" becomes "/casrc/src/x".
    while ( (i = sourcePath.indexOf("bin", j)) >= 0)
    {
      if (sourcePath.indexOf("binopt", i) == i)
      {
        sb.append(sourcePath.substring(j, i+6));
        j = i + 6;
      }
      else
      {
        sb.append(sourcePath.substring(j, i));
        sb.append("src");
        j = i + 3;
      }
    }
    sb.append(sourcePath.substring(j, sourcePath.length()));
    sourcePath = sb.toString();
    return sourcePath;
  }

  public static String[] getLoadOrder()
  {
    // Built once under classLock; the shared array itself is returned, so changes a caller makes
    // to it affect later searches.
    synchronized(classLock)
    {
      if (loadOrder == null) buildLoadOrder();
    }
    return loadOrder;
  }

}
