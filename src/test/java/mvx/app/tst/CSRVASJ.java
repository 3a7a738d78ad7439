package mvx.app.tst;

/**
 * Stands in for the autojob server, an application program, in the test of the autojob cycler:
 * the cycler starts it with job number 5.
 */
public class CSRVASJ extends B8TEST
{
}
