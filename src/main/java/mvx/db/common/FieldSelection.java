/*
 * Describes a query against one logical file of a table definition: parallel lists of selected
 * fields and their tables, plus an optional Expression filter. Both constructors resolve the
 * logical file name to its number through the GenericDef, and getSelectedValues renders the filter
 * as a tab-separated scan string.
 */
package mvx.db.common;

import java.util.ArrayList;

import mvx.db.sql.DescriptionProvider;

public class FieldSelection {
  
  public static final char SCAN_EXTENDED = '*'; 
  private ArrayList selectedFields = null;
  private ArrayList selectedTables = null;
  private Expression expression;
  private GenericDef def = null;
  private int lf = - 1;

  public FieldSelection(String mdb,String lf) {
    def = DescriptionProvider.getMDB(mdb);
    this.lf = def.getLFNumber(lf);
  }
  
  public FieldSelection(GenericDef def,String lf) {
    this.def = def;
    this.lf = def.getLFNumber(lf);
  }

  public int getLFNumber() {
	  return lf;
  }
  
  public void setExpression(Expression expr) {
    expression = expr;
  }

  public Expression getExpression() {
    return expression;
  }

  public void addField(String table, String fieldName) {
    if (selectedFields == null) {
      selectedFields = new ArrayList();
    }
    if (selectedTables == null) {
      selectedTables = new ArrayList();
    }
    // Names shorter than six characters get the definition's prefix, so "ITNO" is stored as that
    // prefix followed by "ITNO".
    if (fieldName.length() < 6) {
      fieldName = def.getPrefix() + fieldName;
    }
    // Fields and tables are added together, so the same index in both lists belongs to one
    // selection.
    selectedFields.add(fieldName);
    selectedTables.add(table);
  }

  /**
   * Only the filter is dropped; clearFields is the counterpart that keeps the filter.
   */
  public void clearSelection() {
    expression = null;
  }  
  public void clearFields() {
    selectedFields = null;
    selectedTables = null;
  }

  public ArrayList getSelectedFields() {
    return selectedFields;
  }
  
  public ArrayList getSelectedTables() {
    return selectedTables;
  }
  
  public String getSelectedValues() {
    if (expression != null) {
      // The leading '*' equals SCAN_EXTENDED. A field missing from this logical file makes
      // toString throw a RuntimeException.
      return '*'+expression.toString(def,lf);
    }
    return null;
  }
  
  public static void main(String[] argv) {
  }
  public static String version  = "$Revision: /main/DEV_12/SP_12.4.6/5 $"; 
  
}
