/*
 * Parses configuration paths (entries separated by semicolons, each holding four comma-separated
 * fields) into IDSConfig values or a string matrix, and finds which entry applies to a source and
 * component type by querying the TSLOCA table. Every parser runs ensureValidConfig first so that
 * empty fields survive tokenizing. On the database path, prepareConfigQuery is called once with
 * the whole path and leaves the first two placeholders open. getConfigFromConfigPath then binds
 * those two and reads the winning row, and it can be called repeatedly on the same statement.
 */
package tools.generator.common;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.StringTokenizer;
import java.util.Vector;

public class IDSConfig {

  /**
   * These four fields hold the values matched against TDSYID, TDCUNO, TDVERS and TDFSTS, in path
   * field order.
   */
  public String syid; 
  public String cuno;
  public String vers;
  public String fsts;

  /**
   * All four arguments must be non-null because each is trimmed. A value that trims to empty is
   * stored as a single space, the same blank that ensureValidConfig substitutes for an empty path
   * field.
   */
  public IDSConfig(String sy, String cu, String ve, String fs) {
    this.syid = sy.trim(); 
    this.cuno = cu.trim();
    this.vers = ve.trim(); 
    this.fsts = fs.trim();
    if (syid.equals("")) {
      syid = " ";
    }
    if (cuno.equals("")) {
      cuno = " ";
    }
    if (vers.equals("")) {
      vers = " ";
    }
    if (fsts.equals("")) {
      fsts = " ";
    }

  }

  /**
   * Only the text before the first semicolon is used. nextElement is called four times without
   * checking, so an entry with fewer than four fields throws NoSuchElementException. Example:
   * "S1,C1,2,A;S2,,3,B" yields S1, C1, 2, A.
   */
  public static IDSConfig getFirstConfig(String s) {
    
    int i;
    String in;

    String fsts = null;
    String syid = null;
    String cuno = null;
    String vers = null;
    String str = ensureValidConfig(s);

    if ((i = str.indexOf(";")) != -1) {
      in = str.substring(0, str.indexOf(";"));
    } else {
      in = str;
    }
    StringTokenizer fieldTokens = new StringTokenizer(in, ",");
    if (fieldTokens.hasMoreElements()) {
      syid = (String) fieldTokens.nextElement();
      cuno = (String) fieldTokens.nextElement();
      vers = (String) fieldTokens.nextElement();
      fsts = (String) fieldTokens.nextElement();
    }
    return new IDSConfig(syid, cuno, vers, fsts);

  }

  /**
   * There is one row per non-empty semicolon segment, since StringTokenizer skips empty segments
   * and countTokens therefore matches the loop count. Columns 0 to 3 are the four fields. Example:
   * "S1,,1,A;S2,C,2,B" becomes {{"S1"," ","1","A"},{"S2","C","2","B"}}.
   */
  public static String[][] getConfigStringMatrix(String s) {

    String str = ensureValidConfig(s);

    StringTokenizer st = new StringTokenizer(str, ";");
    String confs[][] = new String[st.countTokens()][4];
    int confCounter = 0;
    while (st.hasMoreElements()) {
      StringTokenizer fieldTokens = 
        new StringTokenizer((String) st.nextElement(), ",");
      if (fieldTokens.hasMoreElements()) {
          confs[confCounter][0] = (String) fieldTokens.nextElement(); 
          confs[confCounter][1] = (String) fieldTokens.nextElement();
          confs[confCounter][2] = (String) fieldTokens.nextElement();
          confs[confCounter][3] = (String) fieldTokens.nextElement();
      }
      confCounter ++;
    }
    return confs;

  }

