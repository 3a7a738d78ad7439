package mvx.app.tst;

/**
 * Stands in for the program that stops the autojobs, in the test of the autojob cycler: the
 * cycler starts it with job number 5; it does what the command record EVS015 says (TSTJOB).
 */
public class EVS015 extends TSTJOB
{
    public void movexMain()
    {
        PXBJNO.moveLeftPad( "EVS015" );
        super.movexMain();
    }
}
