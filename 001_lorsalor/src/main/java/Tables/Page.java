package Tables;

import lorsalor.HashKey;
import lorsalor.PopUpPanel;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Hashtable;

/**
 * One page of the GUI: its name, background image and colour, its items, and the popups and
 * cameras that Home builds for it.
 */
public class Page
{
	public Page(String name, String src, Color back)
	{
		mName = name;
		mSrc = src;
		mBackColor = back;
	}

	public String mName;
	public String mSrc;
	public Color mBackColor;
	public ArrayList<Item> mItems = new ArrayList<Item>();
	public Hashtable<HashKey, PopUpPanel> pnlPopUps = new Hashtable<HashKey, PopUpPanel>();
	public ArrayList<Camera> mCams = new ArrayList<Camera>();
}
