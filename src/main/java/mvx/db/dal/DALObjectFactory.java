package mvx.db.dal;

import java.util.ArrayList;

import mvx.util.MvxHashtable;

/**
 * This class contains methods to build objects , using a naming convention
 * This is used to tailor the DAL to a specific repository
 *
 */
public class DALObjectFactory
{

    private static ArrayList versions = null;
    public static String version = "$Revision: /main/DEV_12/SP_12.4.6/5 $";
    private static MvxHashtable instances = null;

    static
    {
        versions = new ArrayList();
        instances = new MvxHashtable();
        registerClass("mvx.db.dal.DALObjectFactory", version);
        
    }

    public static Object getClass(String basePackage, String baseClass, String extension)
    {
        String[] extensionList = new String[1];

        extensionList[0] = extension;
        return getClass(basePackage, baseClass, extensionList, false);
    }

    public static Object getClass(String basePackage, String baseClass, String extension, boolean cacheInstance)
    {
        String[] extensionList = new String[1];

        extensionList[0] = extension;
        return getClass(basePackage, baseClass, extensionList, cacheInstance);
    }

    /**
     * Note: an instance of the described class will try to be found, based on
     * the basePackage , baseClass and decreasing priority extensions. For each
     * slot of the extensions array an extension sub package and class will be
     * searched. If a class is found, the first object able to be instantiated
     * is returned. If no object instance was found as a result, an instance of
     * the base class is being returned.
     *
     * @param basePackage -
     *      where to look for an extension
     * @param baseClass -
     *      the class name in the extension package
     * @param extensions -
     *      the list of subpackage extensions - the highest priority one
     *      should be first
     */
    public static Object getClass(
        String basePackage,
        String baseClass,
        String[] extensions)
    {
        return getClass(basePackage, baseClass, extensions, false);

    }

    public static Object getClass(
        String basePackage,
        String baseClass,
        String[] extensions,
        boolean cacheInstance)
    {
        Class c = null;
        Object o = null;

        if (instances != null)
        {
            if (cacheInstance == true)
            {
                o = instances.get(baseClass);

                if (o != null)
                {
                    return o;
                }
            }
        }

        for (int i = 0; i < extensions.length; i++)
        {
            if (extensions[i] != null)
            {
                if ((c = loadClass(basePackage + "." + extensions[i].toLowerCase() + "." +
                    baseClass + extensions[i])) != null)
                {
                    if ((o = tryGetObject(c)) != null)
                        break;
                }
            }
        }

        if (o == null)
        {
            c = loadClass(basePackage + "." + baseClass);
            o = getObject(c);
        }

        if (o != null)
        {
            if (cacheInstance == true)
            {
                instances.put(baseClass, o);
            }
        }

        return o;
    }

    /**
     * Register a class implementation for DAL
     *
     * @param name -
     *      class name
     * @param version -
     *      info about the class version
     */
    public static void registerClass(String name, String version)
    {
        synchronized (versions)
        {
            versions.add(name);
            versions.add(version);
        }
    }

    public static ArrayList getVersions()
    {
        synchronized (versions)
        {
            return (ArrayList) versions.clone();
        }
    }


    private static Class loadClass(String myClass)
    {
        try
        {
            Class c = null;


            if (myClass == null)
            {
                return null;
            }


            c = Class.forName(myClass);


            return c;
        } catch (ClassNotFoundException e)
        {
            return null;
        } catch (Throwable t)
        {
            throw new DALException(t);
        }
    }

    private static Object tryGetObject(Class c)
    {
        try
        {
            return c.newInstance();
        } catch (InstantiationException e)
        {
            return null;
        } catch (IllegalAccessException e)
        {
            return null;
        } catch (Throwable t)
        {
            throw new DALException(t);
        }
    }

    private static Object getObject(Class c)
    {
        try
        {


            return (Object)c.newInstance();
        } catch (Throwable t)
        {
            throw new DALException(t);
        }
    }
}
