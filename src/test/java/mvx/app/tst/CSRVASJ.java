package mvx.app.tst;

import mvx.os.wm.RemoteJob;

/**
 * Stands in for the autojob server, an application program, in the test of the autojob cycler:
 * the cycler starts it as a batch job with job number 5; it does what that command record says
 * (TSTJOB) and starts one autojob, TSTJOB of user JOBAUTO, as a type 8 job.
 */
public class CSRVASJ extends TSTJOB
{
    public void movexMain()
    {
        super.movexMain();
        new RemoteJob( 8 ).start( "TSTJOB", 0, "", "GB", "JOBAUTO", "" );
    }
}
