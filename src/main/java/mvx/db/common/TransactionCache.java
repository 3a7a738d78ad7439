package mvx.db.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import mvx.util.KQLOG;

/**
 ** Class for transaction logging.
 ** A working memory based buffer for transaction commands.<p>
 **/

public class TransactionCache
{
 /**
 ** Insert action operator.<p>
 **/
 public static final int ACTION_WRITE  = 0;
 /**
 ** Update action operator.<p>
 **/
 public static final int ACTION_UPDATE = 1;
 /**
 ** Delete record action operator.<p>
 **/
 public static final int ACTION_DELETE = 2;
 /**
 ** Delete set action operator.<p>
 **/
 public static final int ACTION_DELETE_SET = 3;
 /**
 ** String representation of action operators.<p>
 **/
 public static final String[] op = {"WRITE","UPDATE","DELETE","DELETE_SET"};

 /**
  * One cached action on one key of one file; key0 holds a complete key, while an entry with a null
  * key0 acts on the set matched by keyn at level lfn.
  */
 public static class Entry
 {
  public int        action;
  public String     file;
  public String     mdb;
  public byte[]     key0;
  public byte[]     keyn;
  public int        lfn;
  public byte[]     record;
  public byte[]     selection;
  public GenericDef def;
  public boolean    obsolete = false;
  public boolean    generated = false;

  /**
   * The copy shares every array and the def with this entry, so only the flags and scalar fields
   * can later differ between the two.
   */
  public Entry shallowClone()
  {
   Entry e = new Entry();
   e.obsolete  = obsolete;
   e.generated = generated;
   e.action    = action;
   e.file      = file;
   e.mdb       = mdb;
   e.key0      = key0;
   e.keyn      = keyn;
   e.lfn       = lfn;
   e.record    = record;
   e.selection = selection;
   e.def       = def;
   
   return(e);
  }
  private Entry()
  {
  }

  public Entry(int                action,
               String             file,
               String             mdb,
               byte[]             key0,
               byte[]             keyn,
               int                lfn,
               byte[]             record,
               byte[]             selection,
               GenericDef         def)
  {
   
   this.action    = action;
   this.file      = file;
   this.mdb       = mdb;
   this.lfn       = lfn;
   this.def       = def;
   
   if(keyn != null)
   {
    this.keyn = new byte[keyn.length];
    System.arraycopy(keyn,0,this.keyn,0,keyn.length);
   }
   if (key0 != null)
   {
    // At level 0 the partial key is the complete key, so key0 shares the array already copied for
    // keyn instead of taking a second copy.
    if (keyn != null && lfn == 0) this.key0 = this.keyn;
    else
    {
     this.key0 = new byte[key0.length];
     System.arraycopy(key0,0,this.key0,0,key0.length);
    }
   }
   if(record != null)
   {
    this.record = new byte[record.length];
    System.arraycopy(record,0,this.record,0,record.length);
   }
   if(selection != null)
   {
    this.selection = new byte[selection.length];
    System.arraycopy(selection,0,this.selection,0,selection.length);
   }
  }
  public Entry(int                action,
               String             file,
               String             mdb,
               byte[]             key0,
               byte[]             keyn,
               int                lfn,
               byte[]             record,
               byte[]             selection,
               GenericDef         def,
               boolean            generated)
  {
   this(action,file,mdb,key0,keyn,lfn,record,selection,def);
   this.generated = generated;
  }
 }

 private byte[] selectionMerge(byte[] s1, byte[] s2)
 {
  if(s1 == null || s2 == null) return(null);
  // ORs s2 into s1 in place and needs s2 to be at least as long as s1; a null on either side
  // yields null.
  for(int i = 0;i < s1.length;i++) s1[i] |= s2[i];
  return(s1);
 }
/**
 * Register an action in the transaction cache.
 * Note that the key, record and selection bytes are cloned and stored.
 * The generic definition is stored by reference.
 *
 * @param   action      the action operator (ACTION_xxx)
 * @param   file        the used MVX file
 * @param   mdb         the corresponding MDB
 * @param   key0        a complete key of the record to store
 * @param   keyn        an arbitrary key up or including level 0
 * @param   lfn         the def level of the incomplete key
 * @param   record      the record bytes, if any
 * @param   selection   the field selection, if any
 * @param   def         the file generic definition
 * @return  false if the action could not be combined with an earlier
 *          action on the same key, or an update hits an earlier set delete
 **/

