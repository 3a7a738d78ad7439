/*
 * Binds a DAL sub task's key, position and scan values to the parameters of a PreparedStatement.
 * The binding of each field is handed to the ParamBinder given to init. bindKeys chooses the work
 * by access group. Each binding method returns how many parameters it set, so callers can advance
 * one running 1-based index and keep the binds in placeholder order. DALProperties.getKeyOrder
 * sets the order in which sub keys are bound.
 */
package mvx.db.dal;

import java.sql.PreparedStatement;

import mvx.db.common.GenericDef;
import mvx.util.MvxRecord;

public class KeyBinder {
	protected ParamBinder	pb	= null;

	public void init(ParamBinder pb) {
		this.pb = pb;
	}

	public boolean bindKeys(PreparedStatement prep, DALSubTask task, DBResource dbResource) {

		// Groups 1 and 2 bind new values and keys, and group 3 binds ID fields only for access
		// type 3005. Every other case binds nothing, and the method returns true in every case.
		switch (task.getAccessGroup()) {
			case 1:
			case 2:
				int index = 1;
				if (task.isMOPAccess()) {
					// In MOP access, bindKey runs once for each RF count of the definition, and
					// each run binds the task's full set of sub keys again.
					for (int i = 0; i < task.getDef().getNrOfRFs(); i++) {
						index += bindKey(index, prep, task);
					}
				} else {
					// New values are bound before the keys, so their placeholders must come first.
					if (task.getNrOfNewVals() > 0) {
						index += pb.bindNewParams(index, prep, task);
					}
					index += bindKey(index, prep, task);
				}
				break;
			case 3: {
				switch (task.getAccessType()) {
					case 3005: {
						pb.bindIDFields(prep, task, dbResource);
						break;
					}
					default:
						;
				}
			}
				break;
			default:
				break;
		}
		return true;
	}

	private int bindKey(int startIndex, PreparedStatement prep, DALSubTask task) {
		// Adds up the count from each sub key. With key order {1,2,3}, two key values, one extra
		// position value and no scan values, indexes 1 and 2 get keys, index 3 gets the position
		// value, and the method returns 3.
		int index = 0;
		int[] subKeyOrder = DALProperties.getKeyOrder();

		// bind all sub keys in the configured order
		for (int j = 0; j < subKeyOrder.length; j++) {
			index += bindSubKey(startIndex + index, prep, task, subKeyOrder[j]);
		}
		return index;
	}

	/**
	 * @param index
	 *            the first parameter index to bind
	 * @param ps
	 *            the PreparedStatement
	 * @param task
	 *            the current SubTask
	 * @param subKey
	 *            indicates which sub key must be bound
	 * @return the number of values bound
	 */
	protected int bindSubKey(int index, PreparedStatement ps, DALSubTask task, int subKey) {
		switch (subKey) {
			case 1: // key
				if (task.getNrOfKeyVals() > 0) {
					return bindKeyParams(index, ps, task);
				}
				break;
			case 2: // Position
				// Only position fields beyond the key count are bound, and strategy 2 uses the
				// single-call variant.
				if (task.getNrOfPosVals() > task.getNrOfKeyVals()) {
					switch (task.getDBAccessStrategy()) {
						case 2:
							return bindPosParamsSP(index, ps, task);
						default:
							return bindPosParams(index, ps, task);
					}
				}
				break;
			case 3: // scan
				if (task.getNrOfScanVals() > 0) {
					return bindScanParams(index, ps, task);
				}
				break;
			// Sub key 4 never binds anything.
			case 4:
				return 0;
		}
		return 0;
	}

	protected int bindKeyParams(int startIndex, PreparedStatement prep, DALSubTask task) {
		int nrValsSet = 0;
		int nrOfKeyFields = task.getNrOfKeyVals();
		int lf = task.getLF();
		GenericDef def = task.getDef();
		MvxRecord key = task.getKeyVals();

		nrValsSet += pb.bindKeyFields(startIndex, prep, key.trim(), 0, nrOfKeyFields, def, lf);

		return nrValsSet;

	}

