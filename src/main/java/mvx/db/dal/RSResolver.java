/*
 * Reads rows from the open ResultSet of a resource's current DB handle and stores them in a
 * DALSubTask, together with the number of rows returned. getRecords builds each row as a byte
 * record laid out by the task's IResultSetDef, while getMvxStringRecords builds tab-separated text
 * rows with an optional column-name header. Both fill an array that starts at the wanted size, or
 * 1000 when no limit is set, and doubles when full, so trailing slots can be null. The per-row
 * readers advance the cursor and close the handle's result set once it is exhausted.
 */
package mvx.db.dal;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;

import mvx.util.DBString;
import mvx.util.KQLOG;
import mvx.util.MvxRecord;

public class RSResolver {
  /**
   * A wanted count of 0 returns true at once with no data; a negative count means no limit.
   * Returns false, with null data, when no row was read.
   */
  public boolean getRecords(DBResource resource, DALSubTask task) {
    byte[][] data = null;
    IResultSetDef rsDef = task.getRSDef();
    int maxNrOfRecords = task.getWantedNrRecs();
    if (maxNrOfRecords == 0) {
      task.setReturnedNrRecs(0);
      task.setResultData(null);
      return true;
    }
    if (maxNrOfRecords > 0)
      data = new byte[maxNrOfRecords][];
    else
      data = new byte[1000][];
    int nrOfRecords = 0;
    int nrOfColumns = rsDef.getNrOfFields();
    ResultSet rs = resource.getCurrentDBHandle().getResultSet();
    byte[] rec = null;
    do {
      rec = getRecord(resource.getCurrentDBHandle(), rsDef, nrOfColumns, null);
      if (rec != null) {
        data = addBytesRecordToResult(data, rec, nrOfRecords);
        nrOfRecords++;
      }
    } while ((rec != null) && ((maxNrOfRecords <= 0) || (nrOfRecords < maxNrOfRecords)));
    if (nrOfRecords > 0) {
      task.setResultData(data);
      task.setReturnedNrRecs(nrOfRecords);
      if ((rs != null) && task.closeResultSet()) {
        resource.getCurrentDBHandle().closeResultSet();
        rs = null;
      }
      return true;
    } else {
      task.setReturnedNrRecs(0);
      task.setResultData(null);
      rs = null;
      return false;
    }
  }

  /**
   * Counts columns from task.getColCount(), falling back to the metadata column count when that is
   * zero or negative.
   */
  public boolean getMvxStringRecords(DBResource resource, DALSubTask task, boolean header) {
    DBString[] data = null;
    int maxNrOfRecords = task.getWantedNrRecs();
    int nrOfRecords = 0;
    boolean moreRecords = true;

    ResultSet rs = resource.getCurrentDBHandle().getResultSet();
    int nrOfColumns = task.getColCount();
    DBString record;

    try {
      ResultSetMetaData rsMeta = rs.getMetaData();
      if (nrOfColumns <= 0)
        nrOfColumns = rsMeta.getColumnCount();

      // With a header, slot 0 holds the tab-joined column names, e.g. "A\tB", and rows start at
      // slot 1; the returned count excludes the header.
      if (header) {
        if (maxNrOfRecords > 0) {
          data = new DBString[maxNrOfRecords + 1];
        } else {
          data = new DBString[1000 + nrOfRecords];
        }
        String head = "";
        for (int j = 1; j <= nrOfColumns; j++) {
          if (j != 1) {
            head = head + "\t";
          }
          head = head + rsMeta.getColumnName(j);
          data[0] = new DBString(head.length()).append(head);
        }
        nrOfRecords = 0;
      } else {
        if (maxNrOfRecords > 0)
          data = new DBString[maxNrOfRecords + 1];
        else
          data = new DBString[1000 + nrOfRecords];
      }
      rsMeta = null;
      record = null;

    } catch (Throwable t) {
      KQLOG.E("Error in mvx.db.dal.RSResolver.getDBStringRecords: " + t.getMessage());
      throw new DALException(t);
    }
    do {
      record = new DBString(1000);
      moreRecords = getDBStringRecord(resource.getCurrentDBHandle(), record, task, nrOfColumns);
      if (moreRecords) {
        if (header)
          data = addDBStringRecordToResult(data, record, nrOfRecords + 1);
        else
          data = addDBStringRecordToResult(data, record, nrOfRecords);
        nrOfRecords++;

      }
    } while (moreRecords && ((maxNrOfRecords <= 0) || (nrOfRecords < maxNrOfRecords)));

    // When no row is read the header is discarded too and false is returned.
    if (nrOfRecords > 0) {
      task.setResultData(data);
      task.setReturnedNrRecs(nrOfRecords);
      if ((rs != null) && task.closeResultSet()) {
        resource.getCurrentDBHandle().closeResultSet();
        rs = null;
      }

      return true;
    } else {
      task.setReturnedNrRecs(0);
      task.setResultData(null);
      rs = null;
      return false;
    }
  }

