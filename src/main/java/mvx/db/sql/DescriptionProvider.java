package mvx.db.sql;

import java.util.Hashtable;

import mvx.db.common.GenericDef;

/**
 * Finds the table description (mvx.db.def.d&lt;NAME&gt;) of a record file by name. A schema or
 * library qualifier ("LIB.NAME" or "LIB/NAME") is ignored. One instance per name is kept.
 */
public class DescriptionProvider
{
	private static final Hashtable defs = new Hashtable();

	/** Names looked up without success, so the class loader is not asked again. */
	private static final Hashtable unknown = new Hashtable();

	/**
	 * The description of name, null when there is none.
	 */
	public static GenericDef getMDB(String name)
	{
		if (name == null)
			return null;
		name = name.trim();
		int i = Math.max(name.lastIndexOf('.'), name.lastIndexOf('/'));
		if (i >= 0)
			name = name.substring(i + 1);
		if (name.length() == 0)
			return null;
		GenericDef def = (GenericDef) defs.get(name);
		if (def != null || unknown.containsKey(name))
			return def;
		try
		{
			def = (GenericDef) Class.forName("mvx.db.def.d" + name).newInstance();
		}
		catch (Throwable t)
		{
			unknown.put(name, name);
			return null;
		}
		GenericDef earlier = (GenericDef) defs.get(name);
		if (earlier != null)
			return earlier;
		defs.put(name, def);
		return def;
	}
}
