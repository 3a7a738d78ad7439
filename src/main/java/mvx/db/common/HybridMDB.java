/*
 * Reads and writes a database file through a record-level access handle (IRLA) when a request
 * allows it, and falls back to PhysicalMDB for overrides, multiple record formats, join files,
 * scans and rsSize -1. On the first init, one pooled buffer is created per distinct posMap value,
 * along with one parking slot per logical file. getValidFP then swaps the active handle fp in and
 * out of fpArr as the logical file changes. Positioning calls store a code in rlaPos, which
 * setRLAPosition hands to the handle before the next read. setTable switches to a per-table handle
 * from RLAFilePool, and freeResources hands held handles back or closes them.
 */
package mvx.db.common;

import java.util.Arrays;

import brilalio.IRLA;
import brilalio.RLAException;
import brilalio.RLAFile;
import brilalio.RLAFilePool;

import mvx.os.MvxJob;
import mvx.os.wm.MvxDirectoryProvider;
import mvx.os.wm.MvxDirectoryShim;
import mvx.runtime.FNDMessage;
import mvx.runtime.MvxPool;
import mvx.util.KQLOG;
import mvx.util.MvxRecord;
import mvx.util.MvxString;

public class HybridMDB extends PhysicalMDB
{

   /**
    * Runs once per class load: it logs an error for any configured RLA encoding other than UNICODE
    * but carries on, then calls RLAAS400.getVer().
    */
   static
   {
      MvxDirectoryShim mdir = MvxDirectoryProvider.getDirectory();

      if (!mdir.getDbRLADatabaseEncoding().toUpperCase().equals("UNICODE"))
      {
         KQLOG.E("Only UNICODE supported in hybrid mode, setting ignored!");
      }
      RLAAS400.getVer();
   }

   /**
    * Supplies buffers and file handles; it is taken from the GenericMDB on the first init and kept
    * afterwards.
    */
   private MvxPool pool = null;

   /**
    * Set once the buffers are sized, so later init calls reuse them.
    */
   private boolean initRLA = false;

   /**
    * The active handle; outside table mode, lastLfn names the logical file it serves.
    */
   private IRLA fp = null;

   /**
    * Handles parked by logical file number while another lfn is active; a slot is null while its
    * handle sits in fp.
    */
   private IRLA[] fpArr = null;

   /**
    * One read buffer per distinct posMap value, indexed by posMap[lfn].
    */
   private byte[][] buffer = null;

   private int lastLfn = 0;

   private boolean validFP = false;

   /**
    * Buffer of the logical file fp serves; executeRead reads into it and returns it as the single
    * row.
    */
   private byte[] buf = null;

   /**
    * Per-lfn position code left by the last positioning call; 0 means none, so setRLAPosition
    * works from the keys instead.
    */
   private int[] rlaPos = null;

   /**
    * Sentinel compared by reference to mark an absent pos key or match key.
    */
   private byte[] dummyKey = new byte[1];

   /**
    * When true, executeRead and atomicDatabaseOperation leave the work to the parent path.
    */
   private boolean override = false;

   private String lastTable = null;

   /**
    * True once a table handle from RLAFilePool is in use; getValidFP then keeps that handle for
    * every lfn.
    */
   private boolean setTable = false;

   /**
    * Reused one-row result array, so every executeRead result shares its slot and buffer with the
    * next.
    */
   private byte[][] rsContainer = new byte[1][];

   private boolean rlaTrace = false;

   public static String version = "$Revision: /main/DEV_12/SP_12.4.6/14 $";

