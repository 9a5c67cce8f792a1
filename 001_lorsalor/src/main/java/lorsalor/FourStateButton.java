/*
 * Shows one of four images from the shared Motor: opening or closing while mOn, chosen by mUp,
 * else opened or closed. setState ignores its argument, re-reads the motor, clears mWaiting and
 * enables the button.
 */
package lorsalor;

import Tables.Motor;

import javax.swing.ImageIcon;

public class FourStateButton extends CheckButton
{
  ImageIcon mOpened;
  ImageIcon mOpening;
  ImageIcon mClosed;
  ImageIcon mClosing;
  Motor mMotor;
  boolean mDirection=false;

  public FourStateButton(ImageIcon open,ImageIcon opening,ImageIcon close,ImageIcon closing,Motor mot)
  {

    mOpened=open;
    mOpening=opening;
    mClosed=close;
    mClosing=closing;
    mMotor=mot;
  }
  public void setState(boolean state)
  {
    if(mMotor.mOn)
    {
      if(mMotor.mUp)
        setIcon(mOpening);
      else
        setIcon(mClosing);
    }
    else
      if(mMotor.mUp)
        setIcon(mOpened);
      else
        setIcon(mClosed);
    mWaiting=false;
    this.setEnabled(true);
  }
}
