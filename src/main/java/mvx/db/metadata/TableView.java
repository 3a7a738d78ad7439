/*
 * Describes a table as a name, a schema and an ordered list of Column entries, built from record
 * format 0 of a GenericDef, through addColumn, or by read. The addColumn methods set hasBlob
 * whenever a BLOB column is added. equals compares the name, optionally the schema, the column
 * count and each column pair by position; DBInfo.checkTable uses it to match a database table
 * against its definition. write and Column.write lay out the binary format that read and
 * Column.read consume in the same order.
 */
package mvx.db.metadata;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import mvx.db.common.GenericDef;
import mvx.os.wm.SysInfo;

public class TableView {
	private String name = "";
	private String schema = "";
	private ArrayList columns = new ArrayList();
	private boolean hasBlob = false;
	
	public TableView(String name, String schema) {
		this.name = name;
		this.schema = schema;
	}
	
	/**
	 * The schema is whatever SysInfo.findClassFile returns for the definition's class name. Each
	 * column's byte size is the distance to the next field's offset, or to the record size for the
	 * last field: offsets 0 and 10 with record size 25 give byte sizes 10 and 15.
	 */
	public TableView(String tableName, GenericDef recordDef) {
			this.name = tableName;
			this.schema = SysInfo.findClassFile(recordDef.getClass().getName());
			int fieldLength = recordDef.getNrOfFields(0);
			for (int i = 0; i < fieldLength; i++) {
				int fromOffs = recordDef.getFieldOffset(i, 0);
				int toOffs = i < fieldLength - 1 ? recordDef.getFieldOffset(i + 1, 0): recordDef.getRecordSize(0); 
				this.addColumn(recordDef.getFieldName(i, 0),
							   recordDef.getFieldType(i, 0),
							   recordDef.getFieldLength(i, 0),
							   recordDef.getFieldNrOfDecimals(i, 0),
							   toOffs - fromOffs,
							   recordDef.getFieldHeading(i, 0));
			}

	}
	
	public TableView() {
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	public boolean hasBlob() {
		return hasBlob;
	}

	public String getSchema() {
		return schema;
	}

	public void setSchema(String schema) {
		this.schema = schema;
	}
	
	public void addColumn(String fieldName, int fieldType, int fieldLength, int fieldNrOfDecimals, int byteSize, String description) {
		this.addColumn(new Column(fieldName, fieldType, fieldLength, fieldNrOfDecimals, byteSize, description));
	}
	
	public void addColumn(Column c) {
		// Adding through this method keeps hasBlob in step; a column put straight into the list
		// returned by getColumns does not set it.
		if (c.getType() == Column.TYPE_BLOB) hasBlob = true;
		this.columns.add(c);
	}
	
	public int getColumnCount() {
		return columns.size();
	}
	
	public ArrayList getColumns() {
		return columns;
	}
	public Column getColumn(int index) {
		return (Column)columns.get(index);
	}
	
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append("TableView schema=" + schema + ", tablename=" + name + ", columns=[");
		for (int i = 0; i < columns.size(); i++) {
			if (i > 0) buf.append(", ");
			buf.append(this.getColumn(i).toString());
		}
		buf.append("]");
		return buf.toString(); 
	}
	public void write(DataOutputStream dos) throws IOException {
		// A null name or schema is written as an empty string, so after read they come back empty
		// rather than null.
		dos.writeUTF(this.name != null ? this.name : "");
		dos.writeUTF(this.schema != null ? this.schema : "");
		dos.writeInt(this.getColumnCount());
		for (int i = 0; i < this.getColumnCount(); i++) {
			this.getColumn(i).write(dos);
		}
	}
	
	public void read(DataInputStream dis) throws IOException {
		this.name = dis.readUTF();
		this.schema = dis.readUTF();
		int nrOfColumns = dis.readInt();
		// Columns are appended through addColumn, so hasBlob is restored, but reading twice into
		// one TableView doubles the column list.
		for (int i = 0; i < nrOfColumns; i++) {
			Column c = new Column();
			c.read(dis);
			this.addColumn(c);
		}
	}
	
	public boolean equals(TableView table) {
		// Ignores the schema.
		return equals(table, true);
	}
	
	public boolean equals(TableView table, boolean ignoreSchema) {
		// The argument must be non-null with a non-null name. The comparison is ordered, so the
		// same columns in another order make the tables unequal.
		if ( ! table.getName().equals(this.name)) return false;
		if ( ( ! ignoreSchema) && ( ! table.getSchema().equals(this.schema))) return false;
		// The count check runs before any column is compared, which also keeps getColumn(i) within
		// range in the loop.
		if (this.getColumnCount() != table.getColumnCount()) return false;

		for (int i = 0; i < this.columns.size(); i++) {
			if ( ! ((Column)this.columns.get(i)).equals(table.getColumn(i))) return false;
		}
		return true;
	}
	
