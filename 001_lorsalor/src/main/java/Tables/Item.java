/*
 * Describes one control placed on a page: its address (cen, fnc, ld, lvl, opt), icon and image,
 * position and size, behaviour flags and current level. Two of the level setters also update the
 * attached CheckButton, and setVisible needs that button to be set.
 */
package Tables;

import lorsalor.CheckButton;
import lorsalor.NbtConstants;

import java.awt.Rectangle;

import javax.swing.JLabel;

public class Item
{

    public int mFnc;
    public int mLd;
    public int mLvl;
    public int mOpt;
    public int mIcon;
    public int mCen = 0;
    public int Xpos;
    public int Ypos;
    public int mWidth;
    public int mHeight;
    public int mImgWidth;
    public int mImgHeight;
    public int mLevel;
    public int mPageTarget;
    public int mTextLoc;
    public String mTarget;
    public boolean mShowPopup;
    public boolean mReadOnly;
    public boolean mPwdProtect;
    public boolean mDefaultOpen;
    public String mName;
    public String mImageName;
    public boolean mScaleImage;
    public boolean mShowImage;
    public Rectangle mDisplayRect;
    public JLabel mLabel;
    private CheckButton mButton;

    public Item(int cen, int fnc, int ld, int lvl, int opt, int icon, String img, boolean showpic, boolean scalepic, int imgWidth, int imgHeight, int xp, int yp, int width, int height, String name, int text, boolean defopen, Rectangle display, boolean readonly, boolean pwdprotect, String target, int pagetarget)
    {
        mShowPopup = false;
        mFnc = fnc;
        mCen = cen;
        mLd = ld;
        mLvl = lvl;
        mOpt = opt;
        mIcon = icon;
        mImageName = img;
        mShowImage = showpic;
        mScaleImage = scalepic;
        mImgWidth = imgWidth;
        mImgHeight = imgHeight;
        Xpos = xp;
        Ypos = yp;
        mWidth = width;
        mHeight = height;
        mName = name;
        mTextLoc = text;
        mDefaultOpen = defopen;
        mDisplayRect = display;
        mReadOnly = readonly;
        mPwdProtect = pwdprotect;
        mTarget = target;
        mPageTarget = pagetarget;
    }

    /**
     * replaceAll treats the pattern as a regex, so the dot matches any character; "lamp-on.png"
     * becomes "lamp-off.png".
     */
    public String getOffImageName()
    {
        return mImageName.replaceAll("-on.", "-off.");
    }

    /**
     * A positive level shows the button on, zero shows it off, and a negative value puts it in its
     * wait state. Without a button only mLevel changes.
     */
    public void setLevel(int level)
    {
        mLevel = level;
        if(mButton != null)
        {
            if(mLevel > 0)
                mButton.setState(true);
            else
            if(mLevel == 0)
                mButton.setState(false);
            else
                mButton.setWait();
        }
    }

    /**
     * Packs three bytes into mLevel: ld writes bits 16 to 23, opt bits 8 to 15 and lvl bits 0 to
     * 7, keeping the other two bytes. For example, from 0x123456, setting the opt byte to 0xAA
     * gives 0x12AA56. ld is checked first when param matches several fields, and values above 255
     * spill beyond their byte. The button is not updated.
     */
    public void setLevel(int param, int level)
    {
        if(mLd == param)
            mLevel = level * 0x10000 + (mLevel & 0xffff);
        else
        if(mOpt == param)
            mLevel = level * 256 + (mLevel & 0xff00ff);
        else
        if(mLvl == param)
            mLevel = level + (mLevel & 0xffff00);
    }

    public void setLevel(int level, boolean state)
    {
        mLevel = level;
        if(mButton != null)
            mButton.setState(state);
    }

    /**
     * Page links, cameras and URL items report 0 whatever mLevel holds.
     */
    public int getLevel()
    {
        if(mFnc == NbtConstants.FNC_GUIGOTOPAGE || mFnc == NbtConstants.FNC_CAM || mFnc == NbtConstants.FNC_URL)
            return 0;
        else
            return mLevel;
    }

    public void setButton(CheckButton cb)
    {
        mButton = cb;
    }

    public CheckButton getButton()
    {
        return mButton;
    }

    /**
     * mButton must be set through setButton first; the label is optional.
     */
    public void setVisible(boolean vis)
    {
        mButton.setVisible(vis);
        if(mLabel != null)
            mLabel.setVisible(vis);
    }
}