   private void initRLA()
   {
      // determine nr of buffers needed
      int lastPos = -1;
      int nrOfRecords = 0;
      // Counts changes of value along posMap, e.g. posMap {0,0,1} gives 2 buffers.
      for (int n = 0; n < posMap.length; n++)
      {
         if (posMap[n] != lastPos)
         {
            lastPos = posMap[n];
            nrOfRecords++;
         }
      }
      // create rla buffer container with max nr of needed buffers
      buffer = new byte[nrOfRecords][];
      lastPos = -1;
      GenericDef def = getDef();
      for (int n = 0; n < posMap.length; n++)
      {
         if (posMap[n] != lastPos)
         {
            lastPos = posMap[n];
            int nrOfBlobs = def.getNumberOfBlobs(n);
            // Indexed by the posMap value itself, so every value must be below the counted number;
            // the size adds 2 bytes per blob field.
            buffer[lastPos] = pool.getBuff(def.getRecordSize(n) + (2 * nrOfBlobs));
         }
      }

      fpArr = new IRLA[lfnames.length];
      initRLA = true;
   }

   /*
    * @see PhysicalMDB#init(GenericMDB, String[], int[], MvxRecord[])
    */
   public void init(GenericMDB generic, String[] names, int[] pos, MvxRecord[] rec)
   {
      super.init(generic, names, pos, rec);

      // Recreated on each init, so all position codes start at 0.
      rlaPos = new int[names.length];

      if (pool == null)
      {
         pool = generic.getPool();
      }

      // Buffers are sized only on the first init; a later init with other definitions keeps them.
      if (!initRLA)
      {
         initRLA();
      }

   }

   /**
    * Activates the handle for lfn in read-write mode.
    */
   private void getValidFP(int lfn)
   {
      getValidFP(lfn, false);
   }

   /**
    * In table mode, keeps the table handle for every lfn and reopens it through setTable only when
    * it was freed. Otherwise, parks the current handle under lastLfn, takes lfn's parked handle or
    * a new one from the pool, and points buf at lfn's buffer.
    */
   private void getValidFP(int lfn, boolean readOnly)
   {
      if (setTable)
      {
         if (!validFP)
         {
            setTable(lastTable, null);
         }
         return;
      }

      if (validFP)
      {
         fpArr[lastLfn] = fp;
      }

      if (fpArr[lfn] != null)
      {
         fp = fpArr[lfn];
         // Clearing the slot stops one handle from sitting in both fp and fpArr, so freeResources
         // releases it only once.
         fpArr[lfn] = null;
         lastLfn = lfn;
         validFP = true;
      }
      else
      {
         int len;
         // With more than one record format the pool gets length 0; otherwise it gets the size of
         // this lfn's buffer.
         if (getDef().getNrOfRFs() > 1)
         {
            len = 0;
         }
         else
         {
            len = buffer[posMap[lfn]].length;
         }
         fp = pool.getFile(lfn, readOnly, len);
      }
      lastLfn = lfn;
      validFP = true;
      buf = buffer[posMap[lfn]];
   }

   /**
    * Applies a cached transaction entry through the handle for lfn 1. Action 0 inserts; action 1
    * re-reads by the unique key and then updates. Actions 2 and 3, any other action, override
    * mode, or a negative result all return false.
    */
   public boolean atomicDatabaseOperation(TransactionCache.Entry entry)
   {
      if (override)
      {
         return false;
      }

      if ( (entry.action != 3) && (entry.action != 2))
      {
         // Only lfn 1 is used here, so the handle is switched only when another lfn is active.
         if (!validFP || lastLfn != 1)
         {
            getValidFP(1, false);
         }
         int errno = -1;
         if (entry.action == 0)
         {
            if (KQLOG.isLoggingC(56))
            {
               KQLOG.C(56, new StringBuffer().append(genMDB.session.sessionID).append(" *** RLA WRITE ").append(genMDB.mdbName).append(" *** ").toString());
            }
            errno = fp.insert(entry.record, entry.record.length);
         }
         else if (entry.action == 1)
         {
            if (KQLOG.isLoggingC(56))
            {
               KQLOG.C(56, new StringBuffer().append(genMDB.session.sessionID).append(" *** RLA UPDAT ").append(genMDB.mdbName).append(" *** ").toString());
            }
            // position on the record by its unique key before updating
            GenericDef def = getDef();
            // The key is built from key index 1 of the definition and taken from the record
            // itself.
            byte[] key1 = new byte[def.getFullKeyLength(1)];

            def.getUniqueKeyFromRec(entry.record, 1, key1);

            // Throwaway buffer sized like the record; the read only positions the handle.
            byte[] dummyBuf = new byte[entry.record.length];
            // The update runs only if this positioning read succeeds.
            errno = fp.read(250, dummyBuf, dummyBuf.length, key1, key1.length);
            if (errno >= 0)
            {
               errno = fp.update(entry.record, entry.record.length);
            }
         }

         if (errno >= 0)
         {
            return true;
         }
      }
      return false;
   }

