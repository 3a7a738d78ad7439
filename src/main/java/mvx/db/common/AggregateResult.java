/*
 * Wraps the aggregate values (count, min, max, average, sum) that a MvxEnv.ColumnAggregator holds
 * for one field of a logical file. The constructor looks up the field's type, length and decimals
 * in GenericDef once. Each getter then checks the stored type: numeric getters return 0 for a
 * non-numeric field, and MvxString getters return null for a numeric one. toString uses the same
 * getters to build a one-line summary.
 */
package mvx.db.common;

import java.text.DecimalFormat;

import mvx.app.common.MvxEnv;
import mvx.util.MvxString;

public class AggregateResult {
	private MvxEnv.ColumnAggregator ca;
	private String fieldName;
	private GenericDef def;
	private boolean isNumeric;
	private int fieldLength;
	private int nrDec;
	private String tableName;
	private int lfn;
	
	AggregateResult(MvxEnv.ColumnAggregator ca, String tableName, GenericDef def, String fieldName, int lfn) {
		this.ca = ca;
		this.def = def;
		this.fieldName = fieldName;
		this.tableName = tableName;
		// The field index is resolved once here. Only field type 1 counts as numeric.
		int fix = def.getFieldIndex(fieldName, lfn);
		this.isNumeric = def.getFieldType(fix, lfn) == 1;
		this.fieldLength = def.getFieldLength(fix, lfn);
		this.nrDec = def.getFieldNrOfDecimals(fix, lfn);
		this.lfn = lfn;
	}
	
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("AggregateResult ");
		sb.append(tableName);
		sb.append(def.getLFName(lfn));
		sb.append('.');
		sb.append(fieldName);
		// For example, a numeric field of length 9 with 2 decimals gives "(D9.2)", and a 10-long
		// alphanumeric field gives "(A10)".
		sb.append("("+(isNumeric ? 'D': 'A')+fieldLength);
		if(nrDec > 0) sb.append("."+nrDec);
		sb.append("): count=");
		sb.append(this.ca.count);
		if(this.isNumeric) {
			sb.append(", min=");
			sb.append(format(getMinDouble()));
			sb.append(", avg=");
			sb.append(format(getAvg()));
			sb.append(", max=");
			sb.append(format(getMaxDouble()));
			sb.append(", sum=");
			sb.append(format(getSum()));
		} else {
			sb.append(", min='");
			sb.append(getMinMvxString());
			sb.append("', max='");
			sb.append(getMaxMvxString());
			sb.append('\'');
		}
		return sb.toString();
	}
	private DecimalFormat df;
	/**
	 * The pattern is built on the first call and reused, since nrDec does not change after
	 * construction. With nrDec=2 the pattern is "0.00", so 3.456 prints as "3.46". With nrDec=0 it
	 * is "0".
	 */
	private String format(double d) {
		if(df==null) {
			String dec = "";
			if(nrDec > 0) {
				dec = ".";
				for(int i=0; i<this.nrDec; i++) {
					dec += "0";
				}
			}
			if(nrDec > 0) {
				df = new DecimalFormat("0"+dec);
			} else {
				df = new DecimalFormat("0");
			}
		}
		return df.format(d);
	}
	public boolean isFieldNumeric() {
		return this.isNumeric;
	}
	public int getNrOfDecimals() {
		return nrDec;
	}
	public long getCount() {return ca.count;}
	/**
	 * The cast truncates toward zero, so a max of 7.9 gives 7.
	 */
	public long getMaxLong() {return (long)getMaxDouble();}
	/**
	 * Note: this is confusing; in the case of a non-numeric field you
	 * get 0 if you use this function. Use getMaxMvxString() instead.
	 */
	public double getMaxDouble() { 
		if(!isNumeric) return 0;
		return ca.max;
	}
	/**
	 * Note: this returns null pointer for a number field. Use getMaxDouble()
	 * instead.
	 */
	public MvxString getMaxMvxString() { 
		if(isNumeric) return null;
		// Each call returns a new MvxString sized to the field length, taken from the definition.
		MvxString s = new MvxString(fieldLength); 
		s.moveLeft(ca.maxString);
		return s;
	}
	public long getMinLong() {return (long)getMinDouble();}
	public double getMinDouble() { 
		if(!isNumeric) return 0;
		return ca.min;
	}
	public MvxString getMinMvxString() {
		if(isNumeric) return null;
		MvxString s = new MvxString(fieldLength); 
		s.moveLeft(ca.minString);
		return s;
	}
	public double getAvg() {
		if(!isNumeric) return 0;
		return ca.avg;
	}
	public double getSum() {
		if(!isNumeric) return 0;
		return ca.sum;
	}
    public static final String version = "$Revision: /main/DEV_12/SP_12.4.6/1 $";
}
