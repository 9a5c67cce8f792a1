/*
 * Holds the loaded interface configuration: pages of items, sensors, audio, motors, licenses and
 * screen layout values, plus lookup tables derived from the pages. After mPages is filled,
 * BuildReferenceList and BuildIconReferenceList index the items by address and by icon and seed
 * dimmer and RGB state per ld. GetEvaluation turns the creation date into a remaining-days count.
 */
package Tables;

import lorsalor.HashKey;
import lorsalor.NbtConstants;

import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;

public class GuiTable
{
    public GuiTable(boolean val, Date date)
    {
        mVal = val;
        mCreationDate = date;
        mPages = new ArrayList();
        // Hashtable rehashes only once it holds more than capacity times load factor entries, so
        // factors above 1 push that point far out; for example 100 x 75 gives 7500 entries.
        mIRefs = new Hashtable(100, 75F);
        mIconRefs = new Hashtable(8, 100F);
        mSensors = new Hashtable(10, 90F);
        mAudio = new Hashtable(10, 90F);
        mMotors = new Hashtable(10, 90F);
        mRGBRefs = new Hashtable(10, 90F);
        mLicenses = new ArrayList();
        mDimmers = new Hashtable(10, 90F);
    }
    /**
     * Indexes items by a HashKey of cen, fnc and ld. When the key is already present the item is
     * appended to its list, otherwise a new one-item list is stored. Each call appends again, so
     * running it twice lists every item twice.
     */
    public void BuildReferenceList()
    {
        for(int p = 0; p < mPages.size(); p++)
        {
            for(int i = 0; i < mPages.get(p).mItems.size(); i++)
            {
                int cen = mPages.get(p).mItems.get(i).mCen;
                int fnc = mPages.get(p).mItems.get(i).mFnc;
                HashKey key = new HashKey(cen, fnc, mPages.get(p).mItems.get(i).mLd);
                if(mIRefs.containsKey(key))
                {
                    ArrayList refs = (ArrayList)mIRefs.get(key);
                    refs.add(mPages.get(p).mItems.get(i));
                } else
                {
                    ArrayList refs = new ArrayList();
                    refs.add(mPages.get(p).mItems.get(i));
                    mIRefs.put(key, refs);
                }
                // Dimmer and RGB state is seeded once per ld, starting at 0 and at {0,0,0}. Later
                // items with the same ld leave the stored value alone.
                if(fnc == NbtConstants.FNC_DIM && !mDimmers.containsKey(new Integer(mPages.get(p).mItems.get(i).mLd)))
                    mDimmers.put(new Integer(mPages.get(p).mItems.get(i).mLd), new Integer(0));
                if(fnc == NbtConstants.FNC_RGB && !mRGBRefs.containsKey(new Integer(mPages.get(p).mItems.get(i).mLd)))
                    mRGBRefs.put(new Integer(mPages.get(p).mItems.get(i).mLd), new short[] {
                        0, 0, 0
                    });
            }
        }
    }
    /**
     * Uses the same grouping as BuildReferenceList but is keyed only by the item's icon number, so
     * items sharing an icon end up in one list.
     */
    public void BuildIconReferenceList()
    {
        for(int p = 0; p < mPages.size(); p++)
        {
            for(int i = 0; i < mPages.get(p).mItems.size(); i++)
            {
                Integer key = new Integer(mPages.get(p).mItems.get(i).mIcon);
                if(mIconRefs.containsKey(key))
                {
                    ArrayList<Item> refs = mIconRefs.get(key);
                    refs.add(mPages.get(p).mItems.get(i));
                } else
                {
                    ArrayList<Item> refs = new ArrayList<Item>();
                    refs.add(mPages.get(p).mItems.get(i));
                    mIconRefs.put(key, refs);
                }
            }
        }
    }
    public boolean GetValue()
    {
        return mVal;
    }
    // Days left in the evaluation period counted from the creation date, -1 when expired or invalid
    public int GetEvaluation()
    {
        // The thresholds are millisecond differences spaced 86,400,000 (0x5265c00) apart. Below
        // 0x5265c00 it returns 3, below 0xa4cb800 it returns 2, below 0xf731400 it returns 1,
        // below 345600000 it returns 0, and otherwise -1. For example, a difference of 100,000,000
        // returns 2. A null creation date throws and ends in the catch with -1.
        try
        {
            GregorianCalendar cal = new GregorianCalendar();
            Date now = cal.getTime();
            if(now.before(mCreationDate))
            {
                return -1;
            }
            long verschil = now.getTime() - mCreationDate.getTime();
            if(verschil >= 345600000L)
                return -1;
            if(verschil < 0L)
                return 3;
            if(verschil < 0x5265c00L)
                return 3;
            if(verschil < 0xa4cb800L)
                return 2;
            if(verschil >= 0xf731400L)
            {
                return 0;
            }
            else
                return 1;
        }
        catch(Exception e)
        {
            return -1;
        }
    }

    public ArrayList<Page> mPages;
    public ArrayList<License> mLicenses;
    public Hashtable<Integer, Sensor> mSensors;
    public Hashtable<Integer, Audio> mAudio;
    public Hashtable<Integer, Motor> mMotors;
    public Hashtable<Integer, Integer> mDimmers;
    public boolean mFullscreen;
    public boolean mAudioFB;
    public boolean mSerialPort;
    private boolean mVal;
    private Date mCreationDate;
    public static boolean Chinese = false;
    public String mCentrales;
    public int mBreedte;
    public int mHoogte;
    public int mHeader;
    public int mLinks;
    public int mBoven;
    public long mTime;
    public String mProsoftVersion;
    public String mRuntimeVersion;
    public String mServerName;
    public int mPortNr;
    /**
     * Maps a HashKey to an ArrayList of Item and is filled by BuildReferenceList.
     */
    public Hashtable mIRefs;
    /**
     * Maps an ld to a three-element short array, seeded as {0,0,0}.
     */
    public Hashtable mRGBRefs;
    public Hashtable<Integer, ArrayList<Item>> mIconRefs;
    public static boolean mNewProtocol = false;

    {
        mVal = false;
        mCentrales = "";
        mBreedte = 1024;
        mHoogte = 768;
        mHeader = 24;
        mLinks = 57;
        mBoven = 66;
        mTime = 0L;
        mProsoftVersion = "";
        mRuntimeVersion = "Runtime V1.42 (for DOIP)";
    }
}
