/*
 * Folds the comparisons of its function sets into one on/off state. Each set's output compares
 * itself to the set's level using the code stored in mCons. The results are combined in index
 * order, starting from false, and toestand becomes 0xFF or 0x00. Parents are told only when it
 * changes.
 */
package IxsaZa;

import Constants.GenCons;
import Constants.TTDevs;

import java.util.Vector;

public class Condition extends TTDevice
{
	static final byte GELIJK = 0;
	static final byte GROTER = 1;
	static final byte KLEINER = 2;
	static final byte GROTER_G = 3;
	static final byte KLEINER_G = 4;
	
	Vector mActions;
	byte mLogics[];
	byte mCons[];
	
	public Condition(String dname, short dnbr)
	{
		mActions = new Vector();
		// Both arrays have five slots, so AddLogic, AddCondition and ChildChanged need indexes 0
		// to 4.
		mLogics = new byte[5];
		mCons = new byte[5];
		name = dname;
		adr = new TTAddress((byte)0,TTDevs.COND,dnbr);
	}
	
	public boolean AddFncSet(TTFncSet fs)
	{
		mActions.add(fs);
		return true;
	}
	
	public void AddLogic(int logic, int index)
	{
		mLogics[index] = (byte)logic;
	}

	public void AddCondition(int cond, int index)
	{
		mCons[index] = (byte)cond;
	}
	
	public int GetFncCount()
	{
		return mActions.size();
	}
	
	public void ChildChanged()
	{
		synchronized (this)
		{
			byte tempstate = toestand;
			boolean result = false;
			for (int i = 0; i < mActions.size(); i++)
			{
				// logic 0 combines with OR, anything else with AND
				if (mLogics[i] == GELIJK)
				{
					result = result || EvaluateCon(i);
				}
				else
				{
					result = result && EvaluateCon(i);
				}
			}
			if (result)
				toestand = (byte)0xFF;
			else
				toestand = 0x00;
			if (toestand != tempstate)
				UpdateParents(GenCons.UPDATE_CHILDCHANGED);	
		}
	}
	
	private boolean EvaluateCon(int i)
	{
		TTFncSet fs = (TTFncSet)mActions.get(i);
		return fs.mOutp.getCondition(fs,mCons[i]);
	}
}