  public static PreparedStatement prepareConfigQuery(Connection conn, 
                                                     String idsschema, 
                                                     String cp) {

    PreparedStatement configStmt = null;
    String lib = idsschema.toUpperCase();
    String str = ensureValidConfig(cp);

    // idsschema is concatenated directly before TSLOCA, so it must carry its own separator. The
    // outer table is aliased TD for the correlated subqueries below. Placeholders 1 and 2 (TDCOTY,
    // TDSRCM) are left unbound for getConfigFromConfigPath.
    String query = "select TDSRCM , TDSYID, TDCUNO, TDVERS, TDFSTS from " + lib + "TSLOCA as TD\n";
    query += "where TDCOTY = ? ";
    query += "and TDSRCM = ? ";
    query += "and (\n";

    StringTokenizer st = new StringTokenizer(str, ";");

    String q[] = new String[st.countTokens()];
    String fields[][] = new String[q.length][];
    Vector params = new Vector();
    int counter = 0;

    while (st.hasMoreElements()) {

      StringTokenizer fieldTokens = 
        new StringTokenizer((String) st.nextElement(), ",");

      if (fieldTokens.hasMoreElements()) {
        fields[counter] = new String[] {
          (String)fieldTokens.nextElement(),
          (String)fieldTokens.nextElement(),
          (String)fieldTokens.nextElement(),
          (String)fieldTokens.nextElement()
        };
        q[counter] = "TDSYID=?" +
                     " and TDCUNO=?" +
                     " and TDVERS=?" +
                     " and TDFSTS=?";
      }

      // Entry n matches on its own four values and, through the not-in subquery, only when no row
      // with the same type and source matches an earlier entry, so the earliest path entry that
      // has the source wins. SQL AND binds tighter than OR, so each subquery attaches only to the
      // branch just added. Earlier entries' fields are pushed again, so two entries give 4 + 8 =
      // 12 parameter values.
      if (counter == 0) {
        query += q[counter];
        addConfigParams(params, fields[counter]);
      } else {
        query += "\nor\n" + q[counter];
        addConfigParams(params, fields[counter]);
        query += " and TDSRCM not in(select TDSRCM from " + lib + "TSLOCA where";
        query += " TD.TDCOTY = TDCOTY and TDSRCM = TD.TDSRCM and (";
        for (int i = 0 ; i < counter ; i++) {
          if (i > 0) {
            query += " or ";
          }
          query += "(" + q[i] + ")";
          addConfigParams(params, fields[i]);
        }
        query += ")";
        query += ")";
      }
      counter ++;
    }

    query += ")\n";

    try {
      configStmt = conn.prepareStatement(query);
      // Binding starts at placeholder 3 because 1 and 2 are reserved. Values with k % 4 == 2 are
      // versions and are bound as BigDecimal, so a non-numeric version raises
      // NumberFormatException. Example: k = 6 is the second group's version, bound at placeholder
      // 9.
      for (int k = 0; k < params.size(); k++) {
        String value = (String) params.elementAt(k);
        if (k % 4 == 2) {
          configStmt.setBigDecimal(k + 3, new BigDecimal(value.trim()));
        } else {
          configStmt.setString(k + 3, value);
        }
      }
    } catch (SQLException e) {
      // On either failure the partly built statement is closed, the full query is printed, and
      // null is returned. Callers must check for null before calling getConfigFromConfigPath.
      closeStatement(configStmt);
      configStmt = null;
      System.out.println("ERROR in prepareConfigQuery().\n---------------"
                         + query
                         +"-------------\n" + e);
    } catch (NumberFormatException e) {
      closeStatement(configStmt);
      configStmt = null;
      System.out.println("ERROR in prepareConfigQuery().\n---------------"
                         + query
                         +"-------------\n" + e);
    }
    return configStmt;

  }

  private static void closeStatement(PreparedStatement stmt) {
    if (stmt != null) {
      try {
        stmt.close();
      } catch (SQLException ce) {
        System.out.println("ERROR closing statement.\n" + ce);
      }
    }
  }

  private static void addConfigParams(Vector params, String fields[]) {
    if (fields != null) {
      for (int k = 0; k < fields.length; k++) {
        params.addElement(fields[k]);
      }
    }
  }


  /**
   * Binds the component type and source name to placeholders 1 and 2, runs the query and builds an
   * IDSConfig from the first row only. It returns null when no row matches or a SQLException
   * occurs. The version column is read with getInt, so it comes back as a plain integer string
   * such as "3".
   */
  public static IDSConfig getConfigFromConfigPath(PreparedStatement configStmt,
                                                  String sourceName,
                                                  String componentType) {

    ResultSet result = null;
    String cuno = null; 
    String syid = null;
    String vers = null;
    String fsts = null;

    int counter = 0;
    String configs[] = null;

    counter = 0;
    try {
      configStmt.setString(1, componentType);
      configStmt.setString(2, sourceName);
      result = configStmt.executeQuery();
      if (result.next()) {
        syid = result.getString(2);
        cuno = result.getString(3);
        vers = "" + result.getInt(4);
        fsts = result.getString(5);
      } else {
        return null;
      }
      result.close();
    } catch (SQLException e) {
      System.out.println("ERROR in getConfigFromConfigPath.\n" + e);
      return null;
    }

    return new IDSConfig(syid, cuno, vers, fsts);

  }

  /**
   * Puts a blank between each pair of adjacent commas so that StringTokenizer, which skips empty
   * tokens, still sees four fields. Index moves only one past each match, so runs of commas are
   * caught. Trace for "A,,,B": the match at 1 gives "A, ", the match at 2 gives "A, , ", and the
   * rest ",B" finishes "A, , ,B".
   */
  private static String ensureValidConfig(String cp) {

    String newCP = "";
    int index = 0;
    int tempIndex;
    while (index >= 0) {
      tempIndex = cp.indexOf(",,",index);
      if (tempIndex < 0) {
        String s = cp.substring(index);
        newCP += s;
        break;
      } else {
        String s = cp.substring(index,tempIndex);
        newCP += s + ", ";
      }
      index = tempIndex + 1;
    }
    return newCP;

  }

}
