/*
 * Collects per-query timing statistics for database handles, split into four phases (prepare,
 * bind, execute, fetch) that index the max and average arrays. Measurements arrive one at a time
 * through addStats, which keeps running integer averages weighted by the prepare or execute count.
 * syncHandleStat merges another collector into this one. Collectors sort by a field and direction
 * chosen globally, and write themselves as tab-separated rows whose column codes match those of
 * printHead and compareTo.
 */
package mvx.db.dal;

import com.lorrovia.m3.torsatix.SysInfo;

import java.io.FileWriter;
import java.util.ArrayList;

import mvx.db.common.GenericDef;

public class DBHandleStat implements Comparable {
  /**
   * Phase codes; each is also the index into the four time arrays.
   */
  final public static int PREP = 0;
  final public static int BIND_PARMS = 1;
  final public static int EXEC = 2;
  final public static int FETCH_RECS = 3;

  /**
   * Chooses the wall-time unit shown in headers: microseconds when the native system library is
   * loaded, milliseconds otherwise.
   */
  private static boolean sys   = SysInfo.isLibraryLoaded();
  /**
   * query, queryKey and table identify the statistic row; access is a label built by the
   * constructor.
   */
  private String query = null;
  private String queryKey = null;
  private String table = null;
  private String access = null;
  /**
   * nrPrep weights the prepare averages; nrExec weights the bind, execute and fetch averages.
   */
  private int nrPrep;
  private int nrExec;
  /**
   * Each array has one slot per phase code, and every max and average starts at 0.
   */
  private long[] timeMax = {0,0,0,0};
  private long[] timeAvg = {0,0,0,0};
  private long[] CPUTimeMax = {0,0,0,0};
  private long[] CPUTimeAvg = {0,0,0,0};
  private double nrRecsFetchedAvg;
  private int nrRecsFetchedTot;

  public DBHandleStat(DALSubTask subTask)
  {
    this.query = subTask.getQuery().toString();
    this.queryKey = subTask.getQueryKey().toString();
    this.table = subTask.getTable();
    // The access label is the access type name, then a space, then the MDB name and the
    // logical-file name when the subtask has them.
    access = DALTask.getAccessByName(subTask.getAccessType());
    GenericDef def = subTask.getDef();
    access += " ";
    if (subTask.getMDB() != null)
      access += subTask.getMDB();
    if (def != null)
      access += def.getLFName(subTask.getLF());
  }

  public void addStats(DALSubTask subTask,int type, long time,long CPUTime)
  {
    // The four-argument form records a count of 0, which only matters for FETCH_RECS.
    this.addStats(subTask,type,time,CPUTime,0);
  }

  public void addStats(DALSubTask subTask,int type, long time,long CPUTime, int count)
  {
    // Each phase raises its max and folds the value into a running average as (avg * n + value) /
    // (n + 1) in integer arithmetic; for example an average of 10 over 2 prepares and a new time
    // of 16 gives (20 + 16) / 3 = 12.
    switch(type) {
    case DBHandleStat.PREP:
     if (time > timeMax[0])
       timeMax[0] = time;
      if (CPUTime > CPUTimeMax[0])
        CPUTimeMax[0] = CPUTime;
      timeAvg[0] = (timeAvg[0] * nrPrep + time)/(nrPrep+1);
      CPUTimeAvg[0] = (CPUTimeAvg[0] * nrPrep + CPUTime)/(nrPrep+1);
      nrPrep++;
      break;
    case DBHandleStat.BIND_PARMS:
      if (time > timeMax[1])
        timeMax[1] = time;
      if (CPUTime > CPUTimeMax[1])
        CPUTimeMax[1] = CPUTime;
      // Bind uses nrExec without incrementing it, so bind figures for an execution must be added
      // before that execution's EXEC figures, which advance the count.
      timeAvg[1] = (timeAvg[1] * nrExec + time)/(nrExec+1);
      CPUTimeAvg[1] = (CPUTimeAvg[1] * nrExec + CPUTime)/(nrExec+1);
     break;
    case DBHandleStat.EXEC:
      if (time > timeMax[2])
        timeMax[2] = time;
      if (CPUTime > CPUTimeMax[2])
        CPUTimeMax[2] = CPUTime;
      timeAvg[2] = (timeAvg[2] * nrExec + time)/(nrExec+1);
      CPUTimeAvg[2] = (CPUTimeAvg[2] * nrExec + CPUTime)/(nrExec+1);
      nrExec++;
      break;
    case DBHandleStat.FETCH_RECS:
      if (time > timeMax[3])
        timeMax[3] = time;
      if (CPUTime > CPUTimeMax[3])
        CPUTimeMax[3] = CPUTime;
      // Fetch relies on the EXEC call for the same execution having already raised nrExec, so
      // nrExec - 1 is the earlier count; with 3 executions, an average of 4 and a new time of 7
      // this gives (8 + 7) / 3 = 5.
      timeAvg[3] = (timeAvg[3] * (nrExec-1) + time)/(nrExec);
      CPUTimeAvg[3] = (CPUTimeAvg[3] * (nrExec-1) + CPUTime)/(nrExec);
      // The records-fetched average is a double and keeps fractions, while the running total adds
      // the raw count.
      nrRecsFetchedAvg = (nrRecsFetchedAvg * (nrExec-1)+ count)/(nrExec);
      nrRecsFetchedTot += count;
      break;
    }
  }

