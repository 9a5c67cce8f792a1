/*
 * Drives its function set fully on for command 2 and off for command 3, keeps toestand at -1 or 0
 * to match, and notifies parents whenever that state changes.
 */
package IxsaZa;

import Constants.GenCons;
import Constants.TTDevs;

import Main.TDSMain;

public class TransFnc  extends TTDevice
{
  TTFncSet mFncSet;

  public TransFnc(String dname, short dnbr)  {
		name=dname;
		adr= new TTAddress((byte)0,TTDevs.TRANS,dnbr);
  }

  public boolean AddFncSet(TTFncSet fs)
  {
	mFncSet=fs;
	return true;
  }

  public boolean Do(int cmd,byte act,byte lvl,byte opt,byte[] data)
  {
	synchronized (this)
	{
		if (mFncSet==null) {
			TDSMain.cu.log.Log(1,"Transfnc '"+name+"' has no output!");
		       return false;
		}

		 byte tempstate=toestand;

		switch (cmd) {
			// The state changes only when Activate reports success, yet Do still returns true for
			// a failed switch.
			case 2 :	if (mFncSet.Activate(255)) toestand=-1; break;
			case 3 : if (mFncSet.Activate(0)==true) toestand=0;
				break;
			default : return false;
		}
		if (tempstate!=toestand) UpdateParents(GenCons.UPDATE_STATE);
		return true;
	}
  }


  public void ChildChanged()
  {
	synchronized (this)
	{
		byte tempstate=toestand;

		// Called when the output changes, to follow its real state.
		if (mFncSet.mOutp.IsState(mFncSet,false)) toestand=-1;
		else toestand=0;

		if (tempstate!=toestand) UpdateParents(GenCons.UPDATE_CHILDCHANGED);
	}
  }
}