 public boolean insert(int                action,
                       String             file,
                       String             mdb,
                       byte[]             key0,
                       byte[]             keyn,
                       int                lfn,
                       byte[]             record,
                       byte[]             selection,
                       GenericDef         def)
 {
  // The map is created on first use.
  if(files == null) files = new HashMap();
  Entry item = new Entry( action,file,mdb,
                          key0,keyn,
                          lfn,
                          record,selection,def);
  ArrayList items = (ArrayList)files.get(file);
  if(items == null)
  {
   items = new ArrayList();
   files.put(file,items);
  }
  items.add(item);
  // Scans earlier entries newest first, so a complete key is combined only with the latest live
  // action on it.
  for(int i = items.size()-2;i >= 0;i--)
  {
   Entry previous = (Entry)items.get(i);
   if( previous.obsolete) continue;
   if(key0 != null)
   {
    if(previous.key0 != null)
    {
     if(!(GenericDef.compTwoKeys(key0,previous.key0,0,def) == 0)) continue;
     // The code is new action plus 4 times previous action; the labels read new,previous. For
     // example, a delete (2) after an update (1) gives 2 + 4 = 6.
     switch(action + (previous.action<<2))
     {
      case 1 :   // U,I
      case 8 :   // I,D
      {
       items.add(new Entry(action==1?0:1,file,mdb,
                           key0,keyn,lfn,record,
                           null,def,true));
      }
      // A delete after a write cancels both, so neither is sent.
      case 2 :   // D,I
      {
       item.obsolete = true;
       previous.obsolete = true;
       return(true);
      }
      case 5 : // U,U
       // Both updates' selections are merged into the new entry before falling through to retire
       // the old one.
       item.selection = selectionMerge(item.selection,previous.selection);
      case 6 :   // D,U
      case 10 :  // D,D
      {
       previous.obsolete = true;
       return(true);
      }
      // Any other pair, including any with DELETE_SET, cannot be combined; the new entry stays
      // live and the caller gets false.
      default :
      {
       item.obsolete = false;
       return(false);
      }
     }
    }
    else
    if(keyIncludesKey(previous.keyn,previous.lfn,keyn,lfn,def))
    {
     // A delete inside a set already deleted is redundant.
     if(action == 2)
     {
      item.obsolete = true;
      return(true);
     }
     else if(action == 1)
     {
      // An update of a record a set delete removed is dropped and reported as false. A write goes
      // on scanning.
      item.obsolete = true;
      return(false);
     }
    }
   }
   else
   {
    // A set action retires every earlier entry whose key falls inside its own key.
    if(keyIncludesKey(keyn,lfn,previous.keyn,previous.lfn,def))
     previous.obsolete = true;
   }
  }
  return(true);
 }

 /**
  * True when each key field of the first key is also a key field of the second and holds the same
  * value there. The second key must have at least as many fields.
  */
 private boolean keyIncludesKey(byte[] keyn, int lfn, byte[]keyn2, int lfn2, GenericDef def)
 {
  int nfields = def.getNrOfKeyFields(keyn.length,lfn);
  int n2fields = def.getNrOfKeyFields(keyn2.length,lfn2);
  if(n2fields < nfields) return(false);
  for(int i = 0;i < nfields;i++)
  {
   int recposn = def.getKeyPtr(lfn,i);
   if (!def.isKeyField(lfn2,recposn)) return(false);
   int keynoffset = def.getKeyOffset(lfn,i);
   int j;
   for(j = 0;j < n2fields && def.getKeyPtr(lfn2,j) != recposn;j++);
   if(j == n2fields) return(false);
   int keyn2offset = def.getKeyOffset(lfn2,j);
   if(def.getKeyType(lfn,i) == 1)
   {
    // A decimal field compares length/2+1 bytes, so a length of 7 compares 4 bytes.
    if(GenericDef.compareTypeDecimal(keyn,keyn2,keynoffset,keyn2offset,def.getKeyLength(lfn,i)/2+1,0) != 0)
     return(false);
   }
   else
   {
    // Other fields compare length*2 bytes, so a length of 7 compares 14.
    if(GenericDef.compareTypeChar(keyn,keyn2,keynoffset,keyn2offset,def.getKeyLength(lfn,i)*2,0) != 0)
     return(false);
   }
  }
  return(true);
 }