   /**
    * @return error nr, 0 if the position will be ready before the next read
    */
   private int setRLAPosition(byte[] pKey, byte[] mKey, boolean forward)
   {
      int errno = -1;
      if (rlaPos[currentLFn] > 0)
      {
         // If the rlaPos is set we may jump directly to that position instead of
         // reading all records until the current position is found
         errno = fp.getKey(rlaPos[currentLFn], pKey, pKey.length);
         if ( (errno == 0) && ( (rlaPos[currentLFn] == 55) || (rlaPos[currentLFn] == 58)))
         {
            // in this case the current record is handled separately in mvx (emulating) and errno is changed to
            // non-valid
            return -1;
         }

      }
      else if (pKey != dummyKey)
      {
         errno = fp.getKey(forward ? 58 : 59, pKey, pKey.length);
         if (errno == 0 && forward) // invalidate if we are at position already
         {
            return -1;
         }
      }
      else if (mKey != dummyKey)
      {
         errno = fp.getKey(59, mKey, mKey.length);
      }
      else
      {
         errno = fp.getKey(198, pKey, pKey.length);
      }
      if (errno == -1 || errno == -3102 || errno == -5034)
      {
         errno = 0; // the position will become ready before next read!
      }
      return errno;
   }

   /**
    * Serves one record through the handle and returns null on a miss or error; every excluded case
    * defers to the parent with rlaPos cleared.
    */
   protected byte[][] executeRead(String file, int rsSize, int lap)
   {
      GenericDef def = getDef();
      // Join files are those whose name starts with 'J' or that the definition flags; tracing is
      // switched off so traceRecord stays quiet on the parent path.
      if (override || def.isMultipleRF() || ( (lfnames[currentLFn].charAt(0) == 'J') || def.isJoinFile(currentLFn)) || scanOn[currentLFn] || rsSize == -1)
      {
         rlaTrace = false;
         rlaPos[currentLFn] = 0;
         return super.executeRead(file, rsSize, lap);
      }

      if (!validFP || lastLfn != currentLFn)
      {
         getValidFP(currentLFn);
      }

      // On later laps the stored position code is dropped, so setRLAPosition works from the keys;
      // tracing starts only on the first lap.
      if (lap > 1)
      {
         rlaPos[currentLFn] = 0;
      }
      else
      {
         if (KQLOG.isLoggingC(56))
         {
            dbs_trace(currentTask, currentLockState, file, currentLFn, def);
            rlaTrace = true;
         }
      }

      int errno = -1;
      boolean forward = false;
      // Absent keys become dummyKey so setRLAPosition can tell them apart by reference.
      byte[] pKey = currentPosKey == null ? dummyKey : currentPosKey.trim();
      byte[] mKey = currentMatchKey == null ? dummyKey : currentMatchKey.trim();
      switch (currentTask)
      {
         case 1001:
         case 1002:
            // Falls through: 1001 and 1002 read forward, while 1003 and 1004 read backward with
            // the same code.
            forward = true;
         case 1003:
         case 1004:
         {
            // Set the in buffer position, if lfn has changed or outside
            if ( (errno = setRLAPosition(pKey, mKey, forward)) >= 0)
            {
               boolean retry;
               do // May retry if position is wrong because errno is >= 0 even if position doesn't exist
               {
                  retry = false;
                  errno = fp.read(forward ? 6 : 7, buf, buf.length);

                  // For 1002 and 1004 the row must equal the match key, or the read ends with -1.
                  // For 1004, a row above the key (cmp > 0) also triggers another backward read.
                  if (errno >= 0 && (currentTask == 1002 || currentTask == 1004)) // check position vs matchKey
                  {
                     int cmp = GenericDef.compKey(buf, mKey, currentLFn, def);

                     if (currentTask == 1004 && cmp > 0) // positioned past the matching records, read again
                     {
                        retry = true;
                     }
                     if (cmp != 0)
                     {
                        errno = -1; // here we only want current records, if the key not matches we are finished
                     }
                  }
               }
               while (retry);
            }
         }
         break;

         case 1000:
         case 1009:
            // 1000 and 1009 read directly by the match key; not-found -3102 is folded into -1 like
            // an end of data.
            errno = fp.read(50, buf, buf.length, mKey, mKey.length);
            if (errno == ( -3102)) // not found
            {
               errno = -1; // for uniformity
            }
            break;

         default:
            throw new RuntimeException(FNDMessage.FND0031());
      }

      byte[][] result = null;
      // -1 is a silent miss; only lower codes are logged, with the handle's error text.
      if (errno < 0)
      {
         if (errno < -1)
         {
            KQLOG.E(new StringBuffer().append("Hybrid/RLA executeRead() error: ").append(fp.getErrorString(errno)).toString());
         }
      }
      else
      {
         // The caller receives the shared rsContainer holding buf itself, so the next read
         // overwrites it.
         result = rsContainer;
         result[0] = buf;
      }

      return result;
   }

