package mvx.app.tst;

import mvx.app.common.MIBatch;
import mvx.os.MvxThreadGroup;
import mvx.os.wm.MvxSubs;
import mvx.util.MvxString;

/**
 * MI program of the MI tests, in the package the tests put first in the load order. Its
 * transactions: GetUser answers the user, company and division of the job and the type bits of
 * its subsystem; LstWords answers one REP record a word of its input, then OK; Echo answers OK and
 * its input; anything else is refused with NOK.
 */
public class TSTMI extends MIBatch
{
    public MvxString MSG = new MvxString( 5000 );

    public void movexMain()
    {
        if ( ACCEPT() )
        {
            while ( true )
            {
                READ( MSG );
                if ( CMRTCD != 0 )
                    break;
                String trans = MSG.substring( 0, NO_RETURN_LENGTH ).toStringRTrim();
                String data = MSG.substring( NO_RETURN_LENGTH ).toStringRTrim();
                if ( trans.equals( "GetUser" ) )
                {
                    int flags = ( (MvxSubs)( (MvxThreadGroup)Thread.currentThread().getThreadGroup() ).getOwner() ).getFlags();
                    WRITE( "OK             " + DSUSS.toStringRTrim() + " " + LDAZD.CONO + " " + LDAZD.DIVI.toStringRTrim() + " " + flags );
                }
                else if ( trans.equals( "LstWords" ) )
                {
                    String[] words = data.split( " +" );
                    for ( int i = 0; i < words.length; i++ )
                        WRITE( "REP            " + words[i] );
                    WRITE( "OK             " );
                }
                else if ( trans.equals( "Echo" ) )
                    WRITE( "OK             " + data );
                else
                    WRITE( "NOK            Unknown transaction " + trans );
            }
        }
        CLOSE();
        SETLR();
    }

    public void clearInstance()
    {
        super.clearInstance();
        MSG.clear();
    }
}
