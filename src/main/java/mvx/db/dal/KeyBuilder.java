package mvx.db.dal;

import mvx.db.common.GenericDef;
import mvx.util.DBString;

/**
 * This class will be the default builder for key-query's.<br>
 * It will construct a where clause with the key fields, the positional fields as well as a scan clause.
 */
public class KeyBuilder {

    /**
     * Clause type codes. The sequence from DALProperties.getKeyOrder() chooses which clauses
     * buildKey appends and in what order. Codes that no case handles, like NEW_FIELDS and
     * ID_FIELDS, add nothing.
     */
    public static final int NEW_FIELDS         = 0;
    public static final int KEY_FIELDS         = 1;
    public static final int POS_FIELDS         = 2;
    public static final int SCAN_FIELDS        = 3;
    public static final int SELECT_OMIT_FIELDS = 4;
    public static final int ID_FIELDS          = 5;

    /**
     * Values of DALProperties.getPosFieldsOrder(). POS_KEY_STD lists positional conditions from
     * shortest to longest; any other value lists them longest first.
     */
    public static final int POS_KEY_STD = 123 , POS_KEY_REVERSE = 321;

    protected QueryBuilder qb = null;

    /**
     * Initializes this builder.
     *
     * @param	qb Pointer to the QueryBuilder. A KeyBuilder is always called from a QueryBuilder.
     */
    public void init( QueryBuilder qb ) {
	this.qb = qb;
    }

    /**
     * Interface method to implement. When overriding this method one needs to enlist the types of clauses (KEY_FIELDS,
     * SCAN_FIELDS etc.) that needs to be handled in a special way. Normal this method wouldn't have to be overwritten
     * (only if one wants to make creation of the query fields entirely customizable).
     *
     * @param	task DALTask that will transform it's generic query to a specific one.
     * @returns The index after the last inserted "?val".
     */
    public int buildKey( DALSubTask task ) {
	// Parameter indexes start at 1, as JDBC counts them. Each append adds the number of values it
	// used, so the next clause continues the numbering.
	int		index=1, subKeyOrder[];
	int            scanFields[] = null;
	DBString    query = null, operator;

	task.getAccessType();
	scanFields = task.getScanFields();
	if ( task.isTrace() )
	    query = task.getTraceQuery();
	else
	    query = task.getQuery();
	operator = new DBString(5);
	// For a join file in OQF mode 0 the conditions are continued with AND instead of opening a new
	// WHERE.
	if ( task.getOQFMode() == 0 && task.getDef().isJoinFile( task.getLF() ) )
	    operator.append("AND");
	else
	    operator.append("WHERE");
	subKeyOrder = DALProperties.getKeyOrder();
	for ( int i=0; i < subKeyOrder.length; i++ ) {
	    switch ( subKeyOrder[i] ) {
		case KEY_FIELDS :
		    // A task with no key values adds no key clause and uses no index.
		    if ( task.getNrOfKeyVals() != 0 )
			index += appendKeyFields(operator, index, task, query);
		    break;
		case POS_FIELDS :
		    // Positional values include the key values, so a positional clause exists only when
		    // there are more positional values than key values.
		    if ( task.getNrOfPosVals() > task.getNrOfKeyVals() )
			index += appendPosFields(operator, index, task, query);
		    break;
		case SCAN_FIELDS :
		    if ( scanFields != null && scanFields.length != 0 )
			index += appendScanFields(operator, index, task, query);
		    break;
		case SELECT_OMIT_FIELDS :
		    // Select-omits write their values into the SQL text and return 0, so they never move
		    // the index.
		    if ( task.isMOPAccess() )
			index += appendSelectOmitMOP(operator, index, task, query);
		    else
			index += appendSelectOmit(operator, index, task, query);
		    break;
	    }
	}
	
	return index;
    }

