package mvx.app.tst;

/**
 * Stands in for the program that stops the autojobs, in the test of the autojob cycler: the
 * cycler starts it with job number 5; it does what the command record EVS015 says (B8TEST).
 */
public class EVS015 extends B8TEST
{
    public void movexMain()
    {
        PXBJNO.moveLeftPad( "EVS015" );
        super.movexMain();
    }
}
