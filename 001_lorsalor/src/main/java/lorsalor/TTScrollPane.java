/*
 * Scroll pane around one panel; the horizontal scroll bar is never shown.
 */
package lorsalor;

import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class TTScrollPane extends JScrollPane {

	public TTScrollPane(JPanel p) {
		super(p);
		horizontalScrollBarPolicy = HORIZONTAL_SCROLLBAR_NEVER;
	}

}
