/*
 * Rewrites a DALTask's subtask list around execution. preProcess walks the subtasks, applies
 * generalMod to each and, by access type, inserts helper subtasks: clones for position-key
 * queries, a user-stamping update, temp-table create and copy steps, and a LIBTST step.
 * postProcess walks the list again, merges results back into the original subtask and removes the
 * helpers. Both loops adjust their index and count by what each helper returns. They read subtasks
 * through the task's pointer, which each helper sets so that the next getNextTask skips the
 * entries it handled. Subclasses supply the temp-table name and setting.
 */
package mvx.db.dal;

import java.util.HashMap;

import mvx.app.common.MvxLang;
import mvx.db.common.GenericDef;
import mvx.util.MvxRecord;
import mvx.util.MvxString;

/**
 * <p>This class provides hooks before and after the task 
 * execution, e.g. splitting of sub tasks before execution and
 * merging of their results afterwards.</p>
 * For more specific cases a subclass of this class has to be set up.
 *    
 */
public abstract class TaskPrePostProcessor {
    
    /**
     * Static map, shared by all instances, from table name to the returned record count of a 3006
     * subtask; it is written only in mergeFATUpdate.
     */
    protected static HashMap fatTables = null;

    public void preProcess(DALTask task) {
        // The loop reads subtasks through the task pointer, not by i, so the pointer must start at
        // the first subtask.
        task.reset();
        int nrTasks = task.getNrOfSubTasks();
        int nrTasksAdded = 0;
        DALSubTask subTask = null;
        // nrTasks grows by each split's return value and i jumps by the same amount, so inserted
        // subtasks are not visited again in this pass.
        for (int i=0;i<nrTasks;i++) {
            subTask = task.getNextTask();
            generalMod(subTask);
            switch (subTask.getAccessType()) {
                case 1000:
                case 1001:
                case 1002:
                case 1003:
                case 1004:
                case 1005:
                case 1006:
                case 1007:
                case 1008:
                case 1009:
                	// Position values beyond the key values; for example, 5 position values and 3
                	// key values give 2, which yields the original plus one clone.
                	int nrPos = subTask.getNrOfPosVals() - subTask.getNrOfKeyVals();
                    boolean split = DALProperties.splitPositionKeyQuery(); 
                	// The sub index 0 test keeps clones, which carry sub index 1 and up, from
                	// being split again.
                	if (split && nrPos > 0 && 
                            subTask.getDBAccessStrategy() != 2
                        && subTask.getSubIndex() == 0) {
                		nrTasksAdded = splitNestledOR(task,i,nrPos);
                		i+=nrTasksAdded;
                		nrTasks+=nrTasksAdded;
                	}
                	break;
               	case 2000:
               	case 2001:
               	case 2002:
               	case 2003:
                    //special case fat update
               	    nrTasksAdded = fatUpdate(subTask.getAccessType(),task,i);
               	    i+=nrTasksAdded;
                    nrTasks+=nrTasksAdded;
               	    break;
			    case 3003:
			    	// Mode 1 adds two subtasks; mode 2 adds two and removes the original, for a
			    	// net gain of 1.
			    	nrTasksAdded = splitTaskOQFTempTable(task, i);
					i += nrTasksAdded;
					nrTasks += nrTasksAdded;
					break;
			    case 3004:
			    case 4004:
			    	 // modifyTask is empty here; it is called with true before execution and with
			    	 // false after execution for 3005 and 4005.
			    	 modifyTask(subTask, true);
			     	 break;
			    case 5001:
			    	nrTasksAdded = splitSchemaExists(task,i);
			    	i += nrTasksAdded;
					nrTasks += nrTasksAdded;
					break;
			    case 6010:
					setTmpTable(subTask);
			    	nrTasksAdded = splitOQFDrop(task, i);
			    	i += nrTasksAdded;
					nrTasks += nrTasksAdded;
			    	break;
                default:
            }    
        }
        // Leaves the pointer at the start for the caller's execution loop.
        task.reset();
    }
    
    
    public void postProcess(DALTask task) {
    	task.reset();
        int nrTasks = task.getNrOfSubTasks();
        DALSubTask subTask = null;
        // nrTasks shrinks by each merge's return value, so the loop stops at the end of the
        // shortened list.
        for (int i=0;i<nrTasks;i++) {
			subTask = task.getNextTask();
			switch (subTask.getAccessType()) {
    		    case 1000:
    		    case 1001:
    		    case 1002:
    		    case 1003:
    		    case 1004:
    		    case 1005:
    		    case 1006:
    		    case 1007:
                case 1008:
                case 1009:
               	    int nrPos = subTask.getNrOfPosVals() - subTask.getNrOfKeyVals();
               	    boolean split = DALProperties.splitPositionKeyQuery();
               	    if (split && nrPos > 0 && 
                            subTask.getDBAccessStrategy() != 2) {
               	    	// The merge removes the nrPos-1 clones after i before the loop reaches
               	    	// them, so no sub index test is needed here.
               	    	nrTasks -= mergeResultOfNestledOR(task,i,nrPos);
               	    }
        		    break;
    			case 2004:
    			case 3006:
    					// Removes the 3006 and the 2004 subtasks when present, so between 0 and 2
    					// subtasks are dropped.
    					int taskRemoved = mergeFATUpdate(task,i);
    					nrTasks -= taskRemoved;
    					break;
    			case 3005:
    			case 4005:
     			     modifyTask(subTask, false);
    			     break;
			    // Only 5001 gets the LIBTST drop in preProcess, so only 5001 has one to merge
			    // (5003 is a catalog query on its own).
			    case 5001:
			        // Drops the LIBTST subtask that splitSchemaExists placed at i+1.
			        nrTasks-=mergeSchemaExists(task,i);
			        break;
            	case 6008:
					// 6008 is the create subtask inserted first by splitTaskOQFTempTable, so it
					// marks the start of that group.
					taskRemoved = mergeTaskOQFTempTable(task, i);
			        nrTasks -= taskRemoved;
                    break;
				case 6010:
					taskRemoved = mergeOQFDrop(task, i);
					// i is decremented as well, so the entry that slides into position i is read
					// on the next pass.
					i -=taskRemoved;
					nrTasks -= taskRemoved;
					break;
                default:	
            }    
        }
        task.reset();
    }

