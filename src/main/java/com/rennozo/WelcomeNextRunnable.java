/*
 * Calls Welcome.openNextPage when run, so the move to the next screen can be delayed.
 */
package com.rennozo;

class WelcomeNextRunnable implements Runnable
{
  final Welcome welcome;

  WelcomeNextRunnable(Welcome welcome)
  {
    this.welcome = welcome;
  }

  @Override
  public void run()
  {
    welcome.openNextPage();
  }
}
