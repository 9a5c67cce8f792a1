/*
 * Popup that shows a URL's content. If the URL text contains an image extension, the URL is loaded
 * through the AWT toolkit, scaled to the panel size and shown as a label icon. Otherwise it is
 * loaded into an editor pane. A malformed URL leaves mUrl null, and UpdateUrl then shows nothing.
 */
package lorsalor;

import java.awt.Image;
import java.awt.Toolkit;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JEditorPane;
import javax.swing.JLabel;

public class UrlPanel extends PopUpPanel {

	URL mUrl;
	JLabel mLbl;
	JEditorPane mEditPane;
	
	public UrlPanel() {
		super(7, true);
	}
	
	public UrlPanel(String url, int x, int y, int w, int h, int ic) {
		super(ic, true);
		try {
			mUrl = new URL(url);
		} catch (MalformedURLException e) {}
		
		setLayout(null);
		setBounds(x, y, w, h);
		
		mLbl = new JLabel();
		mLbl.setLayout(null);
		mLbl.setBounds(0,0,w,h);

		mEditPane = new JEditorPane();		
		mEditPane.setBounds(0,0, w, h);
		
		UpdateUrl();
	}
	
	public void UpdateUrl() {
		if(mUrl == null || mUrl.equals("")) {
			return;	
		}
		
		// Both children are removed first, so repeated UpdateUrl calls show only the newly chosen
		// one.
		try {
			remove(mEditPane);
		} catch(Exception e) {}
		
		try {	
			remove(mLbl);
		} catch(Exception e){}
		
		String temp = mUrl.toString().toLowerCase();
		
		if(temp.contains(".tif") || temp.contains(".gif") || temp.contains(".jpg") ||
		   temp.contains(".bmp") || temp.contains(".png")) {
			Toolkit t = Toolkit.getDefaultToolkit();
			Image image = t.createImage(mUrl);
			// The image is scaled to the panel's current size, so setBounds must already have run,
			// as it does in the constructor.
			Image img = image.getScaledInstance(getWidth(),getHeight(), Image.SCALE_DEFAULT);
			mLbl.setIcon(new ImageIcon(img));
			add(mLbl);		
		} else {
			try{
				mEditPane.setPage(mUrl);
			} catch(IOException e){}
			add(mEditPane);
		}
		repaint();
	}

}