	protected abstract String getTmpTableName(DALSubTask task);

	protected abstract void setTmpTable(DALSubTask subTask);

	/**
	 * Places a 6008 create on the temp table and a 6009 copy, which uses the original query, ahead
	 * of the original subtask, which then reads from the temp table.
	 */
	protected int splitTaskOQFTempTable(DALTask task, int index) {
		DALSubTask oqf_tt = task.getCurrentTask();
    	DALSubTask createTmpTable = new DALSubTask(task);
		createTmpTable.initAsDBModifyTask(
				6008,
				oqf_tt.getMDB(), oqf_tt.getDef(), getTmpTableName(oqf_tt), null,
				null, oqf_tt.getLF(), oqf_tt.getOQFMode());
		TaskManager.dbAccessConfigurator.setAccessStrategy(createTmpTable);
		DALSubTask copyRecords = new DALSubTask(task);
		copyRecords.initAsDBModifyTask(
				6009,
				oqf_tt.getMDB(), oqf_tt.getDef(), getTmpTableName(oqf_tt), null,
				oqf_tt.getQuery(), oqf_tt.getLF(),
				oqf_tt.getOQFMode());
		TaskManager.dbAccessConfigurator.setAccessStrategy(copyRecords);
		task.insertSubTask(index,createTmpTable);
		task.insertSubTask(index+1,copyRecords);
		oqf_tt.setTable(getTmpTableName(oqf_tt));
		// Mode 1 keeps the original at index+2 with its result set left open and fetches in row
		// sets of the configured size. Mode 2 removes the original, so the copy at index+1 is the
		// last subtask of the group.
		if (oqf_tt.getOQFMode() == 1) {
			oqf_tt.setCloseRS(false);
			oqf_tt.setWantedNrRecs(DALProperties.getOQFRowSetSize());
			task.setPointer(index+2);
			return 2;
		} else if (oqf_tt.getOQFMode() == 2) {
			task.removeSubTask(index+2);
			task.setPointer(index+1);		
			return 1;  
		}
		return 0;
	}
	
	protected int mergeTaskOQFTempTable(DALTask task, int index) {
		task.setPointer(index);
		DALSubTask subTask = task.getCurrentTask();
		// In mode 2 the list holds only [6008, 6009]; the 6008 subtask is turned back into a 3003
		// subtask and the 6009 subtask is removed.
		switch (subTask.getOQFMode()) {
		    case 1:	
		        // The list is [6008, 6009, 3003]: both inserted subtasks go, the 3003 with the
		        // records stays at index.
		        task.removeSubTask(index);
		        task.removeSubTask(index);
		        return 2;
		    case 2: 
		        subTask.setAccessType(3003);
		        task.removeSubTask(index+1);
		        return 1;
		    default:
		
		}
		return 0;
	}
    
    protected void modifyTask(DALSubTask task, boolean modify) {	
    }

