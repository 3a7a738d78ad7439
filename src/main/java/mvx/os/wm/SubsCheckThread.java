/*
 * Runs MvxSubs.check on its own thread, using the token handed to the constructor.
 */
package mvx.os.wm;

import mvx.os.MvxStarter;

class SubsCheckThread extends Thread
  {
  private final MvxStarter.CheckToken token;

  SubsCheckThread(MvxStarter.CheckToken p_token)
    {
    this.token=p_token;
    }

  public void run()
    {
    MvxSubs.check(token);
    }

  }
