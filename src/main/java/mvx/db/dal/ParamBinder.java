/*
 * Binds values from fixed-layout byte records, key buffers or plain strings into the placeholders
 * of a PreparedStatement, using the field or key types, lengths, offsets and decimal counts of a
 * GenericDef for one lf. Public entry points walk fields or keys and dispatch on the type code to
 * private string, numeric and BLOB binders. Each binder fills exactly one placeholder and returns
 * 1, and callers add these up so the next field lands on the following index. The shared static
 * KeyBinder is resolved in the static initializer and handles whole-statement key binding through
 * bindParams. Any failure is logged and rethrown as an unchecked DALException.
 */
package mvx.db.dal;

import java.math.BigDecimal;
import java.sql.PreparedStatement;

import mvx.app.common.MvxLang;
import mvx.db.common.GenericDef;
import mvx.util.KQLOG;

public class ParamBinder {
  /**
   * Shared by every instance and set once by the static initializer; because static initialization
   * runs before any constructor, the constructor's init call always finds it assigned unless the
   * factory returned null.
   */
  protected static KeyBinder keyBinder = null;

  public ParamBinder() {
    keyBinder.init(this);
  }

  /**
   * Delegates all key binding to the shared KeyBinder and returns its result unchanged.
   */
  public boolean bindParams(PreparedStatement prep, DALSubTask task, DBResource dbResource) {
    return keyBinder.bindKeys(prep, task, dbResource);

  }

  /**
   * Binds the paging window as parameters 1 and 2: the current first index and that index plus the
   * OQF row-set size, e.g. 100 and 150 for a size of 50. Returns 2 so callers continue at
   * placeholder 3.
   */
  protected int bindIDFields(PreparedStatement prep, DALSubTask task, DBResource dbResource) {
    OQFObject oqf = dbResource.getOQFObject(task);
    int startRecIndex = oqf.getCurrentFirstIndex();

    int nrOfRecsToFetch = DALProperties.getOQFRowSetSize();
    try {
      prep.setInt(1, startRecIndex);
      prep.setInt(2, startRecIndex + nrOfRecsToFetch);
      return 2;
    } catch (Throwable t) {
      KQLOG.E("Error in mvx.db.dal.ParamBinder.bindIDFields:" + t.getMessage());
      throw new DALException(t);
    }
  }

  /**
   * With a null selection every field is bound; otherwise field i is bound only when selection[i]
   * is greater than 1, and fields beyond the selection array are skipped. Type codes other than 0,
   * 1 and 3 are passed over without taking a placeholder. The return value is the number of
   * placeholders filled, counted from startIndex.
   */
  protected int bindNewParams(int startIndex, PreparedStatement prep, DALSubTask task) {
    byte[] selection = task.getSelection();
    int nrValsSet = 0;
    int lf = task.getLF();
    GenericDef def = task.getDef();
    int nrOfFields = def.getNrOfFields(lf);
    byte[] rec = task.getNewVals().trim();
    for (int i = 0; i < nrOfFields; i++) {
      if ((selection == null) || (i < selection.length && selection[i] > 1)) {
        int fieldType = def.getFieldType(i, lf);
        switch (fieldType) {
          case 0:
            nrValsSet = nrValsSet + bindFieldString(startIndex + nrValsSet, prep, rec,
                                                    def.getFieldLength(i, lf),
                                                    def.getFieldOffset(i, lf));
            break;
          case 1:
            nrValsSet =
            nrValsSet + bindFieldNumeric(startIndex + nrValsSet, prep, rec,
                                         def.getFieldLength(i, lf),
                                         def.getFieldOffset(i, lf),
                                         def.getFieldNrOfDecimals(i, lf));
            break;
          case 3:
            nrValsSet = nrValsSet + bindFieldBLOB(startIndex + nrValsSet, prep, rec,
                                                  def.getFieldLength(i, lf),
                                                  def.getFieldOffset(i, lf));
            break;
        }
      }
    }
    return nrValsSet;
  }

  /**
   * Removes trailing blanks only, e.g. "AB  " becomes "AB". An empty or all-blank string becomes a
   * single space when the DB type is 2 and an empty string otherwise; text with no trailing blank
   * is returned as the same object.
   */
  public static String rTrim(String text) {
    if (text == null)
      return text;
    int startIndex = text.length() - 1;
    if (startIndex < 0)
      if (DALProperties.getDBType() == 2)
        return " ";
      else
        return "";

    int i = startIndex;
    while ((i >= 0) && (text.charAt(i) == ' '))
      i--;
    if (i == -1) {
      if (DALProperties.getDBType() == 2)
        return " ";
      else
        return "";
    } else if (i == startIndex)
      return text;
    else
      return text.substring(0, i + 1);

  }

