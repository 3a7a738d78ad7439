package mvx.db.common;

import brilalio.RLAFile;

/**
 * Record-level access backend for an AS/400 (strategy RLAAS400) through the native mvxrla
 * library. It does its record work with the code of HybridMDB: through RLAFile handles that the
 * job's MvxPool opens (lib/file plus lf, the library found in the library list) and takes back.
 */
public class RLAAS400 extends HybridMDB
{

   public static String version = "$Revision: 1 $";

   /**
    * The version of the native record level access library (see RLAFile.getVer), NONE when it
    * is not loaded.
    */
   public static String getVer()
   {
      return RLAFile.getVer();
   }

   /**
    * Converts a record of lf lfn read through the RLA driver into the record layout of def. The
    * driver gives a blob field as a varying-length field: a 2-byte length, then the column, which
    * holds the field as the record layout has it (the SQL side binds and reads it so). A record
    * of another length than that (read through SQL, or from the transaction cache) is in the
    * record layout already and is returned as is.
    */
   public static byte[] convBLOBFromRLADriverFormat(int lfn, byte[] rec, GenericDef def)
   {
      int size = def.getRecordSize(lfn);
      if (rec.length != size + 2 * def.getNumberOfBlobs(lfn))
      {
         return rec;
      }
      byte[] result = new byte[size];
      int skip = 0;
      for (int f = 0; f < def.getNrOfFields(lfn); f++)
      {
         if (def.getFieldType(f, lfn) == GenericDef.TYPE_BLOB)
         {
            skip += 2;
         }
         int offset = def.getFieldOffset(f, lfn);
         System.arraycopy(rec, offset + skip, result, offset, def.getFieldByteLength(lfn, f));
      }
      return result;
   }

}
