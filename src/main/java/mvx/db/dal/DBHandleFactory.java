/*
 * Builds a DBHandle for a DAL subtask, choosing a plain statement, a prepared statement or a
 * stored-procedure call from the subtask's access strategy and taking each from the resource's Mvx
 * connection. When DAL statistics are enabled, creation is timed as the PREP phase on the
 * resource's stat object. The measure starts before the switch and stops in a finally block, so a
 * creation that throws still ends its measure.
 */
package mvx.db.dal;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.Statement;

import mvx.util.KQLOG;

public class DBHandleFactory {
// -----------------------------------------------------------------------------
  private static QueryBuilder queryBuilder = null;

  public static String version = "$Revision: /main/DEV_12/SP_12.4.6/5 $";

  static {
    // Fetch queryBuilder to use from properties
    if (queryBuilder == null) {
      // The builder is looked up once, when the class loads, from the configured builder and the
      // database vendor, and every call to setStat shares it.
      String[] params = new String[2];
      params[0] = DALProperties.getQueryBuilderConfig();
      params[1] = DALProperties.getDBVendor();
      queryBuilder = (QueryBuilder)DALObjectFactory.getClass(
        "mvx.db.dal", "QueryBuilder", params, true);
    }

    DALObjectFactory.registerClass("mvx.db.dal.DBHandleFactory" ,version);
  }

// -----------------------------------------------------------------------------
  public static DBHandle createHandle(DBResource dbResource, DALSubTask subTask)
  {
    DBHandle fHandle = null;

    setStat(dbResource,"MDX",DBHandleStat.PREP,subTask);
    try {
    // Strategies 0, 1 and 2 map to a statement, a prepared statement and a stored procedure; any
    // other value leaves the handle null, and null is returned.
    switch(subTask.getDBAccessStrategy()) {
    case 0:
      fHandle = new DBHandle(subTask.getQueryKey().toString(),
                             dbResource,createStmt(dbResource,subTask));
      break;
    case 1:
      fHandle = new DBHandle(subTask.getQueryKey().toString(),
                             dbResource,createPS(dbResource,subTask));
      break;
    case 2:
      fHandle = new DBHandle(subTask.getQueryKey().toString(),
                             dbResource,createSP(dbResource,subTask));
      break;
    }
    } finally {
      resetStat(dbResource,DBHandleStat.PREP,subTask);
    }
    return fHandle;
  }

// Create Prepared statement
  protected static PreparedStatement createPS(DBResource dbResource,DALSubTask subTask)
  {
    return dbResource.getMvxConnection().prepareStatement(subTask);
  }

// Create normal statement
  protected static Statement createStmt(DBResource dbResource,DALSubTask subTask)
  {
   return dbResource.getMvxConnection().createStatement(subTask);
  }

// Create stored procedures
  protected static CallableStatement createSP(DBResource dbResource,DALSubTask subTask)
  {
    CallableStatement stmt = null;

    // On any failure the message is logged, the statement is closed if it was created, and the
    // cause is rethrown wrapped in a DALException.
    try {
      stmt = dbResource.getMvxConnection().createStoredProcedure(subTask);
      stmt.executeUpdate();
      stmt.close();
    } catch (Throwable t) {
      KQLOG.E("Error in DBHandleFactory.createSP:" + t.getMessage());
      if (stmt != null) {
        try {
          stmt.close();
        } catch (Throwable ignored) {
        }
      }
      throw new DALException(t);
    }
    return stmt;
  }

  private final static void setStat(DBResource dbResource,String table,int type, DALSubTask subTask)
  {
    // Measuring happens only when the DAL statistics setting is above zero; resetStat checks the
    // same setting, so each start is paired with a stop.
    if (DALProperties.getDALStatistics() > 0) {
      queryBuilder.getQuery(subTask);
      dbResource.getStatObject().startMeasure(subTask, type);
    }
  }

  private final static void resetStat(DBResource dbResource,  int type, DALSubTask subTask)
  {
    if (DALProperties.getDALStatistics() > 0) {
      dbResource.getStatObject().stopMeasure(subTask,type);
    }
  }
}
