/*
 * Supplies default bodies for a fixed set of hook methods, each returning false with no side
 * effect, so a subclass overrides only the hooks it uses and callers get false from any hook left
 * alone.
 */
package mvx.app.common;

public class Modification extends MvxInd
{

    public final static String version = "$Revision: /main/DEV_12/SP_12.4.6/3 $";

    /**
     * Every hook below follows this pattern; a subclass changes the result only by overriding that
     * specific method.
     */
    public boolean PACHK_ValidateOption()
    {
        return false;
    }

    public boolean PBINZ_SETLL()
    {
        return false;
    }

    public boolean PBCHK_ValidateInquiry()
    {
        return false;
    }

    public boolean PBCHK_ValidateOption()
    {
        return false;
    }

    public boolean PBCHK_ExecuteOption()
    {
        return false;
    }

    public boolean PBCHK_CheckStartPosition()
    {
        return false;
    }

    public boolean PBROL_SETGT()
    {
        return false;
    }

    public boolean PBROL_READE1()
    {
        return false;
    }

    public boolean PBROL_PBMSF()
    {
        return false;
    }

    public boolean PBROL_READE2()
    {
        return false;
    }

    public boolean PBMSF_AfterSFLPre()
    {
        return false;
    }

    public boolean PBMSF_BeforeSFLPost()
    {
        return false;
    }

    public boolean PEUPD_BeforeUpdate()
    {
        return false;
    }

    public boolean SAVSTR_BeforeUpdate()
    {
        return false;
    }

    public boolean PBREA_READE()
    {
        return false;
    }

}
