/*
 * Base for batch programs that adds four shared table objects to the core functions: initCommonMDB
 * obtains them through getMDB, getVarList appends them after the superclass entries, and
 * clearInstance also zeroes XXCHNO.
 */
package mvx.app.common;

import java.util.Vector;

import mvx.db.dta.CSYCAL;
import mvx.db.dta.CSYSTP;
import mvx.db.dta.CSYSTR;
import mvx.db.dta.CSYUSR;

public class Batch extends MvxCoreFunc
{

    public CSYCAL  SYCAL;
    public CSYUSR  SYUSR;
    public CSYSTR  SYSTR;
    public CSYSTP  SYSTP;
    public int     XXCHNO;

    public final static String version = "$Revision: /main/DEV_12/SP_12.4.6/3 $";

    public Batch()
    {
    }

    /**
     * Sets INLR and flgEXIT to the same value so the two end flags change together.
     */
    public void SETLR(boolean lr)
    {
        INLR   = lr;
        flgEXIT = lr;
    }

    public void SETLR()
    {
        SETLR( true );
    }

    public String getVarList(Vector v)
    {
        super.getVarList( v );

        // add declared fields to a vector
        v.addElement( SYCAL );
        v.addElement( SYUSR );
        v.addElement( SYSTR );
        v.addElement( SYSTP );

        return "";
    }

    public void initCommonMDB()
    {
        // Each current field is passed in, and the cast result replaces it.
        SYCAL = (CSYCAL)getMDB( "CSYCAL", SYCAL );
        SYUSR = (CSYUSR)getMDB( "CSYUSR", SYUSR );
        SYSTR = (CSYSTR)getMDB( "CSYSTR", SYSTR );
        SYSTP = (CSYSTP)getMDB( "CSYSTP", SYSTP );
    }

    public void clearInstance()
    {
        super.clearInstance();
        XXCHNO = 0;
    }

}