  private int bindFieldString(int index, PreparedStatement prep, byte[] rec, int fieldLength,
                              int fieldOffset) {
    try {

      // Decodes fieldLength chars from rec starting at fieldOffset, so the record must hold the
      // whole field at that offset.
      char[] dest = new char[fieldLength];
      MvxLang.getCharsFromBytes(dest, 0, dest.length, rec, fieldOffset);
      String text = null;

      {
        text = rTrim(new String(dest));
      }

      prep.setString(index, text);
      return 1;
    } catch (Throwable t) {
      KQLOG.E("Error in mvx.db.dal.ParamBinder.bindFieldString:" + t.getMessage());
      throw new DALException(t);
    }
  }

  /**
   * Binds caller-supplied text after the same right-trim as record fields.
   */
  private int bindFieldString(int index, PreparedStatement prep, String text) {
    text = rTrim(text);
    try {
      prep.setString(index, text);
      return 1;
    } catch (Throwable t) {
      KQLOG.E("Error in mvx.db.dal.ParamBinder.bindFieldString:" + t.getMessage());
      throw new DALException(t);
    }
  }

  private int bindFieldBLOB(int index, PreparedStatement prep, byte[] rec, int fieldLength,
                            int fieldOffset) {
    try {
      byte[] val = new byte[fieldLength];

      // Throws if offset plus length runs past rec; the exception is wrapped below like any other
      // failure.
      System.arraycopy(rec, fieldOffset, val, 0, fieldLength);
      prep.setBytes(index, val);
      return 1;
    } catch (Throwable t) {
      KQLOG.E("Error in mvx.db.dal.ParamBinder.bindFieldBLOB:" + t.getMessage());
      throw new DALException(t);
    }
  }

  private int bindFieldNumeric(int index, PreparedStatement prep, byte[] rec, int fieldLength,
                               int fieldOffset, int fieldNrDec) {
    try {

      // Zero-decimal fields shorter than 10 are bound as int, longer ones are read as long and
      // bound as BigDecimal, and fields with decimals are bound as double.
      if (fieldNrDec == 0) {
        if (fieldLength < 10){
          int value = MvxLang.getIntFromBytes(fieldLength, rec, fieldOffset);
          prep.setInt(index, value);
        }else{
          long lvalue = MvxLang.getLongFromBytes(fieldLength, rec, fieldOffset);
          prep.setBigDecimal(index, BigDecimal.valueOf(lvalue));
        }
      } else {
        double val = MvxLang.getDoubleFromBytes(fieldLength, fieldNrDec, rec, fieldOffset);
        prep.setDouble(index, val);
      }
      return 1;
    } catch (Throwable t) {
      KQLOG.E("Error in mvx.db.dal.ParamBinder.bindFieldNumeric:" + t.getMessage());
      throw new DALException(t);
    }
  }

  /**
   * Unlike the string path, the text is not trimmed, and Integer.parseInt and Long.parseLong
   * reject surrounding blanks, so " 12" fails here with a DALException.
   */
  private int bindFieldNumeric(int index, PreparedStatement prep, String text, int fieldLength,
                               int nrDec) {
    try {

      if (nrDec == 0) {
        if (fieldLength < 10){
          int value = Integer.parseInt(text);
          prep.setInt(index, value);
        }else{
          long lvalue = Long.parseLong(text);
          prep.setBigDecimal(index, BigDecimal.valueOf(lvalue));
        }
      } else {
        double val = Double.valueOf(text).doubleValue();
        prep.setDouble(index, val);
      }
      return 1;
    } catch (Throwable t) {
      KQLOG.E("Error in mvx.db.dal.ParamBinder.bindFieldNumeric:" + t.getMessage());
      throw new DALException(t);
    }
  }

  /**
   * Binds nrOfKeyFields consecutive keys starting at fieldIndex, e.g. fieldIndex 2 and count 3
   * bind keys 2, 3 and 4 at startIndex, startIndex+1 and startIndex+2.
   */
  public int bindKeyFields(int startIndex, PreparedStatement prep, byte[] key, int fieldIndex,
                           int nrOfKeyFields, GenericDef def, int lf) {
    int nrValsSet = 0;
    for (int i = fieldIndex; i < (nrOfKeyFields + fieldIndex); i++) {
      nrValsSet = nrValsSet + bindKeyField(startIndex + nrValsSet, prep, key, i, def, lf);
    }
    return nrValsSet;
  }

