package mvx.app.tst;

import mvx.app.common.Batch;
import mvx.db.common.GenericDef;
import mvx.db.common.GenericMDB;
import mvx.db.dta.CJBCMD;
import mvx.util.MvxString;

/**
 * Batch program of the record file tests, in the package the tests put first in the load order.
 * Its command record (CJBCMD, by its user) says what it reads, and gets the command word, DONE and
 * the rows read, each row its fields and ';':
 * <ul>
 * <li>READ file lf value: a record file by lf, the rows of the value of the first key field
 * (SETLL, READE), a CHAIN by the full key of the last of them and the rows up to the value
 * backwards (SETGT, READP);</li>
 * <li>CACHE: the system table rows of company 1, division CAC (SETLL, READE) and a CHAIN of code
 * S2;</li>
 * <li>QUERY file query: the key fields of the rows of an open query file (OPNQUERY, SETLL,
 * READ).</li>
 * </ul>
 */
public class TSTREAD extends Batch
{
    public CJBCMD JBCMD;

    public void initMDB()
    {
        JBCMD = (CJBCMD)getMDB( "CJBCMD", JBCMD );
    }

    public void movexMain()
    {
        JBCMD.setBJNO().moveLeftPad( DSUSS );
        if ( !JBCMD.CHAIN_LOCK( "00", JBCMD.getKey( "00" ) ) )
            throw new IllegalStateException( "No command for " + DSUSS.toStringRTrim() );
        String[] cmd = JBCMD.getQCMD().toStringRTrim().split( " ", 3 );
        StringBuffer rows = new StringBuffer( cmd[0] + " DONE " );
        if ( cmd[0].equals( "READ" ) ) {
            GenericMDB f = getMDB( cmd[1] );
            String lf = cmd[2].substring( 0, 2 );
            String value = cmd[2].substring( 3 );
            int lfn = f.getLFNumber( lf );
            GenericDef def = f.getDefinition();
            f.clear();
            int key = def.getKeyPtr( lfn, 0 );
            if ( def.getFieldType( key, lfn ) == GenericDef.TYPE_CHAR )
                f.set( key, new MvxString( def.getFieldLength( key, lfn ), value ), lfn );
            else
                f.set( key, Long.parseLong( value ), lfn );
            f.SETLL( lf, f.getKey( lf, 1 ) );
            while ( f.READE( lf, f.getKey( lf, 1 ) ) )
                row( f, lfn, false, rows );
            rows.append( ' ' ).append( f.CHAIN( lf, f.getKey( lf ) ) ).append( ' ' );
            row( f, lfn, false, rows );
            rows.append( ' ' );
            f.SETGT( lf, f.getKey( lf, 1 ) );
            while ( f.READP( lf ) )
                row( f, lfn, false, rows );
        } else if ( cmd[0].equals( "CACHE" ) ) {
            SYSTP.clear();
            SYSTP.setCONO( 1 );
            SYSTP.setDIVI().moveLeftPad( "CAC" );
            SYSTP.SETLL( "00", SYSTP.getKey( "00", 2 ) );
            while ( SYSTP.READE( "00", SYSTP.getKey( "00", 2 ) ) )
                rows.append( SYSTP.getSTCO().toStringRTrim() ).append( ';' );
            SYSTP.setSTCO().moveLeftPad( "S2" );
            rows.append( ' ' ).append( SYSTP.CHAIN( "00", SYSTP.getKey( "00" ) ) ).append( ' ' ).append( SYSTP.getRGDT() );
        } else if ( cmd[0].equals( "QUERY" ) ) {
            MvxString query = new MvxString( cmd[2].length() );
            query.moveLeftPad( cmd[2] );
            session.OPNQUERY( cmd[1], query );
            String file = GenericDef.getTableFromMDB( cmd[1] );
            String lf = GenericDef.getLFFromMDB( cmd[1] );
            GenericMDB f = getMDB( file );
            int lfn = f.getLFNumber( lf );
            f.SETLL( lf );
            while ( f.READ( lf ) )
                row( f, lfn, true, rows );
            session.CLOF( file );
        }
        JBCMD.setQCMD().moveLeftPad( rows.toString() );
        JBCMD.UPDAT( "00" );
        SETLR();
    }

    /** The fields (or key fields) of the record of lf, each after a ',' but the first, and ';'. */
    private void row( GenericMDB f, int lfn, boolean keys, StringBuffer rows )
    {
        GenericDef def = f.getDefinition();
        int n = keys ? def.getNrOfKeysInLF( lfn ) : def.getNrOfFields( lfn );
        for ( int i = 0; i < n; i++ ) {
            int field = keys ? def.getKeyPtr( lfn, i ) : i;
            if ( i != 0 )
                rows.append( ',' );
            if ( def.getFieldType( field, lfn ) == GenericDef.TYPE_CHAR )
                rows.append( f.getFieldAsMvxString( field, lfn ).toStringRTrim() );
            else
                rows.append( f.getFieldAsLong( field, lfn ) );
        }
        rows.append( ';' );
    }
}
