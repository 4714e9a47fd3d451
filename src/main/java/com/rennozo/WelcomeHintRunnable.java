/*
 * Calls Welcome.showWelcomeHint when run, so that step can be posted with a delay.
 */
package com.rennozo;

class WelcomeHintRunnable implements Runnable
{
  final Welcome welcome;

  WelcomeHintRunnable(Welcome welcome)
  {
    this.welcome = welcome;
  }

  @Override
  public void run()
  {
    welcome.showWelcomeHint();
  }
}
