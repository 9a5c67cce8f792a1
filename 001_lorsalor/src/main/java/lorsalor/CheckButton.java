/*
 * Toggles a button's icon between an on image and an off image according to a boolean state.
 * setWait puts it into a disabled waiting mode, and the next setState call ends that mode.
 */
package lorsalor;

import java.awt.Point;

import javax.swing.ImageIcon;
import javax.swing.JButton;

public class CheckButton extends JButton {

    //Initialize parameters
    private boolean mState = false; // start with if the state is true (on) or false (off).
    private ImageIcon mImageOn;
    private ImageIcon mImageOff;
    private int mTxtLoc;
	boolean mWaiting = false;

	public CheckButton() {
		
	}
	
	/**
	 * Starts in the on state.
	 */
	public CheckButton(ImageIcon imageon, ImageIcon imageoff) {
		mImageOn = imageon;
		mImageOff = imageoff;
		setState(true);
		mWaiting = false;
	}

	/**
	 * The state argument chooses the starting image.
	 */
	public CheckButton(ImageIcon imageon, ImageIcon imageoff, boolean state, boolean wait) {
        mImageOn = imageon;
        mImageOff = imageoff;
        setState(state);
    }

    /**
     * Every state change also clears waiting mode, re-enables the button and asks for a repaint
     * within 100 ms.
     */
    public void setState(boolean state) {
        mState = state;
        if (state) {
        	super.setIcon(mImageOn);
        } 
        else {
        	super.setIcon(mImageOff);
        }

        mWaiting = false;
        setEnabled(true);
        repaint(100);
    }

    public void ToggleState() {
        if (mState == true) {
            setState(false);
        } 
        else {
            setState(true);
        }
    }
    
    /**
     * Returns the midpoint in parent coordinates. For a 45-by-45 button at (10, 20), 45/2
     * truncates to 22, which gives (32, 42).
     */
    public Point getCenter() {
    	int x = this.getLocation().x + (this.getWidth() / 2);
    	int y = this.getLocation().y + (this.getHeight() / 2);
    	return new Point(x, y);
    }
    
    public void setWait() {
    	mWaiting = true;
    	setEnabled(false);
    	invalidate();
    	repaint();
    }
}
