/*
 * Describes one index as a name, a schema, a uniqueness flag, an optional field expression and an
 * ordered list of Key entries. It is filled either from a GenericDef logical file or through
 * addKey and read. Three comparisons coexist: compareTo and equals(Object) look only at matching
 * name suffixes; equals(IndexView, boolean, boolean) classifies key lists as equal, prefix or
 * different; and equals(IndexView) checks the last two name characters, uniqueness and up to
 * maxKeys keys. write and read share one fixed field order, and cloneIndex copies keys one by one
 * so the copy owns its own list.
 */
package mvx.db.metadata;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import mvx.db.common.GenericDef;

public class IndexView implements Comparable {
	private String name = "";
	private String schema = "";
	private boolean unique = false;
	private String fieldExpression = null;
	/**
	 * Ordered key list; position matters in every comparison and in the definition string.
	 */
	private ArrayList keys = new ArrayList();
	/**
	 * Built lazily by getDefinitionString and never reset afterwards.
	 */
	private String definitionString;
	private boolean ignoreFieldExpression = false;
	/**
	 * Upper bound on the keys compared by equals(IndexView); the smaller of the two indexes'
	 * values is used, and the default compares all keys.
	 */
	private int maxKeys = Integer.MAX_VALUE;
	
	public IndexView(String schema, String name) {
		this.name = name;
		this.schema = schema;
	}

	/**
	 * Copies logical file number lfn from the definition: its name, uniqueness, select/omit
	 * condition as field expression, and each key with its sort order and heading in definition
	 * order; the schema stays empty.
	 */
	public IndexView(GenericDef def, int lfn) {
		this.name = def.getLFName(lfn);
		this.setUnique(def.isUnique(lfn));
		this.setFieldExpression(def.getSelectOmitCond(lfn));
		for (int i = 0; i < def.getNrOfKeysInLF(lfn); i++) {
			this.addKey(def.getKeyName(lfn, i), def.getKeySortorder(lfn, i), def.getKeyHeading(lfn, i));
		}
	}
	
	public IndexView() {
	}

	/**
	 * @param knownIndexes List containing already defined IndexViews objects.
	 */
	public void createValidName(String tableName, String indexName, Collection knownIndexes) {
		// Tries tableName + indexName first, e.g. MITMAS and 90 give MITMAS90. If indexName holds
		// anything other than letters or digits, or MITMAS90 is already used by a known index, the
		// name becomes MITMAS0001, then MITMAS0002 and so on until a free one is found. A null
		// knownIndexes counts as no names in use.
		this.name = tableName + indexName;
			
		ArrayList indexNames = new ArrayList();
		if (knownIndexes != null) {
			for(Iterator it = knownIndexes.iterator(); it.hasNext();) {
				IndexView iv = (IndexView) it.next();
				indexNames.add(iv.getName());
			}
		}
		
		// Replace index name with 'bogus' index name if (1) name is not a valid name, (2) the name already is in use.
		if ( ! validIdentifier(indexName) || indexNames.contains(this.name)) {
			int seqno = 1;
			DecimalFormat df = new DecimalFormat("0000");
			do {
				this.name = tableName + df.format(seqno);
				seqno++;
			} while (indexNames.contains(this.name));
		}
	}
	
	/** Checks if the name is a valid SQL identifier or not.
	 * @return true If name is valid
	 */
	private boolean validIdentifier(String name) {
		// Accepts only letters A to Z in either case and digits; an empty name passes because the
		// loop never runs.
		for (int i = 0; i < name.length(); i++) {
			char ch = Character.toUpperCase(name.charAt(i));
			if (ch < 'A' || ch > 'Z') {
				if ( ! Character.isDigit(name.charAt(i))) {
					return false;
				}
			}
		}
		return true;
	}