    /**
     * Builds a chain of clones, each dependent (type 1) on the one before and given sub index i.
     * For nrPos 3, clones go to index+1 and index+2, the pointer lands on index+2, and the method
     * returns 2. TaskManager passes record counts down this chain through the dependent links.
     */
    private int splitNestledOR(DALTask task,int index,int nrPos) {
    	DALSubTask temp = task.getCurrentTask();
    	for (int i=1; i<nrPos;i++) {
    		DALSubTask depTask = temp.cloneSelectTask();
    		TaskManager.dbAccessConfigurator.setAccessStrategy(depTask);
    		temp.setDependetTask(depTask);
    		depTask.setSubIndex(i);
    		depTask.setIsDependent(1);
    		task.insertSubTask(index + i, depTask);
    		temp = depTask;
    	}
    	task.setPointer(index + nrPos - 1);
    	return nrPos-1;
    }
    
    /**
     * Gathers the chain's results into the first subtask, capped at its wanted count. For example,
     * with 10 wanted, 6 returned by the first and 7 by the second, it copies 6 and then 4, and the
     * loop stops at 10.
     */
    private int mergeResultOfNestledOR(
            DALTask task, int firstIndex, int nrPos) {
    	DALSubTask subTask = task.getCurrentTask();
		boolean foundTasksToMerge = false;
		// Results are merged only when a clone exists, meaning a dependent with the same access
		// type and a higher sub index.
		for (int i=0;i<subTask.getNrOfDependentTasks();i++) { 
			DALSubTask depTask =subTask.getDependentTask(i);
			if ((subTask.getAccessType() == depTask.getAccessType())
			 && (depTask.getSubIndex() > subTask.getSubIndex())) {
				foundTasksToMerge = true;
				break;
			}
		}
		byte[][] recs = null;
		int totNrRecs = 0;
		if (foundTasksToMerge) {
			int maxNrRecs = subTask.getWantedNrRecs();
			DALSubTask temp = subTask;
			recs = new byte[maxNrRecs][];
			int nrRecsTask = 0;
			for (int i=0;(i<nrPos)&&(totNrRecs < maxNrRecs);i++) {
				if (i!=0) {
					temp = task.getNextTask();
				}
				nrRecsTask = temp.getReturnedNrRecs();
				int recsToCopy = 0;
				
				if (nrRecsTask < (maxNrRecs - totNrRecs)) {
					recsToCopy = nrRecsTask;
				} else {
					recsToCopy = (maxNrRecs - totNrRecs);
				}
				byte[][] data = temp.getResultData();
				for (int j=0;j<recsToCopy;j++) {
					recs[totNrRecs] = data[j];
					totNrRecs++;
				}
				temp = null;
			}
		}   
    	// Each removal shifts the next clone into firstIndex+1, so the same index is removed each
    	// time. Clones are removed even when nothing was merged.
    	for (int k=1;k<nrPos;k++) {
    		task.removeSubTask(firstIndex + 1);
    		task.setPointer(firstIndex);
    	}
    	if (foundTasksToMerge) {
    		subTask.setResultData(recs);
    		subTask.setReturnedNrRecs(totNrRecs);
    	}
    	task.setPointer(firstIndex);
    	return nrPos-1;	
    }


    
	/**
	 * Inserts a 6002 modify subtask on schema plus ".LIBTST" right after the current one. It is
	 * dependent type 2, so TaskManager runs it only when the previous subtask's result is true.
	 */
	protected int splitSchemaExists(DALTask task,int index) {
	    DALSubTask currentTask = task.getCurrentTask();
		DALSubTask subTask = new DALSubTask(task);
		subTask.initAsDBModifyTask(
				6002,
				null, null, new StringBuffer().append(
                        currentTask.getSchema()).append(".").append(
                        "LIBTST").toString(),
				null, null, 0,0);
		TaskManager.dbAccessConfigurator.setAccessStrategy(subTask);
		currentTask.setDependetTask(subTask);
		subTask.setIsDependent(2);
		task.insertSubTask(index+1,subTask);
		subTask = null;
		task.setPointer(index+1);
		return 1;
	}
	
	protected int mergeSchemaExists(DALTask task,int index) {			
		task.removeSubTask(index + 1);
		task.setPointer(index);
		return 1;
	}
	
	/**
	 * Forcing open-RS mode to 0 makes TaskManager's preExecuteSubTask build the query key
	 * directly, without clearing the wanted record count first.
	 */
	protected void generalMod(DALSubTask task) {
        if (task.getOQFMode() == 2) {
            switch (task.getAccessGroup()) {
                case 2:
                    break;
                default:
                	setTmpTable(task);
            }
        }
		if (DALProperties.splitPositionKeyQuery()) {
		    task.setOpenRSMode(0);
		}
	}

	public int splitOQFDrop(DALTask task, int firstIndex) {
		return 0;
	} 
	
	public int mergeOQFDrop(DALTask task, int firstIndex) {
		return 0;
	}