    /**
     * This method will be used internally to add the key fields of a certain access to a group.
     * Overwrite this method if you want the key-fields to be build in another format.<br>
     *
     * @param startIndex Start index of the values that need to be set on the statement(always 1).
     * @param task Task for which the key-fields need to be filled.
     * @returns The index after the last inserted "?val".
     */
    protected int appendKeyFields( DBString operator, int startIndex, DALSubTask task, DBString query ) {
	int		lf, nrKeyVals, rf;
	GenericDef	def;
	
	nrKeyVals = task.getNrOfKeyVals();
	def = task.getDef();
	lf = task.getLF();

	// Append key fields
	query.append(" " + operator.toString() + " ");
	// Once the first clause has used WHERE, later clauses must use AND. Every append switches the
	// shared operator after writing it.
	if ( operator.charAt(0) == 'W' ) {
	    operator.setAppendPos(0);
	    operator.append("AND");
	}
	for ( int i=0; i < nrKeyVals; i++ ) {
	    if ( task.isMOPAccess() ) {
		rf = task.getCurrentRF();
		query.append(def.getnRFKeyName(lf,i,rf));
	    }
	    else
		qb.appendKeyFieldName( i, task, query );
	    query.append("=");
	    qb.appendField(startIndex, i, 1, task, query);
	    if ( i != nrKeyVals - 1 )
		query.append(" AND ");
	}

	// One value per key field, for example 2 keys give "K1=v AND K2=v" and return 2.
	return nrKeyVals;
    }

    /**
     * This method will be used internally to add the positional fields of an access to a group.
     * Overwrite this method if you want the positional-fields to be build in another format.<br>
     *
     * @param startIndex Start index of the values that need to be set on the statement(always 1).
     * @param task Task for which the positional fields need to be filled.
     * @returns The index after the last inserted "?val".
     */
    protected int appendPosFields( DBString operator, int startIndex, DALSubTask task, DBString query ) {
	int			nrValsSet = 0, nrOfPosVals, nrOfKeyVals, nrPos, posFieldsOrder;
	boolean			reverse, include, split;

	nrOfPosVals = task.getNrOfPosVals();
	nrOfKeyVals = task.getNrOfKeyVals();

	query.append(" " + operator.toString() + " ");
	if ( operator.charAt(0) == 'W' ) {
	    operator.setAppendPos(0);
	    operator.append("AND");
	}

	// Append positional fields: one condition is built per positional level and the
	// conditions are combined with OR, unless the query is split per level.
	nrPos = nrOfPosVals - nrOfKeyVals;
	split = DALProperties.splitPositionKeyQuery();
	reverse = task.isReverseAccess();
	include = task.includePosRecord();
	// The split query holds a single level, nrPos minus the sub index deep, without the OR group
	// or outer parentheses. Access strategy 2 always takes the OR form.
	if ( nrPos > 0 && split && task.getDBAccessStrategy() != 2 ) {
	    nrValsSet += appendPosValCond( startIndex, nrPos - task.getSubIndex(), reverse, include, task, query, POS_KEY_REVERSE );
	    return nrValsSet;
	}

	// nrOfPosVals also counts key values, so the group is bracketed as soon as the total exceeds
	// one.
	if ( nrOfPosVals > 1 )
	    query.append('(');

	posFieldsOrder = DALProperties.getPosFieldsOrder();
	    
	if ( posFieldsOrder == POS_KEY_STD ) { // Default ordering of positional fields.
	    for ( int i = 0; i < nrPos; i++ ) {
		if ( i != 0 )
		    query.append(" OR ");
		nrValsSet += appendPosValCond( startIndex, i+1, reverse, include, task, query, posFieldsOrder );
	    }
	}
	else { // Positional fields appended reversed order.
	    // The same conditions as the standard order, with the deepest level first.
	    for ( int i = nrPos; i > 0; i-- ) {
		if ( i != nrPos )
		    query.append(" OR ");
		nrValsSet += appendPosValCond( startIndex, i, reverse, include, task, query, posFieldsOrder );
	    }
	}
	if ( nrOfPosVals > 1 )
	    query.append(')');
	
	return nrValsSet;
    }