	public String getDefinitionString() {
		// Cached on the first call, so keys added afterwards do not appear; keys ITNO ascending
		// and STAT descending give "ITNO A, STAT D".
		if (this.definitionString == null) {
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < keys.size(); i++) {
				Key k = (Key)keys.get(i);
				if (i > 0) sb.append(", ");
				sb.append(k.name).append(' ').append(k.ascending ? "A" : "D"); 
			}
			this.definitionString = sb.toString();
		}
		return definitionString;
	}

	public void addKey(String name, int sortOrder, String description) {
		// A sort order of 0 means ascending; any other value means descending.
		addKey(name, sortOrder == 0, description);
	}

	public void addKey(String name, boolean ascending, String description) {
		keys.add(new Key(name, ascending, description));
	}

	public void addKey(Key key) {
		keys.add(key);
	}

	public void setUnique(boolean unique) {
		this.unique = unique;
	}

	public void setFieldExpression(String exp) {
		fieldExpression = exp;
	}

	public boolean isUnique() {
		return unique;
	}

	public ArrayList getKeys() {
		return keys;
	}

	public Key getKey(int index) {
		return (Key)keys.get(index);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSchema() {
		return schema;
	}

	public void setSchema(String schema) {
		this.schema = schema;
	}

	public int getKeyCount() {
		return keys.size();
	}


	public String getFieldExpression() {
		return fieldExpression;
	}

	public int compareTo(Object o) {
		// Any argument that is not an IndexView sorts before this index.
		if (o instanceof IndexView) return compareTo((IndexView)o);
		return -1;
	}
	
	public boolean equals(Object o) {
		// Equal here only means the name suffixes match; schema, keys and uniqueness are not
		// considered.
		if (o instanceof IndexView) return compareTo((IndexView)o) == 0;
		return false;
	}

	public int compareTo(IndexView index) {
		// Compares the trailing parts of both names, each as long as the shorter name: MITMAS90
		// against 90 compares 90 with 90 and returns 0, while MITMAS90 against 91 returns a
		// negative value.
		int length = Math.min(index.getName().length(), this.getName().length());
		int rc = this.getName().substring(this.getName().length() - length).compareTo(index.getName().substring(index.getName().length() - length));					
		return rc;
	}
	
	/** ret. value 2 = equal, 1 = sub set, 0 = not equal */
	public int equals(IndexView keyView, boolean ignoreName, boolean ignoreFieldExpression) {
		// Returns 2 when key counts match and every key pair has the same name and direction, 1
		// when this index's keys are a leading part of keyView's, and 0 otherwise; uniqueness is
		// not checked.
		if (keyView == null) {
			return 0;
		}
		if ( ! ignoreName) {
			if ( ! this.getName().equals(keyView.getName())) return 0;
		}
		
		if ( ! ignoreFieldExpression) {
			// Fails when exactly one side has a field expression; when both are null the next
			// check is skipped.
			if (this.getFieldExpression() == null ^ keyView.getFieldExpression() == null) {
				return 0;
			}
			if (this.getFieldExpression() != null && ! this.getFieldExpression().equals(keyView.getFieldExpression())) return 0;
		}
		int okCode = 2;
		int len = this.getKeyCount();
		if (this.getKeyCount() > keyView.getKeyCount()) {
			return 0;
		}
		// Example: this with keys (A, B) against keyView with (A, B, C) compares two pairs and
		// returns 1, while the reverse returns 0 at the count check above.
		if (this.getKeyCount() < keyView.getKeyCount()) {
			okCode = 1;
			len = Math.min(this.getKeyCount(), keyView.getKeyCount());
		}
		
		for (int i = 0; i < len; i++) {
			Key k1 = this.getKey(i);
			Key k2 = keyView.getKey(i);
			if ( ! k1.equals(k2)) return 0;
		}
		
		return okCode;
	}
	
	/** Compares the last two characters of the names, uniqueness and at most maxKeys keys; field expressions are ignored */
	public boolean equals(IndexView keyView) {
		// Both names need at least two characters, because substring starts two positions before
		// the end.
		if ((this == null) || 
		    (keyView == null) ||
		    ( ! keyView.getName().substring(keyView.getName().length() - 2).equals(this.getName().substring(this.getName().length()-2)))) 
		{
			return false;
		} 
		// Example: maxKeys 3 here and the default on keyView limits both sides to their first
		// three keys, so indexes that differ only from the fourth key on count as equal.
		int maxKeyCount = (maxKeys < keyView.maxKeys) ? maxKeys : keyView.maxKeys;
		
		if (this.isUnique() != keyView.isUnique()) {
			return false;
		}
		
		int lenS1 = getKeyCount() > maxKeyCount ? maxKeyCount : getKeyCount();
		int lenS2 = keyView.getKeyCount() > maxKeyCount ? maxKeyCount : keyView.getKeyCount();
		
		if (lenS1 != lenS2) {
			return false;
		}
				
		for(int i = 0; i < lenS1; i++) {
				Key key1 = this.getKey(i);
				Key key2 = keyView.getKey(i);
				
				if ( !key1.equals(key2) ) {
						return false;
				}
		}
		
		return true;
	}	
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append("IndexView schema=" + schema + ", name=" + name + ", keys=[");
		for (int i = 0; i < keys.size(); i++) {
			if (i > 0) buf.append(", ");
			buf.append(this.getKey(i).toString());
		}
		buf.append("] ");
		if (fieldExpression != null) {
			buf.append("FieldExpression = " + fieldExpression);
		}
		return buf.toString(); 
	}
	
	/** When writing an index, the ignoreFieldExpression and maxKeys are written as well. */
	public void write(DataOutputStream dos) throws IOException {
		// read expects exactly this order: name, schema, unique, ignoreFieldExpression, maxKeys, a
		// presence flag followed by the field expression if present, the key count, then each key.
		dos.writeUTF(this.name);
		dos.writeUTF(this.schema);
		dos.writeBoolean(this.unique);
		dos.writeBoolean(this.ignoreFieldExpression);
		dos.writeInt(this.maxKeys);
		dos.writeBoolean(this.fieldExpression != null);
		if (this.fieldExpression != null) dos.writeUTF(this.fieldExpression);
		dos.writeInt(this.getKeyCount());
		for (int i = 0; i < this.getKeyCount(); i++) {
			this.getKey(i).write(dos);
		}
	}
	
	public void read(DataInputStream dis) throws IOException {
		// Keys are appended to any already held, and the field expression keeps its previous value
		// when the presence flag is false, so only reading into a fresh IndexView reproduces what
		// was written.
		this.name = dis.readUTF();
		this.schema = dis.readUTF();
		this.unique = dis.readBoolean();
		this.ignoreFieldExpression = dis.readBoolean();
		this.maxKeys = dis.readInt();
		if (dis.readBoolean()) this.fieldExpression = dis.readUTF();
		int length = dis.readInt();
		for (int i = 0; i < length; i++) {
			IndexView.Key kf = new IndexView.Key();
			kf.read(dis);
			this.addKey(kf);
		}
	}

	public IndexView cloneIndex() {
		IndexView index = new IndexView();
		index.name = this.name;
		index.schema = this.schema;
		index.unique = this.unique;
		index.ignoreFieldExpression = this.ignoreFieldExpression;
		index.maxKeys = this.maxKeys;
		if (this.fieldExpression != null) index.fieldExpression = this.fieldExpression;
		int length = this.getKeyCount();
		for (int i = 0; i < length; i++) {
			index.addKey(this.getKey(i).cloneKey());
		}
		return index;
	}
	

	/** Sets the compare parameters when comparing indexes.
	 * @param ignoreFieldExpression true if field expressions should be ignored when comparing.
	 * @param maxKeys the max number of keys compared
	 */
	public void setCompareParameters(boolean ignoreFieldExpression, int maxKeys) {
		// maxKeys limits the key count compared by equals(IndexView); both values are carried
		// through write, read and cloneIndex.
		this.ignoreFieldExpression = ignoreFieldExpression;
		this.maxKeys = maxKeys;
	}


	public static class Key {
		private String name = "";
		private boolean ascending = true;
		private String description = "";
		
		public Key() {
		}
		
		public Key(String name, boolean ascending, String description) {
			this.name = name;
			this.ascending = ascending;
			if (description != null) this.description = description;
		}

		public boolean isAscending() {
			return ascending;
		}

		public void setAscending(boolean ascending) {
			this.ascending = ascending;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getDescription() {
			return description;
		}

		public void setDescription(String description) {
			if (description != null) {
				this.description = description;
			} else {
				this.description = "";
			}
		}
		
		public boolean equals(Key key) {
			// Compares name and direction only; descriptions may differ.
			return key.getName().equals(this.getName()) && key.isAscending() == this.isAscending() ;
		}

		public String toString() {
			StringBuffer buf = new StringBuffer();
			buf.append("Key name=" + name);
			buf.append(", " + (ascending ? "Ascending" : "Descending"));
			return buf.toString(); 
		}
		
		/**
		 * Key.read reads these three values back in the same order.
		 */
		public void write(DataOutputStream dos) throws IOException {
			dos.writeUTF(this.name);
			dos.writeBoolean(this.ascending);
			dos.writeUTF(this.description);
		}
		
		public void read(DataInputStream dis) throws IOException {
			this.name = dis.readUTF();
			this.ascending = dis.readBoolean();
			this.description = dis.readUTF();
		}

		public Key cloneKey() {
			return new Key(this.name, this.ascending, this.description);
		}
	}
	
	public static final String version = "$Revision: /main/DEV_12/SP_12.4.6/2 $";

}