	/**
	 * chidIndex is the field index returned by FATEnabled; a negative value means no FAT handling.
	 * A 2000 update with no new values is skipped. Types 2000 to 2002 only stamp the user into the
	 * new values, and splitFATUpdate adds a subtask for 2003 only.
	 */
	protected int fatUpdate(int type, DALTask task, int index) {
	    DALSubTask currentTask = task.getCurrentTask();
	    int chidIndex = 
		    DALProperties.FATEnabled(
			    currentTask.getTable(), currentTask.getDef());
	    if (chidIndex <0) {
	        return 0;
	    }
	    
	    switch (type) {
	        case 2000:
		    if (currentTask.getNrOfNewVals() == 0) {
			return 0;
		    }
		    updateUser(currentTask, chidIndex);
		    return splitFATUpdate(task,index,chidIndex);
	        case 2001:
	        case 2002:
	            updateUser(currentTask, chidIndex);
	            return splitFATUpdate(task,index,chidIndex);
	        case 2003:
	            return splitFATUpdate(task,index,chidIndex);
	        default:
	            return 0;
	    }
	}
	
	/**
	 * Writes the user, as a 10-character MvxString, at the offset of the chid field. For 2000 the
	 * field is also added to the new fields so the update includes it.
	 */
	private void updateUser(DALSubTask task, int chidIndex) {
	    byte[] rec = task.getNewVals().trim();
	    GenericDef def = task.getDef();
	    int chidOffset = def.getFieldOffset(chidIndex,0);
	    MvxString user =  new MvxString(10,task.getUser());
	    MvxLang.setCharsToBytes(
	        rec,chidOffset,user.toString().toCharArray(),0,user.length());
	    if (task.getAccessType() == 2000) {
	        task.addNewField(chidIndex);
	    } 
	}
	
	private int mergeFATUpdate(DALTask task,int currentIndex) {
	    DALSubTask subTask = task.getCurrentTask();
	    int nrRemoved = 0; 
		if (subTask.getAccessType() == 3006) {
			int nrRecs = subTask.getReturnedNrRecs();
			task.removeSubTask(currentIndex);
			nrRemoved++;
			subTask = task.getCurrentTask();
			fatTables.put(subTask.getTable(),new Integer(nrRecs));
		}
		if (subTask.getAccessType() == 2004) {
			task.removeSubTask(currentIndex);
			nrRemoved++;
		}
		return nrRemoved;
	}
	
	/**
	 * Builds SQL text; for example, concat("A", "B") gives "CONCAT(A, B)".
	 */
	protected String concat(String str1, String str2) {
		return new StringBuffer().append("CONCAT(").append(str1).append(", ")
               .append(str2).append(")").toString();
	}

	/**
	 * For 2003, builds a full-size record in which only the chid field is filled, and marks that
	 * field with 2 in the selection. The resulting 2004 update goes in at currentIndex, which
	 * pushes the original to currentIndex+1, where the pointer is set.
	 */
	private int splitFATUpdate(DALTask task,int currentIndex,int chidIndex) {
	    DALSubTask updTask = task.getCurrentTask();
	    DALSubTask currTask = task.getCurrentTask();
	    String table = currTask.getTable();
	    int nrAddedTasks = 0;
	    DALSubTask fat = null;
	    if (updTask.getAccessType() == 2003) {
		DALSubTask chidUpdate = new DALSubTask(task);
		GenericDef def = updTask.getDef();
		byte[] selection = new byte[def.getNrOfFields(0)];
		selection[chidIndex] = 2;
		MvxString user = 
		    new MvxString(
			def.getFieldLength(chidIndex,0),updTask.getUser());
		// The buffer is twice the field length and is copied whole into the record at the field
		// offset.
		byte[] bUser = new byte[def.getFieldLength(chidIndex,0)*2];
		byte[] record = new byte[def.getRecordSize(0)];
                MvxLang.setCharsToBytes(
		        bUser,0,user.toString().toCharArray(),0,user.length());
		System.arraycopy(bUser,0,record,def.getFieldOffset(chidIndex,0),
			bUser.length);
		chidUpdate.initAsUpdateTask(2004,
		updTask.getMDB(),updTask.getDef(),table,updTask.getLF(),
		updTask.getKeyVals(),updTask.getScanString(),
		new MvxRecord(record), selection, 0,
		currTask.getUser());
        TaskManager.dbAccessConfigurator.setAccessStrategy(chidUpdate);
		task.insertSubTask(currentIndex,chidUpdate);
		nrAddedTasks++;
	    } 
	    task.setPointer(currentIndex+nrAddedTasks);
	    return nrAddedTasks;
	}
  
    public static String version = "$Revision: /main/DEV_12/SP_12.4.6/6 $";
  
    static {
        // Registers this class's version with the factory when the class loads.
        DALObjectFactory.registerClass(
                "mvx.db.dal.TaskPrePostProcessor",version);
    }
}
