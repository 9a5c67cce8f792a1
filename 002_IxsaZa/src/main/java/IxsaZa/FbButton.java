/*
 * A button whose state follows the output of mKort, or of mLang when mKort is null. The state is
 * recalculated on ChildChanged as 0xFF or 0.
 */
package IxsaZa;

import Constants.GenCons;

public class FbButton extends Button
{

	public FbButton(byte cen, String dname, short dnbr, boolean key, boolean rem, 
	                boolean bis, boolean inv)
	{
		super(cen, dname, dnbr, key, rem, bis, inv);

		// 3 is neither 0 nor 0xFF, so the first ChildChanged always counts as a change and
		// notifies parents.
		toestand = 3;
	}
	
	
	public boolean AddFncSet(TTFncSet fs, char type)
	{
		if (type == 'k')
			mKort = fs;
		else
			mLang = fs;
		return true;
	}
	
	
	public void ChildChanged()
	{
		synchronized (this) {
			byte tempstate = 0;
			if (mKort != null) 
			{
				if (mKort.mOutp.IsState(mKort,true))
					tempstate = (byte)0xFF;
			}				
			else if (mLang != null)
			{
				if (mLang.mOutp.IsState(mLang,true))
					tempstate = (byte)0xFF;				
			}
			if (toestand != tempstate)
			{
				toestand = tempstate;
				UpdateParents(GenCons.UPDATE_CHILDCHANGED);	
			}
		}
	}
}