 public String contentString()
 {
  String c = "";
  if(files != null)
  {
   Iterator i = files.values().iterator();
   while(i.hasNext())
   {
    ArrayList set = (ArrayList)i.next();
    for(int j = 0;j < set.size();j++)
    {
     Entry e = (Entry)set.get(j);
     byte[] key = e.key0 == null ? e.keyn : e.key0;
     int lf = e.key0 == null ? e.lfn : 0;
     // Each line holds the file, then "-" for obsolete or "+" for live, then the operator, with
     // "*" marking a generated entry.
     c = c + e.file + " " + (e.obsolete ? "-" : "+") + op[e.action] + (e.generated ? "* " : " ") 
              + e.def.getLFName(lf) + " "
              + e.def.getKeyString(lf,key) + "\n"
              ;
    }
   }
  }
  return(c);
 }

/**
 * Looks up the cached record for a complete key.
 * @return the record, an empty array if the record is deleted,
 *         or null if the cache holds nothing for the key
 **/
 public byte[] getRecord(String file, byte[] key0, GenericDef def)
 {
  if(files != null)
  {
   ArrayList set = (ArrayList)files.get(file);
   if(set != null)
   {
    // The newest live entry that matches decides the answer. An empty array means the record is
    // deleted, and null means the cache does not know.
    for(int i = set.size()-1;i >= 0;i--)
    {
     Entry e = (Entry)set.get(i);
     if(e.obsolete) continue;
     if(e.key0 != null)
     {
      if(GenericDef.compTwoKeys(e.key0,key0,0,def) == 0)
      {
       if(e.action == ACTION_WRITE || e.action == ACTION_UPDATE)
        return(e.record);
       else
        return(new byte[0]);
      }
     }
     else if(keyIncludesKey(e.keyn,e.lfn,key0,0,def)) return(new byte[0]);
    }
   }
  }
  return(null);
 }

 private HashMap files = null;
/**
 * Add a checkpoint of transaction state 
 **/
 public void addCheckpoint()
 {
  if(checkpoints == null) checkpoints = new ArrayList();
  if(files == null) files = new HashMap();
  HashMap cfiles = new HashMap();
  Iterator it = files.entrySet().iterator();
  while(it.hasNext())
  {
   Map.Entry e = (Map.Entry)it.next();
   ArrayList nel = new ArrayList();
   ArrayList el = (ArrayList)e.getValue();
   cfiles.put(e.getKey(),nel);
   int sz = el.size();
   for(int i=0;i < sz;i++)
   {
    nel.add(((Entry)el.get(i)).shallowClone());
   }
  }
  // The current map goes onto the checkpoint stack unchanged. Work continues on per-entry copies,
  // so flags set after this point do not alter the saved state.
  checkpoints.add(files);
  files = cfiles;
 }
/**
 * Restore last added checkpoint.
 **/

 public void restoreCheckpoint()
 {
  // With no checkpoint left this does nothing, and the current state is kept.
  if(checkpoints != null && checkpoints.size() > 0)
   files = (HashMap)checkpoints.remove(checkpoints.size()-1);
 }

 private ArrayList actions = null;
/**
 * Clears the cached actions and all checkpoints.
 */

 public void clear()
 {
  if(files != null)
  {
   Iterator i = files.values().iterator();
   while(i.hasNext())
   {
    ArrayList set = (ArrayList)i.next();
    set.clear();
   }
   files.clear();
  }
  if(checkpoints != null) checkpoints.clear();
 }

 private ArrayList checkpoints = null;

 public ArrayList getContents(String file)
 {
  // Both getContents methods fill and return this one list, so callers must copy it before the
  // next call.
  if(actions == null) actions = new ArrayList();
  actions.clear();
  if(files != null)
  {
   ArrayList set = (ArrayList)files.get(file);
   if(set != null)
    for(int i = 0;i < set.size();i++)
    {
     Entry e = (Entry)set.get(i);
     if(!e.obsolete) actions.add(e);
    }
  }
  return(actions);
 }

/**
 * Returns the cached transaction content as an ArrayList of
 * Entry objects each indicating action operator
 * and affected key. The returned array is cleared and re-used for
 * each call.
 *
 * @return the transaction cache action list
 */
 public ArrayList getContents()
 {
  if(actions == null) actions = new ArrayList();
  actions.clear();
  if(files != null)
  {
   int op_count = 0;
   int tot_count = 0;
   Iterator i = files.values().iterator();
   while(i.hasNext())
   {
    ArrayList set = (ArrayList)i.next();
    for(int j = 0;j < set.size();j++)
    {
     Entry e = (Entry)set.get(j);
     tot_count++;
     if(!e.obsolete)
     {
      actions.add(e);
      op_count++;
     }
    }
   }
   if(tot_count > op_count && KQLOG.debF)
    KQLOG.D("TransactionCache Flush Rate "+op_count+"/"+tot_count+" ("+(100-(100*op_count/tot_count))+"% Reduction).");
  }
  return(actions);
 }

 static public String version = "$Revision: /main/DEV_12/SP_12.4.6/8 $";
}
