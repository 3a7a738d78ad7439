/*
 * Declares what a transaction cache needs from a data source: reading rows, its definition, name,
 * task, position and scan state, and applying one cached entry directly.
 */
package mvx.db.common;

import mvx.util.MvxRecord;

public interface ITransactionDataProvider
{
   public static String version = "$Revision: /main/DEV_12/SP_12.4.6/3 $";

   public byte[][] performRead();

   public GenericDef getDef();

   public String getMDBName();

   public boolean positionImpossible();

   public MvxRecord getPosKey();

   public String getScan();

   public int getTask();

   public int getPos();

   public boolean lastReadCached();

   public String getFieldSelectionScan();

   public boolean atomicDatabaseOperation(TransactionCache.Entry entry);
}