	/**
	 * Binds the position values beyond the key fields. If the position key query is split, only the part for the current
	 * sub index is bound; otherwise all parts are bound in ascending order (123) or in reverse order.
	 */
	protected int bindPosParams(int startIndex, PreparedStatement prep, DALSubTask task) {
		int nrValsSet = 0;
		int nrOfPosFields = task.getNrOfPosVals();
		int nrOfKeyFields = task.getNrOfKeyVals();

		int[] scanFields = task.getScanFields();

		int lf = task.getLF();
		GenericDef def = task.getDef();
		MvxRecord key = task.getPosVals();

		int nrPos = nrOfPosFields - nrOfKeyFields;
		boolean split = DALProperties.splitPositionKeyQuery();
		// split key on last position!!
		if (nrPos > 0 && split) {
			// Split mode binds fields from nrOfKeyFields up to nrOfPosFields-subIndex-1. With 2
			// key and 4 position fields, sub index 0 binds 2 values and sub index 1 binds 1.
			nrValsSet += setPartPosVals(startIndex + nrValsSet, prep, key, lf, def, scanFields, nrOfKeyFields, nrOfPosFields - task.getSubIndex() - 1);
		} else {

			int posFieldOrder = DALProperties.getPosFieldsOrder();

			// Positions below the key count add nothing. With 2 key and 4 position fields, order
			// 123 binds 1 value and then 2, giving 3 in total, while the reverse order binds 2 and
			// then 1.
			if (posFieldOrder == 123) {
				for (int j = 0; j < nrOfPosFields; j++) {
					nrValsSet += setPartPosVals(startIndex + nrValsSet, prep, key, lf, def, scanFields, nrOfKeyFields, j);
				}
			} else {
				for (int j = nrOfPosFields - 1; j >= 0; j--) {
					nrValsSet += setPartPosVals(startIndex + nrValsSet, prep, key, lf, def, scanFields, nrOfKeyFields, j);
				}
			}

		}

		return nrValsSet;
	}

	/**
	 * Binds every position field beyond the key fields in one call. With 2 key and 4 position
	 * fields, it binds 2 values starting at field 2.
	 */
	protected int bindPosParamsSP(int startIndex, PreparedStatement prep, DALSubTask task) {
		int nrValsSet = 0;
		int nrOfPosFields = task.getNrOfPosVals();
		int nrOfKeyFields = task.getNrOfKeyVals();

		int[] scanFields = task.getScanFields();

		int lf = task.getLF();
		GenericDef def = task.getDef();
		MvxRecord key = task.getPosVals();

		DALProperties.getPosFieldsOrder();

		// bind only the last position part
		nrValsSet += setPartPosVals(startIndex + nrValsSet, prep, key, lf, def, scanFields, nrOfKeyFields, nrOfPosFields - 1);

		return nrValsSet;
	}

	protected int setPartPosVals(int index, PreparedStatement prep, MvxRecord key, int lf, GenericDef def, int[] scanFields, int nrOfKeyFields,
			int lastIndex) {
		if (lastIndex >= nrOfKeyFields) {
			return pb.bindKeyFields(index, prep, key.trim(), nrOfKeyFields, lastIndex - nrOfKeyFields + 1, def, lf);
		}
		return 0;
	}

	protected int bindScanParams(int startIndex, PreparedStatement prep, DALSubTask task) {
		int nrValsSet = 0;
		task.getNrOfPosVals();
		task.getNrOfKeyVals();

		int[] scanFields = task.getScanFields();
		String[][] scanVals = task.getScanVals();
		char[] scanOps = task.getScanOp();

		int lf = task.getLF();
		GenericDef def = task.getDef();
		task.getKeyVals();
		for (int i = 0; i < scanFields.length; i++) {

			for (int j = 0; j < scanVals[i].length; j++) {
				// Operators '2' and 'C' bind none of the field's values and add nothing to the
				// count.
				if (scanOps[i] == '2' || scanOps[i] == 'C') {

				} else {
					int fieldType = def.getFieldType(scanFields[i], lf);
					if (fieldType == 0) {
						// For field type 0, the '*' wildcard becomes the SQL '%'. The change is
						// written back into the task's scan array.
						if (scanVals[i][j].indexOf('*') >= 0) {
							scanVals[i][j] = scanVals[i][j].replace('*', '%');
						}
					}
					nrValsSet += pb.bindField(startIndex + nrValsSet, prep, scanVals[i][j], scanFields[i], def, lf);
				}
			}
		}

		return nrValsSet;
	}

	/**
	 * Returns the position of keyIndex in scanFields, or -1 when it is absent.
	 */
	protected int getScanIndex(int[] scanFields, int keyIndex) {
		for (int i = 0; i < scanFields.length; i++) {
			if (keyIndex == scanFields[i])
				return i;
		}
		return -1;
	}

	public static String	version	= "$Revision: /main/DEV_12/SP_12.4.6/3 $";

	static {
		DALObjectFactory.registerClass("mvx.db.dal.KeyBinder", version);
	}
}
