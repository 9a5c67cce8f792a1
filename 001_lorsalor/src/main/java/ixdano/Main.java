/*
 * Builds the main window, gives it to a Home instance along with a path to the GUI data file that
 * depends on the platform, and stops that Home when the window is closed.
 */
package ixdano;

import lorsalor.Home;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.UIManager;

public class Main {

	Home huis;
	JFrame frame;

	public Main() {
		// Sets the default scroll bar width to 40 pixels. It has to run before any component is
		// built, or those components keep the old width.
		UIManager.put("ScrollBar.width", new Integer(40));
		frame = new JFrame();
		frame.setLayout(null);
		frame.setTitle("TELETASK IXDANO");
		frame.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				StopCom();
			}
		});
		
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		ImageIcon ixdano = new ImageIcon(Main.class.getResource("/Images/ixdano.jpg"));
		frame.setIconImage(ixdano.getImage());
		String path = "";
		// On Linux the path uses a forward slash and on every other system a backslash. In both
		// cases it is relative to the working directory.
		if (System.getProperty("os.name").toLowerCase().contains("linux")) {
			path = "GUI Data/output.gui";
		}
		else {
			path = "GUI Data\\output.gui";
		}
		huis = new Home(path, frame);
		

	}
	public static void main(String[] args) {
		Main main = new Main();
	}
	/**
	 * Runs from windowClosing, before EXIT_ON_CLOSE ends the JVM. Any exception from Stop is
	 * swallowed so that the exit still happens.
	 */
	public void StopCom() {
		frame.setVisible(false);
		try {
			huis.Stop();
		}
		catch(Exception ex) {}
		
	}

}