  /**
   * Grows by doubling when recordNr reaches the length, e.g. 1000 slots become 2000 for record
   * 1000. Callers pass consecutive numbers, so one doubling per call is enough.
   */
  private byte[][] addBytesRecordToResult(byte[][] data, byte[] record, int recordNr) {
    byte[][] tmp;
    if (recordNr >= data.length) {
      tmp = new byte[data.length * 2][];
      for (int i = 0; i < data.length; i++) {
        tmp[i] = data[i];
      }
      data = tmp;
    }

    data[recordNr] = record;
    return data;
  }

  private DBString[] addDBStringRecordToResult(DBString[] data, DBString record, int recordNr) {
    DBString[] tmp;
    if (recordNr >= data.length) {
      tmp = new DBString[data.length * 2];
      for (int i = 0; i < data.length; i++) {
        tmp[i] = data[i];
      }
      data = tmp;
    }

    data[recordNr] = record;
    return data;
  }

  /**
   * Returns the trimmed bytes of the next row, or null after closing the handle's result set when
   * the cursor is exhausted or absent.
   */
  protected byte[] getRecord(DBHandle handle, IResultSetDef def, int nrOfColumns, byte[] reuseRec) {
    ResultSet rs = handle.getResultSet();
    MvxRecord rec = new MvxRecord();

    try {
      if (rs != null && rs.next()) {
        for (int column = 1; column <= nrOfColumns; column++) {
          getColumn(column, rs, rec, def, reuseRec);
        }
        rs = null;
        return rec.trim();
      } else {
        handle.closeResultSet();
        rs = null;
        return null;
      }
    } catch (Throwable t) {
      KQLOG.E("Error in mvx.db.dal.RSResolver.getRecord: " + t.getMessage());
      throw new DALException(t);
    }
  }

  /**
   * Result-set columns are 1-based while the definition is indexed from 0. Column 1 resets the
   * shared record, so columns must be read in ascending order.
   */
  private boolean getColumn(int column, ResultSet rs, MvxRecord rec, IResultSetDef def,
                            byte[] reuseRec) {
    int type = def.getFieldType(column - 1);
    String text;
    if (column == 1)
      rec.reset();

    try {
      switch (type) {
        case 0:
          text = rs.getString(column);
          if (text == null)
            text = "";
          rec.set(text, def.getFieldLength(column - 1));
          break;
        case 1: {
          int dec = def.getFieldNrOfDecimals(column - 1);
          // Chooses int, long or double with the same length and decimal rules the binder uses, so
          // values read here match values bound there.
          if (dec == 0) {
            int len = def.getFieldLength(column - 1);
            if (len < 10) {
              int val = rs.getInt(column);
              rec.set(val, def.getFieldLength(column - 1));
            } else {
              long val = rs.getLong(column);
              rec.set(val, def.getFieldLength(column - 1));
            }
          } else {
            double value = rs.getDouble(column);
            rec.set(value, def.getFieldLength(column - 1), dec);
          }
          break;
        }
        case 3:
          byte[] bVal = rs.getBytes(column);
          rec.set(bVal);
          break;
      }
      return true;
    } catch (Throwable t) {
      KQLOG.E("Error in mvx.db.dal.RSResolver.getColumn: " + t.getMessage());
      throw new DALException(t);
    }
  }

  /**
   * Puts a tab before every column except the first.
   */
  protected boolean getColumnString(int column, ResultSet rs, DBString string) {
    String text;
    try {
      text = rs.getString(column);
      if (column != 1)
        string.append('\t');
      string.append(text);
      return true;
    } catch (Throwable t) {
      KQLOG.E("Error in mvx.db.dal.RSResolver.getColumnString: " + t.getMessage());
      throw new DALException(t);
    }
  }

  /**
   * Appends all columns of the next row to record and returns true, or closes the result set and
   * returns false when no row remains.
   */
  public boolean getDBStringRecord(DBHandle handle, DBString record, DALSubTask task, int nrOfColumns) {
    ResultSet rs = handle.getResultSet();

    try {
      if (rs != null && rs.next()) {
        for (int column = 1; column <= nrOfColumns; column++) {
          getColumnString(column, rs, record);
        }
        return true;
      } else {
        if (rs != null) {
          rs = null;
          handle.closeResultSet();
        }
        return false;
      }
    } catch (Throwable t) {
      KQLOG.E("Error in mvx.db.dal.RSResolver.getDBStringRecord: " + t.getMessage());
      throw new DALException(t);
    }
  }

  /**
   * Run through resultset. Getting total nr of records.
   */
  public void getNrOfRecords(DBResource resource, DALSubTask task) {
    // Walks the cursor to its end without closing it, so no rows are left for a later read on the
    // same result set.
    ResultSet rs = resource.getCurrentDBHandle().getResultSet();
    int count = 0;
    try {
      while ((rs != null) && (rs.next())) {
        count++;
      }
      task.setReturnedNrRecs(count);
    } catch (Throwable t) {
      KQLOG.E("Error in mvx.db.dal.RSResolver.getNrOfRecords: " + t.getMessage());
      throw new DALException(t);
    }
  }

  public static String version = "$Revision: /main/DEV_12/SP_12.4.6/7 $";

  static {
    DALObjectFactory.registerClass("mvx.db.dal.RSResolver",
                                   "$Revision: /main/DEV_12/SP_12.4.6/7 $");
  }

}