   /**
    * Builds a level-56 trace line from the operation name, an optional _LOCK suffix, the file and
    * logical-file names, the lfn and the session id.
    */
   private void dbs_trace(int op, boolean lock, String file, int lfn, GenericDef def)
   {
      MvxString str = new MvxString(100);
      str.append("*** RLA ");

      switch (op)
      {
         case 1000:
            str.append("CHAIN");
            break;
         case 1001:
            str.append("READ");
            break;
         case 1002:
            str.append("READE");
            break;
         case 1003:
            str.append("READP");
            break;
         case 1004:
            str.append("REDPE");
            break;
         case 1009:
            str.append("EXISTS");
            break;
         default:
            str.append("???");
            break;
      }

      if (lock)
      {
         str.append("_LOCK");
      }

      str.append(' ');
      str.append(file);
      str.append(def.getLFName(lfn));
      str.append(" (");
      str.append(lfn);
      str.append(')');
      str.append(" ********** ");
      str.append(MvxJob.sidToString(genMDB.session.sessionID));

      KQLOG.C(56, str.toStringToApnPos());
   }

   /**
    * Each positioning call lets the parent set its own state, then stores the code that
    * setRLAPosition passes to getKey: 198 (SETLL) or 199 (SETGT) without a start key, and 59 or 58
    * with one.
    */
   public void SETLL(int lfn)
   {
      super.SETLL(lfn);
      rlaPos[lfn] = 198;
   }

   public void SETLL_OPEN(int lfn)
   {
      super.SETLL_OPEN(lfn);
      rlaPos[lfn] = 198;
   }

   public void SETLL_OPEN(int lfn, MvxRecord startKey)
   {
      super.SETLL_OPEN(lfn, startKey);
      rlaPos[lfn] = (startKey == null ? 198 : 59);
   }

   public void SETGT(int lfn)
   {
      super.SETGT(lfn);
      rlaPos[lfn] = 199;
   }

   public void SETLL(int lfn, MvxRecord startKey)
   {
      super.SETLL(lfn, startKey);
      rlaPos[lfn] = (startKey == null ? 198 : 59);
   }

   public void SETGT(int lfn, MvxRecord startKey)
   {
      super.SETGT(lfn, startKey);
      rlaPos[lfn] = (startKey == null ? 199 : 58);
   }