    /**
     * Builds one positional level. It has equality on the first nrOfValsToSet-1 fields after the
     * keys and a range compare on the last one. It returns nrOfValsToSet.
     */
    protected int appendPosValCond(  int startIndex, int nrOfValsToSet, boolean reverse, boolean include, DALSubTask task, DBString query, int posFieldsOrder ) {
	int			nrValsSet = 0, nrOfKeyVals, nrOfPosVals, lf, rf;
	GenericDef		def;

	nrOfKeyVals = task.getNrOfKeyVals();
	nrOfPosVals = task.getNrOfPosVals();
	def = task.getDef();
	lf = task.getLF();
		
	query.append('(');
	for ( int i=nrOfKeyVals; i < nrOfValsToSet + nrOfKeyVals; i++ ) {
	    if ( i != nrOfKeyVals )
		query.append(" AND ");
	    if ( task.isMOPAccess() ) {
		rf = task.getCurrentRF();
		query.append(def.getnRFKeyName(lf,i,rf));
	    }
	    else
		qb.appendKeyFieldName( i, task, query );
	    if ( i + 1 == nrOfValsToSet + nrOfKeyVals ) {
		// An ascending field (sort order 0) read forward, or a descending field (1) read backward,
		// needs '>'. Every other combination, including other sort order values, gets '<'.
		if ( ( ( def.getKeySortorder(lf,i) == 0 ) && ( ! reverse ) ) ||
		     ( ( def.getKeySortorder(lf,i) == 1 ) && ( reverse ) ) )
		    query.append('>');
		else
		    query.append('<');
		// If this is the last key to set, and this is also the last positional key.
		// And the record itself has to be fetched.
		if ( include && ( i + 1 == nrOfPosVals ) )
			query.append('=');
	    }
	    else
		query.append('=');
	    qb.appendField(startIndex, i, 2, task, query);
	    nrValsSet++;
	}
	query.append(')');
	
	return nrValsSet;
    }
    
    /**
     * This method will be used internally to add the scan fields of an access to a group.
     * Overwrite this method if you want the scan-fields to be build in another format.<br>
     *
     * @param startIndex Start index of the values that need to be set on the statement(always 1).
     * @param task Task for which the scan fields need to be filled.
     */
    protected int appendScanFields( DBString operator, int startIndex, DALSubTask task, DBString query ) {
	int	scanFields[] = task.getScanFields();
	char	scanOp[] = task.getScanOp();
	String	scanDelims[] = task.getScanDelims();
	
	// No space after the operator here, because the " (" that follows supplies it.
	query.append(" " + operator.toString());

	// If no scanFunctions are specified the fields will be appended with standard AND's!
	query.append(" (");
	// Delimiter i is written before field i. '&' and '|' are dropped in front of the first field,
	// parentheses are copied, and other characters are ignored. There may be more delimiters than
	// fields, for example to close a parenthesis.
	if ( scanDelims != null ) {
	    for ( int i=0; i < scanDelims.length; i++ ) {
		for ( int j=0; j < scanDelims[i].length(); j++ ) {
		    switch ( scanDelims[i].charAt(j) ) {
			case '&' :
			    if ( i != 0 )
				query.append(" AND ");
			    break;
			case '|' :
			    if ( i != 0 )
				query.append(" OR ");
			    break;
			case '(' :
			    query.append(scanDelims[i].charAt(j));
			    break;
			case ')' :
			    query.append(scanDelims[i].charAt(j));
			    break;
		    }
		}
		// Append the scan field belonging to this delimiter, if there is one.
		if ( i < scanFields.length )
		    qb.appendScanField( startIndex, i, scanFields[i], scanOp[i], task, query );
	    }
	}
	else {
	    for ( int i=0; i < scanFields.length; i++ ) {
		if ( i != 0 )
		    query.append(" AND ");
		// scanOp must have at least as many entries as scanFields.
		qb.appendScanField( startIndex, i, scanFields[i], scanOp[i], task, query );
	    }
	}
	query.append(")");
	// Switched to AND even when it already was AND, so later clauses chain on.
	operator.setAppendPos(0);
	operator.append("AND ");

	// One value per scan field.
	return scanFields.length;
    }

