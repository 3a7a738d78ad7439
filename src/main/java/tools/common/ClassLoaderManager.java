/*
 * Hands out shared class loaders in two cached levels. Each manager is cached under its sorted
 * list of controlled-load names, and each manager in turn caches one TypeClassLoader per
 * classpath. Callers first get a manager with getManager and then ask it for a loader with
 * getClassLoader. Both caches are plain maps guarded by synchronizing on the map itself.
 */
package tools.common;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;

public class ClassLoaderManager {

  /**
   * Maps the sorted controlled-load names joined with ';' to their single shared manager.
   */
  private static HashMap managers = new HashMap();

  private String[] list;
  /**
   * Maps a normalized classpath key to its loader. Every loader made here gets this manager's list
   * and this class's own loader as parent.
   */
  private HashMap classLoaders = new HashMap();

  public static final String version = "$Revision: /main/DEV_12/SP_12.4.6/3 $";

  private ClassLoaderManager(String[] list) {
    this.list = list;
  }

  public TypeClassLoader getClassLoader(List cp) {
    String[] s = new String[cp.size()];
    cp.toArray(s);
    return getClassLoaderInternal(s);
  }

  public TypeClassLoader getClassLoader(String[] cp) {
    return getClassLoaderInternal(cp);
  }

  public TypeClassLoader getClassLoader(String cp) {
    // Splits on the platform path separator. StringTokenizer returns no empty tokens, so "a;;b"
    // gives two entries.
    StringTokenizer st = new StringTokenizer(cp, File.pathSeparator);
    String[] ar = new String[st.countTokens()];
    int i = 0;
    while (st.hasMoreTokens()) {
      ar[i] = st.nextToken();
      i++;
    }
    return getClassLoaderInternal(ar);
  }

  private String toClassPathKeyString(String[] cp) {
    StringBuffer key = new StringBuffer();
    for (int i = 0; i < cp.length; i++) {
      if (i > 0) {
        key.append(';');
      }
      key.append(cp[i]);
    }
    return key.toString();
  }

  private TypeClassLoader getClassLoaderInternal(String[] cp) {
    StringBuffer key = new StringBuffer();
    for (int i = 0; i < cp.length; i++) {
      String path = cp[i];
      int len = path.length();
      // Empty entries are left out of the key, and each kept entry gets a trailing separator. On
      // Windows, "a;b\" and "a\;b" both key as "a\;b\". Entry order still changes the key.
      if (len < 1) {
        continue;
      }
      if (i > 0) {
        key.append(';');
      }
      key.append(path);
      if (path.charAt(len-1) != File.separatorChar) {
        key.append(File.separatorChar);
      }
    }
    String cpString = key.toString();
    synchronized (classLoaders) {
      TypeClassLoader ncl = (TypeClassLoader) classLoaders.get(cpString);
      if (ncl == null) {
        // The loader gets the caller's original entries, not the normalized key.
        ncl = new TypeClassLoader(cp, list, this.getClass().getClassLoader());
        classLoaders.put(cpString, ncl);
      }
      return ncl;
    }
  }

  public void clearLoaders() {
    synchronized (classLoaders) {
      classLoaders.clear();
    }
  }

  public static ClassLoaderManager getManager(String controlledLoad) {
    return getManager(new String[] {controlledLoad});
  }

  public static ClassLoaderManager getManager(List controlledLoad) {
    String[] list = new String[controlledLoad.size()];
    controlledLoad.toArray(list);
    return getManager(list);
  }

  public static ClassLoaderManager getManager(String[] controlledLoad) {
    // Sorts the caller's array in place. This lets {"b","a"} and {"a","b"} share one manager.
    Arrays.sort(controlledLoad);
    StringBuffer key = new StringBuffer();
    for (int i = 0; i < controlledLoad.length; i++) {
      if (i > 0) {
        key.append(';');
      }
      key.append(controlledLoad[i]);
    }
    String k = key.toString();
    synchronized (managers) {
      ClassLoaderManager clm = (ClassLoaderManager) managers.get(k);
      if (clm == null) {
        clm = new ClassLoaderManager(controlledLoad);
        managers.put(k, clm);
      }
      return clm;
    }
  }

  public static void main(String[] args) {
    ClassLoaderManager clm = ClassLoaderManager.getManager("mvx.db.def.d*");

    String find = "mvx.db.def.d" + args[0];

    try {
      TypeClassLoader tcl = clm.getClassLoader("c:\\jdk1.3\\jre\\lib\\rt.jar;y:\\voodoo\\bin12;l:\\interface\\bin;M:\\SW\\m04_blank_12\\delivery\\bindbg");
      tcl.newInstance(find);

      System.out.println("Loaded from: " + tcl.getLoadLocation(find));

      // Same entries as the first call but in another order, so the key differs and a second
      // loader is created. It may load the class from another location.
      tcl = clm.getClassLoader("l:\\interface\\bin\\;M:\\SW\\m04_blank_12\\delivery\\bindbg\\;c:\\jdk1.3\\jre\\lib\\rt.jar;y:\\voodoo\\bin12\\");
      tcl.newInstance(find);

      System.out.println("Loaded from: " + tcl.getLoadLocation(find));
    }
    catch (Exception e) {
      e.printStackTrace();
    }

  }

}