	public static class Column {
		private String name;
		private int type;
		private int length;
		private int nrOfDecimals;
		/**
		 * Type codes; 2 has no constant here, and typeToString and toString report any unlisted
		 * code as unknown.
		 */
		public final static int TYPE_CHAR = 0;
		public final static int TYPE_DECIMAL = 1;
		public final static int TYPE_BLOB = 3;
		
		private String description;
		/**
		 * Bytes the field occupies in the record; from a GenericDef this is the offset difference
		 * worked out in the TableView constructor.
		 */
		private int byteSize;

		public Column() {	
		}
		
		public Column(String name, int type, int length, int nrOfDecimals, int byteSize, String description) {
			this.name = name;
			this.type = type;
			this.length = length;
			this.nrOfDecimals = nrOfDecimals;
			this.byteSize = byteSize;
			this.description=description;
		}
		
		public static String typeToString(int type) {
			if (type == TYPE_CHAR) {
				return "CHAR";
			} else if (type == TYPE_DECIMAL) {
				return "DECIMAL";
			} else if (type == TYPE_BLOB) {
				return "BLOB";
			} else {
				return "UNKNOWN";
			}
		}
		
		
		
		/**
		 * @return Returns the byte size.
		 */
		public int getByteSize() {
			return byteSize;
		}
		/**
		 * @param offset The byte size to set.
		 */
		public void setByteSize(int offset) {
			this.byteSize = offset;
		}
		
		/**
		 * @return Returns the length.
		 */
		public int getLength() {
			return length;
		}
		/**
		 * @param length The length to set.
		 */
		public void setLength(int length) {
			this.length = length;
		}
		/**
		 * @return Returns the name.
		 */
		public String getName() {
			return name;
		}
		/**
		 * @param name The name to set.
		 */
		public void setName(String name) {
			this.name = name;
		}
		/**
		 * @return Returns the nrOfDecimals.
		 */
		public int getNrOfDecimals() {
			return nrOfDecimals;
		}
		/**
		 * @param nrOfDecimals The nrOfDecimals to set.
		 */
		public void setNrOfDecimals(int nrOfDecimals) {
			this.nrOfDecimals = nrOfDecimals;
		}
		/**
		 * @return Returns the type.
		 */
		public int getType() {
			return type;
		}
		/**
		 * @param type The type to set.
		 */
		public void setType(int type) {
			this.type = type;
		}
		
		
		public String getDescription() {
			return description;
		}

		public void setDescription(String description) {
			this.description = description;
		}

		public String toString() {
			StringBuffer buf = new StringBuffer();
			buf.append("Column name=" + name);
			switch(type) {
				case TYPE_CHAR:
					buf.append(", type=String");
					break;
				case TYPE_DECIMAL:
					buf.append(", type=Decimal");
					break;
				case TYPE_BLOB:
					buf.append(", type=" + "BLOB");
					break;
				default:
					buf.append(", type=Unknown");
			}
			buf.append(", length=" + length);
			// Decimals are printed only for decimal columns.
			if (type == TYPE_DECIMAL) {
				buf.append(", nrOfDecs=" + nrOfDecimals);
			}
			return buf.toString();
		}
		
		public static boolean isTimeStamp(Column c) {
			// A timestamp is recognized only by shape: a 26-character CHAR column whose name ends
			// in TSTM.
			return (c.getLength() == 26 && c.getType() == Column.TYPE_CHAR && c.getName().endsWith("TSTM")); 
		}

		public void write(DataOutputStream dos) throws IOException {
			// A null name or description is written as an empty string; Column.read reads the same
			// six values in this order.
			dos.writeUTF(this.name == null ? "" : this.name);
			dos.writeInt(this.type);
			dos.writeInt(this.length);
			dos.writeInt(this.nrOfDecimals);
			dos.writeInt(this.byteSize);
			dos.writeUTF(this.description == null ? "" : this.description);
		
		}
		public void read(DataInputStream dis) throws IOException {
			this.name = dis.readUTF();
			this.type = dis.readInt();
			this.length = dis.readInt();
			this.nrOfDecimals = dis.readInt();
			this.byteSize = dis.readInt();
			this.description = dis.readUTF();
		
		}
		
		public boolean equals(Column col) {
			boolean rc = false;
			if (col.getName().equals(this.name)) {
				// A BLOB on either side makes equal names enough, so a BLOB column matches a CHAR
				// column of the same name.
				if (this.type == Column.TYPE_BLOB || col.getType() == Column.TYPE_BLOB) {
					// If either column is a BLOB, type, length, decimals and byte size are not compared.
					return true;
				} 
				// The description is not compared.
				rc = (col.getType() == this.type) &&
				     (col.getNrOfDecimals() == this.nrOfDecimals) &&
				     (col.getLength() == this.length) &&
				     (col.getByteSize() == this.byteSize);
			}
			return rc;
		}
	}

	public static final String version = "$Revision: /main/DEV_12/SP_12.4.6/1 $";
}