   /**
    * On a hit, stores 58 when pos is 3 and 55 otherwise; once getKey succeeds, setRLAPosition
    * turns either code into -1. On a miss, the code is cleared.
    */
   protected boolean EXISTSx(int lfn, MvxRecord matchKey, int pos)
   {
      if (super.EXISTSx(lfn, matchKey, pos))
      {
         traceRecord();
         rlaPos[lfn] = (pos == 3 ? 58 : 55); // make sure two reads after returns the same.
         return true;
      }

      traceRecord();
      rlaPos[lfn] = 0;
      return false;
   }

   protected boolean CHAINx(int lfn, MvxRecord matchKey, boolean lock, FieldSelection fs)
   {
      // Passes no field selection, so the parent reads the whole record; the position code is then
      // cleared.
      boolean result = super.CHAINx(lfn, matchKey, lock, null);
      traceRecord();
      rlaPos[lfn] = 0;
      return result; // not in buffer!
   }

   protected boolean READx(int lfn, MvxRecord matchKey, int opcode, int new_pos, boolean lock, boolean forward, FieldSelection fs)
   {
      // Like CHAINx: no field selection is passed and the position code is cleared.
      boolean result = super.READx(lfn, matchKey, opcode, new_pos, lock, forward, null);
      traceRecord();
      rlaPos[lfn] = 0;
      return result; // not in buffer!
   }

   /**
    * Logs the received record only after executeRead started a trace; "(cache-adapted)" marks a
    * record whose bytes differ from buf.
    */
   private final void traceRecord()
   {
      if (rlaTrace)
      {
         if (KQLOG.isLoggingC(56))
         {
            if (currentRS != null)
            {
               KQLOG.C(56, new StringBuffer().append(genMDB.session.sessionID).append(" received ").append(Arrays.equals(currentRS[0], buf) ? "" : "(cache-adapted) ").append("record --> ").append(currentRS[0] != null ? getRecordString(currentLFn, currentRS[0], getDef()) : "none").toString());
            }
         }
      }
   }

   protected boolean blindExists(int lfn, byte[] rec)
   {
      // We can only guarantee that the matchKey & posKey will be correctly adapted to the RLA format (MIX)
      // for the current JOB (g_nSID).
      boolean save_over = override;
      // override is saved and restored around the parent call, so a nested call keeps the caller's
      // mode.
      override = true;
      boolean result = super.blindExists(lfn, rec);
      override = save_over;
      return result;
   }

   /**
    * Converts blob fields from the driver format when the lfn has any, then copies the bytes into
    * the shared record for the lfn's position and restarts its parsing.
    */
   protected void setRecordBufferData(byte[] rec, int lfn)
   {

      byte[] tmp = rec;

      GenericDef def = getDef();
      if (def.getNumberOfBlobs(lfn) != 0)
      {
         tmp = RLAAS400.convBLOBFromRLADriverFormat(lfn, rec, def);
      }

      MvxRecord mr = records[posMap[lfn]];
      // Copies tmp.length bytes, so the record's backing array must be at least that long.
      System.arraycopy(tmp, 0, mr.trim(), 0, tmp.length);
      setContents(mr, lfn); // set contents and initialize parsing
   }

   public void setTable(String new_table)
   {
      // Ignores an empty name and the table that is already active.
      if (!new_table.equals(lastTable) && !new_table.equals(""))
      {
         setTable(new_table, null);
      }
   }

