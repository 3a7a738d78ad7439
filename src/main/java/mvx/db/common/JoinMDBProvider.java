package mvx.db.common;

import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * The record files a program has asked for, by the name it used. Once the program has
 * allocated its files, initJoinFiles lets every one of them look up the files it joins with.
 */
public class JoinMDBProvider
{
	private LinkedHashMap mdbs = new LinkedHashMap();

	public JoinMDBProvider()
	{
	}

	/**
	 * Registers mdb under name; a later file with the same name replaces the earlier one.
	 */
	public void insertJoinMDB(GenericMDB mdb, String name)
	{
		mdbs.put(name, mdb);
	}

	/**
	 * The file registered under name, null if none.
	 */
	public GenericMDB getMDB(String name)
	{
		return (GenericMDB) mdbs.get(name);
	}

	/**
	 * Calls initJoinFiles(this) on every registered file, in the order they were registered.
	 */
	public void initJoinFiles()
	{
		Object[] all = mdbs.values().toArray();
		for (int i = 0; i < all.length; i++)
			((GenericMDB) all[i]).initJoinFiles(this);
	}
}