    /**
     * This method will be used internally to add the select-omits of an access to the sublists.
     * Overwrite this method if you want the select-omits to be build in another format.<br>
     *
     * @param startIndex Start index of the values that need to be set on the statement(always 1).
     * @param task Task for which the select-omits need to be filled.
     */
    protected int appendSelectOmit( DBString operator, int startIndex, DALSubTask task, DBString query ) {
	String		selectOmitCond;
	GenericDef	def;
	int		lf, nrSO;

	def = task.getDef();
	lf = task.getLF();
	if ( ! def.isSelectOmit( lf ) )
	    return 0;
	// This branch matches the condition under which buildKey starts with AND, so the operator is
	// not switched here.
	if ( def.isJoinFile( lf ) && task.getOQFMode() == 0 ) { // Get all select-omits one by one.
	    nrSO = def.getNrOfSelectOmits( lf );
	    query.append(' ');
	    query.append(operator.toString());
	    query.append(' ');
	    query.append('(');
	    for ( int i=0; i < nrSO; i++ ) {
		int fieldIndex;

		if ( i != 0 ) {
		    // Connector code 0 gives AND and 2 gives OR. Any other code writes no connector.
		    switch ( def.getSelectOmitAndOrOr(lf,i) ) {
			case 0:
			    query.append(" AND ");
			    break;
			case 2:
			    query.append(" OR ");
			    break;
		    }
		}
		fieldIndex = def.getSelectOmitFieldIndex(lf,i);
		query.append(def.getTableNameForField(fieldIndex,lf));
		query.append('.');
		query.append(def.getFieldName(fieldIndex,lf));
		query.append(' ');
		switch ( def.getSelectOmitOperator(lf,i) ) {
		    case 0:
			query.append('=');
			break;
		    case 8:
			query.append('>');
			break;
		    case 2:
			query.append('<');
			break;
		    case 1:
			query.append("<>");
			break;
		    case 4:
			query.append("<=");
			break;
		    case 16:
			query.append(">=");
			break;
		    case 32:
			query.append(" LIKE ");
			break;
		}
		// Field type 0 values are quoted, all others are appended as they are.
		switch ( def.getFieldType(fieldIndex,lf) ) {
		    case 0 :
			query.append('\'');
			query.append(def.getSelectOmitValue(lf,i,fieldIndex));
			query.append('\'');
			break;
		    default :
			query.append(def.getSelectOmitValue(lf,i,fieldIndex));
			break;
		}
	    }
	    query.append(')');
	}
	else {
	    // A file without a prepared condition adds nothing.
	    if ( ( selectOmitCond = def.getSelectOmitCond(lf) ) == null )
		return 0;
	    query.append(" " + operator.toString() + " ");
	    if ( operator.charAt(0) == 'W' ) {
		operator.setAppendPos(0);
		operator.append("AND");
	    }
	    query.append("(" + selectOmitCond + ")");
	}

	return 0;
    }

    /**
     * This method will be used internally to add the select-omits of an access to the sublists.
     * Overwrite this method if you want the select-omits to be build in another format.<br>
     *
     * @param startIndex Start index of the values that need to be set on the statement(always 1).
     * @param task Task for which the select-omits need to be filled.
     */
    protected int appendSelectOmitMOP( DBString operator, int startIndex, DALSubTask task, DBString query ) {
	String		selectOmitCond;
	GenericDef	def;
	int		lf, rf, pointer = 0, val = 0;
	boolean		mopFound = false;
	DBString	so;

	def = task.getDef();
	lf = task.getLF();
	rf = task.getCurrentRF();
	if ( ( selectOmitCond = def.getSelectOmitCond(lf) ) == null )
	    return 0;

	so = new DBString(100);

	// The condition holds tab separated pairs of record format number and condition.
	while ( ! mopFound ) {
	    val = 0;
	    while ( (  pointer < selectOmitCond.length() ) && ( selectOmitCond.charAt(pointer) != '\t' ) )
		val = val * 10 + ( selectOmitCond.charAt(pointer++) - '0' );
	    // Skips the tab after the number; at the end of the string this only moves pointer past
	    // the length.
	    pointer++;
	    if ( val == rf ) {
		while ( (  pointer < selectOmitCond.length() ) && ( selectOmitCond.charAt(pointer) != '\t' ) )
		    so.append(selectOmitCond.charAt(pointer++));
		mopFound = true;
	    }
	    else if ( pointer >= selectOmitCond.length() )
		mopFound = true;
	    else {
		while ( (  pointer < selectOmitCond.length() ) && ( selectOmitCond.charAt(pointer) != '\t' ) )
		    pointer++;
		if ( pointer >= selectOmitCond.length() )
		    mopFound = true;
		else
		    pointer++;
	    }
	}
	// An empty condition for this record format adds nothing and keeps the operator unchanged.
	if ( so.getAppendPos() > 0 ) {
	    query.append(" " + operator.toString() + " (");
	    query.append(so.toString());
	    query.append(")");
	    if ( operator.charAt(0) == 'W' ) {
		operator.setAppendPos(0);
		operator.append("AND");
	    }
	}
	return 0;
    }

    public static String version = "$Revision: /main/DEV_12/SP_12.4.6/3 $";
    static {
	// Registers the class name with its version when the class is loaded.
	DALObjectFactory.registerClass( "mvx.db.dal.KeyBuilder",           KeyBuilder.version );
    }
}
