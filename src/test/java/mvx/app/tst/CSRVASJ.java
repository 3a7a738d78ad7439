package mvx.app.tst;

import mvx.os.wm.RemoteJob;

/**
 * Stands in for the autojob server, an application program, in the test of the autojob cycler:
 * the cycler starts it as a batch job with job number 5; it does what that command record says
 * (B8TEST) and starts one autojob, B8TEST of user B8ASJ, as a type 8 job.
 */
public class CSRVASJ extends B8TEST
{
    public void movexMain()
    {
        super.movexMain();
        new RemoteJob( 8 ).start( "B8TEST", 0, "", "GB", "B8ASJ", "" );
    }
}