   /**
    * The second parameter is never read; it only separates this overload from the public one. The
    * handle is always sized from lfn 1's buffer.
    */
   private void setTable(String new_table, Object dummy)
   {
      int lfn = 1;
      // Hands a table handle back to the file pool under the old table and closes it only if the
      // pool refuses it; an lfn handle goes back to its own pool.
      if (fp != null && !setTable)
      {
         try
         {
            if (getDef().isOSSDef())
            {
               fp.close();
            }
            else
            {
               pool.setFile( (RLAFile) fp, lastLfn);
            }
         }
         catch (RLAException e)
         {
            KQLOG.E(new StringBuffer().append("Hybrid/RLA setTable: failed to close fp ").append(e).toString());
         }
      }
      else if (fp != null)
      {
         try
         {
            if (!RLAFilePool.setFP(lastTable, (RLAFile) fp))
            {
               fp.close();
            }
         }
         catch (RLAException e)
         {
            KQLOG.E(new StringBuffer().append("Hybrid/RLA setTable: failed to close fp ").append(e).toString());
         }
      }

      fp = RLAFilePool.getFP(new_table);
      if (fp == null) // no pooled fp for the table, open one with the correct length
      {
         int len;
         if (getDef().getNrOfRFs() > 1)
         {
            len = 0;
         }
         else
         {
            len = buffer[posMap[lfn]].length;
         }
         fp = pool.getFile(new_table, lfn, len);
      }

      // An existing buf is kept; only a null buf is pointed at lfn 1's buffer.
      if (buf == null)
      {
         buf = buffer[posMap[lfn]];
      }

      validFP = true;
      override = false;
      lastTable = new_table;
      // From here on getValidFP keeps this handle for every lfn and reopens it after
      // freeResources, since that method leaves this flag set.
      setTable = true;
   }

   /**
    * Ignores both arguments and only turns on override, which sends later reads and transaction
    * writes to the parent until setTable(String, Object) or freeResources clears it.
    */
   public void setTable(String new_table, int lfn)
   {
      override = true;
   }

   public void clear()
   {
   }

   /**
    * With fp already null it only resets the fields, so a second call, e.g. from finalize,
    * releases nothing twice.
    */
   public void freeResources()
   {
      if (fp != null)
      {
         GenericDef def = getDef();
         // Table handles go back to RLAFilePool; otherwise OSS definitions close their files and
         // the rest return to MvxPool under their lfn. Parked handles are released in both modes.
         if (setTable)
         {
            try
            {
               if (!RLAFilePool.setFP(lastTable, (RLAFile) fp))
               {
                  fp.close();
               }
            }
            catch (RLAException e)
            {
               KQLOG.E("RLA freeResources: couldn't close fp");
            }
         }
         else
         {
            if (def.isOSSDef())
            {
               try
               {
                  ( (RLAFile) fp).close();
               }
               catch (RLAException e)
               {
                  KQLOG.E(e.toString());
               }
            }
            else
            {
               pool.setFile( (RLAFile) fp, lastLfn);
            }
         }
         for (int j = 0; j < fpArr.length; j++)
         {
            if (fpArr[j] != null)
            {
               if (def.isOSSDef())
               {
                  try
                  {
                     ( (RLAFile) fpArr[j]).close();
                  }
                  catch (RLAException e)
                  {
                     KQLOG.E(e.toString());
                  }
               }
               else
               {
                  pool.setFile( (RLAFile) fpArr[j], j);
               }
               fpArr[j] = null;
            }
         }
      }
      // Table mode and rlaPos are left as they are, so table mode reopens its handle on the next
      // getValidFP.
      fp = null;
      lastLfn = 0;
      buf = null;
      validFP = false;
      override = false;
   }

   /**
    * From another HybridMDB, copies only lfn's position code plus the parent's position; for any
    * other type it does nothing and logs only when KQLOG.debF is set.
    */
   public void syncPosFromIDB(IDB idb, int lfn, boolean callLevelUp)
   {
      if (idb instanceof HybridMDB)
      {
         HybridMDB hybrid = (HybridMDB) idb;
         rlaPos[lfn] = hybrid.rlaPos[lfn];
         super.syncPosFromIDB(idb, lfn, callLevelUp);
      }
      else
      {
         if (KQLOG.debF)
         {
            KQLOG.E(new StringBuffer().append("Override sync different types! HybridMDB != ").append(idb).toString());
         }
      }
   }

   /**
    * Releases held handles if the object is collected without freeResources having been called.
    */
   protected void finalize()
   {
      freeResources();
   }

}