  public void syncHandleStat(DBHandleStat source)
  {
    // Merges another collector: each max takes the larger value and each average is recombined,
    // weighted by both sides' counts; an exec average of 10 over 3 here and 30 over 2 in source
    // gives (30 + 60) / 5 = 18.
    if (source.getPrepTimeMax() > timeMax[0])
      timeMax[0] = source.getPrepTimeMax();
    if (source.getPrepCPUTimeMax() > CPUTimeMax[0])
      CPUTimeMax[0] = source.getPrepCPUTimeMax();
    timeAvg[0] = (source.getPrepTimeAvg() * source.getNrPrep() + timeAvg[0] * nrPrep)/(nrPrep + source.getNrPrep());
    CPUTimeAvg[0] = (source.getPrepCPUTimeAvg() * source.getNrPrep() + CPUTimeAvg[0] * nrPrep)/(nrPrep + source.getNrPrep());
    if (source.getBindTimeMax() > timeMax[1])
      timeMax[1] = source.getBindTimeMax();
    if (source.getBindCPUTimeMax() > CPUTimeMax[1])
      CPUTimeMax[1] = source.getBindCPUTimeMax();
    // For the phases weighted by nrExec the divisor is at least 1, so merging two collectors that
    // never executed leaves those averages at 0.
    timeAvg[1] = (source.getBindTimeAvg() * source.getNrExec() + timeAvg[1] * nrExec)/Math.max(1, nrExec + source.getNrExec());
    CPUTimeAvg[1] = (source.getBindCPUTimeAvg() * source.getNrExec() + CPUTimeAvg[1] * nrExec)/Math.max(1, nrExec + source.getNrExec());
    if (source.getExecTimeMax() > timeMax[2])
      timeMax[2] = source.getExecTimeMax();
    if (source.getExecCPUTimeMax() > CPUTimeMax[2])
      CPUTimeMax[2] = source.getExecCPUTimeMax();
    timeAvg[2] = (source.getExecTimeAvg() * source.getNrExec() + timeAvg[2] * nrExec)/Math.max(1, nrExec + source.getNrExec());
    CPUTimeAvg[2] = (source.getExecCPUTimeAvg() * source.getNrExec() + CPUTimeAvg[2] * nrExec)/Math.max(1, nrExec + source.getNrExec());
    if (source.getFetchTimeMax() > timeMax[3])
      timeMax[3] = source.getFetchTimeMax();
    if (source.getFetchCPUTimeMax() > CPUTimeMax[3])
      CPUTimeMax[3] = source.getFetchCPUTimeMax();
    timeAvg[3] = (source.getFetchTimeAvg() * source.getNrExec() + timeAvg[3] * nrExec)/Math.max(1, nrExec + source.getNrExec());
    CPUTimeAvg[3] = (source.getFetchCPUTimeAvg() * source.getNrExec() + CPUTimeAvg[3] * nrExec)/Math.max(1, nrExec + source.getNrExec());
    nrRecsFetchedAvg = (source.getNrRecsFetchedAvg() * source.getNrExec() + nrRecsFetchedAvg * nrExec)/Math.max(1, nrExec + source.getNrExec());
    nrRecsFetchedTot += source.getNrRecsFetchedTot();
    // The counts are added last because every weighted average above needs the counts from before
    // the merge.
    nrPrep += source.getNrPrep();
    nrExec += source.getNrExec();
  }