  /**
   * Key getters take lf first, whereas field getters take it second. Only string and numeric keys
   * are handled; any other type code throws.
   */
  public int bindKeyField(int index, PreparedStatement prep, byte[] key, int keyIndex,
                          GenericDef def, int lf) {
    int fieldType = def.getKeyType(lf, keyIndex);
    switch (fieldType) {
      case 0:
        return bindFieldString(index, prep, key, def.getKeyLength(lf, keyIndex),
                               def.getKeyOffset(lf, keyIndex));
      case 1:
        return bindFieldNumeric(index, prep, key, def.getKeyLength(lf, keyIndex),
                                def.getKeyOffset(lf, keyIndex),
                                def.getKeyNrOfDecimals(lf, keyIndex));
      default:
        String msg = "Unknown datatype " + fieldType;
        throw new DALException(msg);
    }
  }


  /**
   * Binds a key value given as text; string keys are right-trimmed, numeric ones parsed using the
   * key's length and decimal count.
   */
  public int bindKeyField(int index, PreparedStatement prep, String val, int keyIndex,
                          GenericDef def, int lf) {
    int fieldType = def.getKeyType(lf, keyIndex);
    switch (fieldType) {
      case 0:
        return bindFieldString(index, prep, val);
      case 1:
        return bindFieldNumeric(index, prep, val, def.getKeyLength(lf, keyIndex),
                                def.getKeyNrOfDecimals(lf, keyIndex));
      default:
        String msg = "Unknown datatype " + fieldType;
        throw new DALException(msg);
    }
  }

  /**
   * Binds every field from 0 to nrOfFields-1 on consecutive placeholders from index.
   */
  public int bindRecord(int index, PreparedStatement prep, byte[] rec, int nrOfFields,
                        GenericDef def, int lf) {
    int nrValsSet = 0;
    for (int i = 0; i < nrOfFields; i++) {
      nrValsSet = nrValsSet + bindField(index + nrValsSet, prep, rec, i, def, lf);
    }
    return nrValsSet;
  }

  /**
   * Requires a non-null selection at least nrOfFields long, since selection[i] is read for each
   * field; only entries greater than 1 take a placeholder.
   */
  public int bindRecordSelected(int index, PreparedStatement prep, byte[] rec, int nrOfFields,
                                GenericDef def, int lf, byte[] selection) {
    int nrValsSet = 0;
    for (int i = 0; i < nrOfFields; i++) {
      if (selection[i] > 1)
        nrValsSet = nrValsSet + bindField(index + nrValsSet, prep, rec, i, def, lf);
    }
    return nrValsSet;
  }

  public int bindField(int index, PreparedStatement prep, String val, int fieldIndex,
                       GenericDef def, int lf) {
    int fieldType = def.getFieldType(fieldIndex, lf);
    switch (fieldType) {
      case 0:
        return bindFieldString(index, prep, val);
      case 1:
        return bindFieldNumeric(index, prep, val,
                                def.getFieldLength(fieldIndex, lf),
                                def.getFieldNrOfDecimals(fieldIndex, lf));
      default:
        String msg = "Unknown datatype " + fieldType;
        throw new DALException(msg);
    }
  }

  /**
   * Handles type codes 0 and 1 only, so a BLOB field (type 3) throws here even though
   * bindNewParams binds it.
   */
  public int bindField(int index, PreparedStatement prep, byte[] rec, int fieldIndex,
                       GenericDef def, int lf) {
    int fieldType = def.getFieldType(fieldIndex, lf);
    switch (fieldType) {
      case 0:
        return bindFieldString(index, prep, rec, def.getFieldLength(fieldIndex, lf),
                               def.getFieldOffset(fieldIndex, lf));
      case 1:
        return bindFieldNumeric(index, prep, rec, def.getFieldLength(fieldIndex, lf),
                                def.getFieldOffset(fieldIndex, lf),
                                def.getFieldNrOfDecimals(fieldIndex, lf));
      default:
        String msg = "Unknown datatype " + fieldType;
        throw new DALException(msg);
    }
  }

  public static void main(String[] argv) {
  }

  static {
    // Registers the class with the object factory and picks the KeyBinder implementation named by
    // the key-builder configuration.
    DALObjectFactory.registerClass("mvx.db.dal.ParamBinder",
                                   "$Revision: /main/DEV_12/SP_12.4.6/5 $");
    if (keyBinder == null) {
      keyBinder = (KeyBinder) DALObjectFactory.getClass("mvx.db.dal", "KeyBinder",
          DALProperties.getKeyBuilderConfig(), true);
    }

  }

  public static String version = "$Revision: /main/DEV_12/SP_12.4.6/5 $";

}
