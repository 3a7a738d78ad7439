/*
 * Keeps RLAFile handles for reuse, one bounded RLAStack per name: setFP hands a file back into its
 * name's stack and getFP takes one out again. The stack size comes from the directory setting at
 * class load, or from init, and each stack keeps the size current when setFP creates it.
 * removeLibrary detaches every stack whose name starts with a given prefix and closes the files in
 * it. The two status methods print the cache to standard output.
 */
package brilalio;

import java.util.ArrayList;
import java.util.Enumeration;

import mvx.os.wm.MvxDirectoryProvider;
import mvx.os.wm.MvxDirectoryShim;
import mvx.util.KQLOG;
import mvx.util.MvxHashtable;

public class RLAFilePool
{

    // number of cached pool nodes for each indexName
    private static int                         numberOfCachedFP;

    /**
     * Maps a name to its RLAStack; the map's own lock guards creating entries in setFP and
     * detaching them in removeLibrary.
     */
    private static MvxHashtable /* [RLAStack] */freeFilesContainer = new MvxHashtable();

    public final static String                 version            = "$Revision: /main/DEV_12/SP_12.4.6/5 $";

    /**
     * Values outside 1..500 fall back to 10: a setting of 0 or 600 gives 10, while 250 is kept.
     */
    static
    {
        MvxDirectoryShim mdir = MvxDirectoryProvider.getDirectory();
        int              value = mdir.getDbRLAFilePool();
        if ( value < 1 || value > 500 )
        {
            value = 10;
        }
        numberOfCachedFP = value;
    }

    /**
     * No range check here, unlike the static default; stacks already created keep the size they
     * were built with.
     */
    public static void init(int nrCachedFiles)
    {
        numberOfCachedFP = nrCachedFiles;

        KQLOG.D( "RLAFilePool.init: numberOfCachedFP=" + numberOfCachedFP );
    }

    /**
     * Returns null when no stack exists for the name; otherwise whatever pop yields, which the
     * removeLibrary loop shows is null once the stack is empty.
     */
    public static RLAFile getFP(String mdbName)
    {
        RLAStack stack = (RLAStack)freeFilesContainer.get( mdbName );
        if ( stack != null )
        {
            synchronized ( stack )
            {
                RLAFile file = (RLAFile)stack.pop();

                return file;
            }
        }
        else
        {
            return null;
        }
    }

    /**
     * Creates the stack for a new name the first time a file is handed back, then pushes under the
     * stack's own lock and passes back the push result.
     */
    public static boolean setFP(String mdbName, RLAFile fp)
    {
        synchronized ( freeFilesContainer )
        {
            if ( freeFilesContainer.containsKey( mdbName ) == false )
            {
                freeFilesContainer.put( mdbName,
                                        new RLAStack( numberOfCachedFP ) );
            }

            RLAStack stack = (RLAStack)freeFilesContainer.get( mdbName );
            synchronized ( stack )
            {
                boolean res = stack.push( fp );

                return res;
            }
        }
    }

    /**
     * Matches by prefix, so lib "ABC" drops "ABC", "ABC1" and "ABCDEF" alike. Entries are detached
     * under the container lock, but files are closed only after it is released, so setFP does not
     * wait on close calls; an RLAException from close is dropped and draining goes on with the
     * next file.
     */
    public static void removeLibrary(String lib)
    {
        ArrayList keys   = new ArrayList();
        ArrayList stacks = new ArrayList();
        synchronized ( freeFilesContainer )
        {
            Enumeration en = freeFilesContainer.keys();
            while ( en.hasMoreElements() )
            {
                String name = (String)en.nextElement();
                if ( name.startsWith( lib ) )
                {
                    keys.add( name );
                    stacks.add( freeFilesContainer.get( name ) );
                }
            }
            for ( int i = 0 ; i < keys.size() ; i++ )
            {
                freeFilesContainer.remove( keys.get( i ) );
            }
        }
        // then close files
        for ( int i = 0 ; i < stacks.size() ; i++ )
        {
            RLAStack stack = (RLAStack)stacks.get( i );
            RLAFile  file;
            synchronized ( stack )
            {
                while ( (file = (RLAFile)stack.pop()) != null )
                {
                    try
                    {
                        file.close();
                    }
                    catch (RLAException e)
                    {
                    }
                }
            }
        }
    }

    /**
     * Prints nothing for an unknown name.
     */
    public static void poolNodeStatus(String str)
    {
        RLAStack stFileNodes = (RLAStack)freeFilesContainer.get( str );
        if ( stFileNodes == null )
        {
            return;
        }
        System.out.println( "**   name=" + str + "      nrInStack="
                            + stFileNodes.nrInStack() );

    }

    /**
     * After the count, names are printed four to a line: i runs 0 to 3 and the fourth name ends
     * the line and resets i, so A, B, C, D, E prints "A B C D" and starts "E" on the next line.
     */
    public static void poolStatus()
    {
        int      i           = 0;

        int      nrInContainer = freeFilesContainer.size();
        Enumeration enumContainer = freeFilesContainer.keys();

        System.out.println( "*********************************" );
        System.out.println( "**   nrInContainer=" + nrInContainer );

        while ( enumContainer.hasMoreElements() )
        {
            String   str          = (String)enumContainer.nextElement();
            RLAStack stFileNodes = (RLAStack)freeFilesContainer.get( str );

            if ( i == 3 )
            {
                System.out.println( str + "  " );
                i = 0;
            }
            else
            {
                System.out.print( str + "   " );
                i++;
            }

        }
        System.out.println( "*********************************" );

    }

}