  public int compareTo(Object obj)
  {
    // The argument must be a DBHandleStat, or the cast throws ClassCastException.
    DBHandleStat comp = (DBHandleStat)obj;
    int res = 0;
    // Field code and direction come from static DALStat settings shared by all collectors, so they
    // must be set before a sort; codes with no case, such as 0 and 7 to 10, treat every pair as
    // equal.
    switch(DALStat.SORT_FIELD) {
    case 1:  res = table.compareTo(comp.getTable()); break;
    case 2:  res = (int)(timeAvg[0] - comp.getPrepTimeAvg()); break;
    case 3:  res = (int)(timeMax[0] - comp.getPrepTimeMax());break;
    case 4:  res = (int)(CPUTimeAvg[0] - comp.getPrepCPUTimeAvg());break;
    case 5:  res = (int)(CPUTimeMax[0] - comp.getPrepCPUTimeMax());break;
    case 6:  res = nrPrep - comp.getNrPrep();break;
    case 11: res = (int)(timeAvg[2] - comp.getExecTimeAvg());break;
    case 12: res = (int)(timeMax[2] - comp.getExecTimeMax());break;
    case 13: res = (int)(CPUTimeAvg[2] - comp.getExecCPUTimeAvg());break;
    case 14: res = (int)(CPUTimeMax[2] - comp.getExecCPUTimeMax());break;
    case 15: res = nrExec - comp.getNrExec();break;
    case 16: res = (int)(timeAvg[3] - comp.getFetchTimeAvg());break;
    case 17: res = (int)(timeMax[3] - comp.getFetchTimeMax());break;
    case 18: res = (int)(CPUTimeAvg[3] - comp.getFetchCPUTimeAvg());break;
    case 19: res = (int)(CPUTimeMax[3] - comp.getFetchCPUTimeMax());break;
    // The double averages are compared directly instead of truncating their difference toward
    // zero.
    case 20: res = Double.compare(nrRecsFetchedAvg, comp.getNrRecsFetchedAvg()); break;
    case 21: res = nrRecsFetchedTot - comp.getNrRecsFetchedTot(); break;
    // Average total time per execution: prep time weighted by nrPrep, plus the other phases
    // weighted by nrExec, all divided by nrExec, or by 1 when nrExec is 0.
    case 22: res = (int)(((timeAvg[0] * nrPrep + timeAvg[1] * nrExec + timeAvg[2] *nrExec + timeAvg[3] * nrExec)/Math.max(1, nrExec))-
                         ((comp.getPrepTimeAvg() * comp.getNrPrep() + comp.getBindTimeAvg() *comp.getNrExec() +
                           comp.getExecTimeAvg() * comp.getNrExec() + comp.getFetchTimeAvg() * comp.getNrExec())/Math.max(1, comp.getNrExec())));
      break;
    case 23: res = (int)(((CPUTimeAvg[0] * nrPrep + CPUTimeAvg[1] * nrExec + CPUTimeAvg[2] *nrExec + CPUTimeAvg[3] * nrExec)/Math.max(1, nrExec))-
                         ((comp.getPrepCPUTimeAvg() * comp.getNrPrep() + comp.getBindCPUTimeAvg() * comp.getNrExec() + comp.getExecCPUTimeAvg() * comp.getNrExec() +
                           comp.getFetchCPUTimeAvg() * comp.getNrExec())/Math.max(1, comp.getNrExec())));
      break;
    // Compares total wall time, the sum of each phase average times its count, and reduces the
    // difference to its sign.
    case 24: res = Long.signum(timeAvg[0] * nrPrep + timeAvg[1] *nrExec +
                         timeAvg[2] * nrExec + timeAvg[3] * nrExec -
                         (comp.getPrepTimeAvg() * comp.getNrPrep() + comp.getBindTimeAvg() * comp.getNrExec() +
                          comp.getExecTimeAvg() * comp.getNrExec() + comp.getFetchTimeAvg() * comp.getNrExec()));
      break;
    // Compares total CPU time, the sum of each CPU phase average times its count.
    case 25: res = (int)(CPUTimeAvg[0] * nrPrep + CPUTimeAvg[1] *nrExec + CPUTimeAvg[2] * nrExec + CPUTimeAvg[3] * nrExec -
                         (comp.getPrepCPUTimeAvg() * comp.getNrPrep() + comp.getBindCPUTimeAvg() * comp.getNrExec() +
                          comp.getExecCPUTimeAvg() * comp.getNrExec() + comp.getFetchCPUTimeAvg() * comp.getNrExec()));
      break;
    case 26: res = access.compareTo(comp.getAccess()); break;
    }
    // A SORT_ORDER of 1 reverses the result, giving descending order.
    if (DALStat.SORT_ORDER == 1)
      res = res * -1;
    return res;
  }

