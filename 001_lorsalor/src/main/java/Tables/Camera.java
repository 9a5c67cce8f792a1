/*
 * Shows a repeatedly refreshed picture in a popup panel. start launches a worker thread that keeps
 * loading the image at mUrl, waits until it has loaded and sets it as the icon of a label filling
 * the panel. This goes on until stop clears the running flag.
 */
package Tables;

import lorsalor.PopUpPanel;

import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.io.IOException;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JLabel;

public class Camera extends PopUpPanel implements Runnable
{
	Image image;
	URL mUrl;
	JLabel mLbl;
	volatile boolean mRunning=false;
	volatile Thread mThread;
	public Camera()
	{
		super(7,true);
	}
	public Camera(String url,int x,int y,int w,int h,int icon)
	{
		super(icon,true);
		try{mUrl=new URL(url);}catch (IOException e){}
		setLayout(null);
		setBorder(null);
		setBounds(x,y,w,h);
		mLbl=new JLabel();
		mLbl.setLayout(null);
		mLbl.setBorder(null);
		mLbl.setBounds(0,0,w,h);
		add(mLbl);
	}
	public void start()
	{
		if (!mRunning)
		{
			mRunning=true;
			mThread=new Thread(this);
			mThread.start();
		}
	}
	public void stop()
	{
		mRunning=false;
	}
	public void run()
	{
		// The thread identity check makes an older worker exit when start creates a new thread
		// after stop. stop only takes effect once the current frame has finished loading.
		while (mRunning && mThread==Thread.currentThread())
		{
			image=Toolkit.getDefaultToolkit().createImage(mUrl);
			MediaTracker tracker=new MediaTracker(this);
			tracker.addImage(image,0);
			try
			{
				tracker.waitForID(0);
			}
			catch(InterruptedException e){}
			mLbl.setIcon(new ImageIcon(image));
			repaint();
		}
	}
}
