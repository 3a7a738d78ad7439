/*
 * Collects diagnostic output in memory (a version banner, an exception, error text, tables built
 * by printMatrix and SQL texts keyed by name) and writes it all at once through print, to the
 * console or a file. Prepared SQL is stored apart from its parameter values, and printSQLQuestion
 * merges them by key through insertParams before wrapping the text. newLogg must run before
 * printMatrix because matrixBuff starts null and printMatrix appends to it. newLogg clears only
 * the matrix text and the plain SQL; prepared SQL, parameters, error and exception remain.
 */
package tools.generator.common;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class Logg {


  static final String LF = new String(System.getProperty("line.separator"));
  private PrintWriter pw;
  private StringBuffer matrixBuff = null;
  private Exception exp = null;
  private StringBuffer error = new StringBuffer();
  private String version = null;
  /**
   * Maps a caller-chosen key to its SQL text. Hashtable enumeration has no fixed order, so print
   * does not emit SQL sections in insertion order.
   */
  private Hashtable sqlBuff = new Hashtable();
  private Hashtable prepBuff = new Hashtable();
  /**
   * Maps a prepared-SQL key to the values that insertParams substitutes, in order, for its '?'
   * marks.
   */
  private Hashtable prepParams = new Hashtable();
  private static String empty = new String("-");
  private static int ROW_LENGTH = 80;
  int counter = 0;

  public Logg(String version) {
     this.version = version;
  }

  public void newLogg() {
    matrixBuff = new StringBuffer();
    sqlBuff = new Hashtable();
    counter = 0;
  }

  public void exception(Exception exp) {
    this.exp = exp;
  }

  /**
  * Print the log to the screen.
  */
  public void printToSceen() {

    print(System.out);

  }

  /**
   * print assigns pw, so the finally block closes that writer and the file stream under it. If the
   * file cannot be opened, pw stays null and the exception is only printed.
   */
  public void printToFile(String name) {

    pw = null;
    try {
       new File(name);
       print (new FileOutputStream(name));
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      try {
        if (pw != null) {
          pw.close();
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

  }

  /**
   * Sections come in a fixed order: banner framed by '=' lines as long as the version, exception
   * trace, error text, matrix tables, prepared SQL, then plain SQL. The writer is flushed but not
   * closed, so System.out stays usable afterwards.
   */
  public void print(OutputStream ops) {

    pw = new java.io.PrintWriter(ops);
    printChar(pw, version.length(), '=');
    pw.println(version);
    printChar(pw, version.length(), '=');
    if (exp != null) {
      pw.println("=========");
      pw.println("Exception");
      pw.println("=========");
      exp.printStackTrace(pw);
    }
    if (error.length() > 0) {
      pw.println("=====");
      pw.println("Error");
      pw.println("=====");
      pw.println(error.toString());
    }
    if (matrixBuff != null) {
      pw.println(matrixBuff.toString());
    }

    Enumeration e = prepBuff.keys();
    String key;
    while (e.hasMoreElements()) {
      key = (String) e.nextElement();
      printChar(pw, key.length(), '=');
      pw.println(key);
      printChar(pw, key.length(), '=');
      printSQLQuestion(pw, ROW_LENGTH, key);
      pw.println();
    }

    e = sqlBuff.keys();
    while (e.hasMoreElements()) {
      key = (String) e.nextElement();
      printChar(pw, key.length(), '=');
      pw.println(key);
      printChar(pw, key.length(), '=');
      printSQLQuestion(pw, ROW_LENGTH, key);
      pw.println();
    }

    pw.flush();
  }

  /**
  * Print to string.
  * @param matrix the data rows; a row with a null first cell ends the output.
  * @param matrixName the name printed above the matrix.
  * @param headings an array of headings for the columns. If there are 
  *        multiple rows, the rows are delimeted with |.
  */
  public String printMatrix(String matrix[][], String matrixName, 
                            String headings[]) {
    // With null headings nothing is recorded and an empty string is returned. Otherwise the table
    // is both returned and appended to matrixBuff.
    if (headings == null) {
      return "";
    }
    // Each cell is padded to 11 characters. Longer values are not cut, because fillRigth adds
    // nothing once the text reaches the width, so they push later columns to the right.
    int columnWidth = 11;
    StringBuffer buf = new StringBuffer();

    buf.append(LF);

    int nrOfCols = headings.length;
    int col = 0;
    int row = 0;

    Vector headLines = new Vector();

    if (matrix != null) {

      buf.append(fillRigth(0, matrixName.length(), '=') + LF);  
      buf.append(matrixName + LF);
      buf.append(fillRigth(0, matrixName.length(),'=') + LF);  
      buf.append(fillRigth(0, (columnWidth * nrOfCols), '-') + LF);

      if (headings != null) {
        // Each heading is split on '|' into stacked header lines, and a missing part prints as a
        // blank. Example: {"Name|first","Id"} prints "Name" and "Id" on the first line, then
        // "first" and a blank on the second.
        for (int i = 0; i < headings.length; i++) {
          StringTokenizer tok = new StringTokenizer(headings[i], "|");
          int line = 0;
          while (tok.hasMoreElements()) {
            if (headLines.size() <= line) {
              headLines.addElement(new String[headings.length]);
            }
            ((String[])headLines.elementAt(line))[i] = (String) tok.nextElement();
            line ++;
          }
        }
      }

      for (int i = 0; i < headLines.size(); i++) {
        buf.append(LF);
        String line[] = (String[])headLines.elementAt(i);
        for (int j = 0; j < line.length; j++) {
          String head = null;
          if (line[j] == null) {
            head = " ";
          } else {
            head = line[j];
          }
          buf.append(head);
          buf.append(fillRigth(head.length(), columnWidth, ' '));
        }
      }

      buf.append(LF + fillRigth(0, (columnWidth * headings.length), '-') + LF);

      // Rows end at the end of the matrix or at the first row whose first cell is null. Columns
      // beyond the heading count are ignored, and null or empty cells print as "-".
      while (row < matrix.length && matrix[row][0] != null) {
        for (col = 0; col < matrix[row].length && col < nrOfCols; col ++) {

          if ((matrix[row][col] != null) && 
              (matrix[row][col].length() != 0)) {
            buf.append(matrix[row][col]);
            buf.append(fillRigth(matrix[row][col].length(),columnWidth,' '));
          } else {
            buf.append(empty);
            buf.append(fillRigth(empty.length(),columnWidth, ' '));
          }
        }
        buf.append("" + LF);
        row ++;
      }

      buf.append(fillRigth(0, (columnWidth * nrOfCols), '-') + LF);

    } else {

      buf.append(fillRigth(0, (columnWidth * nrOfCols), '-') + LF);
      buf.append(matrixName + "=NULLLLLLLLLLLLLLLLLLLLLLLL" + LF);
      buf.append(fillRigth(0, (columnWidth * nrOfCols), '-') + LF);

    }

    matrixBuff.append(buf);
    return buf.toString();

  }

  /**
   * Each call appends the text with no separator, and nothing clears it.
   */
  public void printError(String error) {
    this.error.append(error);
  }

  /**
   * Example: fillRigth(4, 11, ' ') returns 7 spaces. A length at or above wantedLength gives an
   * empty string.
   */
  public String fillRigth(int length, int wantedLength, char sign) {

    StringBuffer buff = new StringBuffer();

    for (int i = 0; i < wantedLength - length; i++) {
      buff.append(sign);
    }

    return buff.toString();
  }

  public void addSQLQuestion(String sql, String key) {
    sqlBuff.put(key,sql);
  }

  public void addPrepQuestion(String sql, String key) {
    prepBuff.put(key,sql);
  }

  public void addParamPrepQuestion(String key, String params[]) {
    prepParams.put(key, params);
  }

  public void printChar(PrintWriter pw, int length, char chr) {
    for (int i = 0; i < length; i++) {
      pw.print(chr);
    }
    pw.print(LF);
  }

  /**
   * The chunk size comes from the ROW_LENGTH field, not the rowLength argument. For the same key,
   * the prepared text with its parameters merged takes precedence over plain SQL.
   */
  public void printSQLQuestion(PrintWriter pw, int rowLength, String key) {
    int counter = 0;
    String sql;
    int length;
    String sub;
    sql = (String)prepBuff.get(key);
    if (sql != null) {
      sql = insertParams(sql, key);
    } else {
      sql = (String)sqlBuff.get(key);
    }
    length  = sql.length();
    while (counter < length) {
      sub = "";
      int subLength = 0;
      // While more than 80 characters remain, each chunk is cut just after its last blank or
      // comma, and the final remainder is printed whole. Example: 100 characters whose last blank
      // in the first 80 is at index 70 print as 71, then 29. subLength is at least 1, so counter
      // always advances.
      if ((counter + ROW_LENGTH) < length) {
        sub = sql.substring(counter, counter + ROW_LENGTH);
        subLength = getLFPos(sub) + 1;
      } else {
        sub = sql.substring(counter, length);
        subLength = sub.length();
      }
      pw.println(sub.substring(0,subLength));
      counter += subLength;
    }
  }

  /**
   * Returns whichever of the last blank or last comma comes later.
   */
  int getLFPos(String str) {
    int biggest;
    int blank = str.lastIndexOf(' ');
    int comma = str.lastIndexOf(',');
    biggest = blank;
    if (comma > biggest) {
      biggest = comma;
    }
    if (biggest == -1) {
      // no break point: the caller adds one, so this yields the whole chunk
      return str.length() - 1;
    }
    return biggest;
  }

  /**
   * Each '?' becomes a blank followed by the next value until the values run out, and any extra
   * '?' marks stay. With no parameters stored for the key, the SQL is returned unchanged. Example:
   * "a=? and b=?" with {"1","X"} gives "a= 1 and b= X".
   */
  String insertParams(String sql, String key) {
    String params[] = (String[])prepParams.get(key);
    StringBuffer buff;
    if (params != null) {
      int paramNumber = 0;
      int numberOfParams = params.length;
      buff = new StringBuffer(sql);
      for (int pos = 0; pos < buff.length() && paramNumber < numberOfParams; pos++) {
        if (buff.charAt(pos) == '?') {
          buff.setCharAt(pos, ' ');
          String param = String.valueOf(params[paramNumber++]);
          buff.insert(pos+1, param);
          // skip the inserted value so it is not scanned for '?'
          pos += param.length();
        }
      }
      sql = buff.toString();
    }
    return sql;
  }

}