  public void printLine(java.io.FileWriter writer,ArrayList selectedVals)
  {
    // selectedVals holds Integer column codes in output order; a tab goes before every value but
    // the first, and the row ends with a newline and a flush.
    int nrFields = selectedVals.size();
    int nrVals = 0;

    try {
      for (int i = 0; i < nrFields; i++) {
        // A code with no case writes nothing but still gets its separator, so the row always has
        // one column per list entry.
        int type = ((Integer)selectedVals.get(i)).intValue();
        if (nrVals > 0)
          writer.write("\t");
        switch(type) {
        case 0:  writer.write(query);break;
        case 1:  writer.write(table);break;
        case 2:  writer.write("" + timeAvg[0]);break;
        case 3:  writer.write("" + timeMax[0]);break;
        case 4:  writer.write("" + CPUTimeAvg[0]);break;
        case 5:  writer.write("" + CPUTimeMax[0]);break;
        case 6:  writer.write("" + nrPrep);break;
        case 7:  writer.write("" + timeAvg[1]);break;
        case 8:  writer.write("" + timeMax[1]);break;
        case 9:  writer.write("" + CPUTimeAvg[1]);break;
        case 10: writer.write("" + CPUTimeMax[1]);break;
        case 11: writer.write("" + timeAvg[2]);break;
        case 12: writer.write("" + timeMax[2]);break;
        case 13: writer.write("" + CPUTimeAvg[2]);break;
        case 14: writer.write("" + CPUTimeMax[2]);break;
        case 15: writer.write("" + nrExec);break;
        case 16: writer.write("" + timeAvg[3]);break;
        case 17: writer.write("" + timeMax[3]);break;
        case 18: writer.write("" + CPUTimeAvg[3]);break;
        case 19: writer.write("" + CPUTimeMax[3]);break;
        // Keeps three decimals by truncation: an average of 2.34567 becomes 2345 and then 2.345.
        case 20: long l = (long)(nrRecsFetchedAvg*1000);
                 double d = l/1000.0;
                 writer.write("" + d);break;
        case 21: writer.write("" + nrRecsFetchedTot);break;
        // Divides by nrExec, or by 1 for a handle that was never executed.
        case 22: writer.write("" +
                                ((int)((timeAvg[0] * nrPrep + timeAvg[1] *
                                        nrExec + timeAvg[2] * nrExec + timeAvg[3] *
                                        nrExec)/ Math.max(1, nrExec))));
                 break;
        case 23: writer.write("" +
                                ((int)((CPUTimeAvg[0] * nrPrep +
                                        CPUTimeAvg[1] * nrExec +
                                        CPUTimeAvg[2] * nrExec +
                                        CPUTimeAvg[3] * nrExec)/ Math.max(1, nrExec))));
                 break;
        // Total wall time is written as a long, while the total CPU time and the per-access
        // averages are cast to int.
        case 24: writer.write("" +
                                ((timeAvg[0] * nrPrep +
                                       timeAvg[1] * nrExec +
                                       timeAvg[2] * nrExec +
                                       timeAvg[3] * nrExec)));
                 break;
        case 25: writer.write("" +
                                ((int)(CPUTimeAvg[0] * nrPrep +
                                       CPUTimeAvg[1] * nrExec +
                                       CPUTimeAvg[2] * nrExec +
                                       CPUTimeAvg[3] * nrExec)));
                 break;
        case 26: writer.write(access);break;
        // Code 27 is the last case, so it needs no break.
        case 27: writer.write(queryKey);
        }
        nrVals++;
      }
      writer.write("\n");
      // Any failure while writing, including a list entry that is not an Integer, is swallowed and
      // the rest of the row is skipped.
      writer.flush();
    } catch (Throwable t) {
      // Write errors are ignored
      ;
    }
  }

  public static void printHead(java.io.FileWriter writer,ArrayList selectedVals)
  {
    // Writes the header row for the column codes printLine uses, so both must get the same list
    // for the columns to line up.
    int nrFields = selectedVals.size();
    int nrVals = 0;
    try {
      for (int i = 0; i < nrFields; i++) {
        int type = ((Integer)selectedVals.get(i)).intValue();
        if (nrVals > 0)
          writer.write("\t");
        switch(type) {
          case 0:  writer.write("Query");break;
          case 1:  writer.write("Table");nrVals++;break;
          // Wall-time columns are labelled in us or ms depending on the native library; CPU-time
          // columns are always labelled in microseconds.
          case 2:  writer.write("Prep time avg(" + (sys ? "us" : "ms") + "/access)");break;
          case 3:  writer.write("Prep time max(" + (sys ? "us" : "ms") + ")");break;
          case 4:  writer.write("Prep cpu time avg(us/access)");break;
          case 5:  writer.write("Prep cpu time max(us)");break;
          case 6:  writer.write("Total nr of prep");break;
          case 7:  writer.write("Bind time avg(" + (sys ? "us" : "ms") + "/access)");break;
          case 8:  writer.write("Bind time max(" + (sys ? "us" : "ms") + ")");break;
          case 9:  writer.write("Bind cpu time avg(us/access)");break;
          case 10: writer.write("Bind cpu time max(us)");break;
          case 11: writer.write("Exec time avg(" + (sys ? "us" : "ms") + "/access)");break;
          case 12: writer.write("Exec time max(" + (sys ? "us" : "ms") + ")");break;
          case 13: writer.write("Exec cpu time avg(us/access)");break;
          case 14: writer.write("Exec cpu time max(us)");break;
          case 15: writer.write("Total nr of exec");break;
          case 16: writer.write("Records fetch time avg("
                                        + (sys ? "us" : "ms") + "/access)");break;
          case 17: writer.write("Records fetch time max("
                                        + (sys ? "us" : "ms") + ")");break;
          case 18: writer.write("Records fetch cpu time avg(us/access)");break;
          case 19: writer.write("Records fetch cpu time max(us)");break;
          case 20: writer.write("Avg nr of records fetched/access");break;
          case 21: writer.write("Total nr of records fetched");break;
          case 22: writer.write("Avg Total time(" + (sys ? "us" : "ms") +"/access)");break;
          case 23: writer.write("Avg Total cpu time(us/access)");break;
          case 24: writer.write("Total time(" + (sys ? "us" : "ms") +")");break;
          case 25: writer.write("Total cpu time(us)");break;
          case 26: writer.write("MOVEX DB ACCESS");break;
          case 27: writer.write("QueryKey");
        }
        nrVals++;
      }
      writer.write("\n");
      writer.flush();
    } catch (Throwable t) {
      // Write errors are ignored
      ;
    }
  }

  public int getNrPrep()
  {
    return nrPrep;
  }

  public int getNrExec()
  {
    return nrExec;
  }

  public long getPrepTimeMax()
  {
    return timeMax[0];
  }

  /**
   * The average getters return the truncated integer averages kept by addStats and syncHandleStat.
   */
  public long getPrepTimeAvg()
  {
    return timeAvg[0];
  }

  public long getBindTimeMax()
  {
    return timeMax[1];
  }

  public long getBindTimeAvg()
  {
    return timeAvg[1];
  }

  public long getExecTimeMax()
  {
    return timeMax[2];
  }

  public long getExecTimeAvg()
  {
    return timeAvg[2];
  }

  public long getFetchTimeMax()
  {
    return timeMax[3];
  }

  public long getFetchTimeAvg()
  {
    return timeAvg[3];
  }

  public double getNrRecsFetchedAvg()
  {
    return nrRecsFetchedAvg;
  }

  public int getNrRecsFetchedTot()
  {
    return nrRecsFetchedTot;
  }

  public String getQuery()
  {
    return query;
  }

  public String getTable()
  {
    return table;
  }

  public long getPrepCPUTimeAvg()
  {
    return CPUTimeAvg[0];
  }

  public long getPrepCPUTimeMax()
  {
    return CPUTimeMax[0];
  }

  public long getBindCPUTimeAvg()
  {
    return CPUTimeAvg[1];
  }

  public long getBindCPUTimeMax()
  {
    return CPUTimeMax[1];
  }

  public long getExecCPUTimeAvg()
  {
    return CPUTimeAvg[2];
  }

  public long getExecCPUTimeMax()
  {
    return CPUTimeMax[2];
  }

  public long getFetchCPUTimeAvg()
  {
    return CPUTimeAvg[3];
  }

  public long getFetchCPUTimeMax()
  {
    return CPUTimeMax[3];
  }

  public String getAccess()
  {
    return access;
  }


  /**
   * The revision string is registered with DALObjectFactory when the class loads.
   */
  static public java.lang.String version = "$Revision: /main/DEV_12/SP_12.4.6/3 $";

  static  {
    DALObjectFactory.registerClass("mvx.db.dal.DBHandleStat",version);
  }
}
