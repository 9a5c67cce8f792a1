/*
 * Runs the GUI tests on one Home shared by all tests and built once in start; tests that need
 * other attributes build a second Home on the same port. Page choice and the icon filter carry
 * over between tests, so each test first clicks to a known page or filter.
 */
package lorsalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.event.MouseEvent;

import javax.swing.JButton;

import org.junit.BeforeClass;
import org.junit.Test;

import Tables.Camera;
import Tables.Item;

/**
 * The GUI on the sample GUI file, connected to a central unit that sends no licence
 * (so no communication error); the reports that make the items usable are fed to the port.
 */
public class HomeTest extends GuiTestBase
{
	/**
	 * Only its port is used; accept is never called in this class.
	 */
	static Central central;
	static Home home;

	@BeforeClass
	public static void start() throws Exception
	{
		central = new Central(0);
		home = home("port", "" + central.mServer.getLocalPort());
	}

	/**
	 * Checks both the index Home records and that exactly the page at that index is visible.
	 */
	void assertPage(int page)
	{
		assertEquals(page, home.mVisiblePage);
		for (int i = 0; i < home.Pages.length; i++)
			assertEquals("page " + i + " shown", i == page, home.Pages[i].isVisible());
	}

	@Test
	public void startBuildsWindowPagesAndItems()
	{
		assertTrue(home.mParent.isVisible());
		// Two pages come from the GUI file; the third is the page overview, reached by the 70-wide
		// button at the left just under the header.
		assertEquals(3, home.Pages.length);
		assertEquals("Ground floor", home.PageBtns[0].mText);
		assertEquals("First floor", home.PageBtns[1].mText);
		for (int p = 0; p < 2; p++)
			for (Item it : home.tabel.mPages.get(p).mItems)
				assertSame(it.mName, home.Pages[p], it.getButton().getParent());
		assertEquals(0, home.mError);
		// items wait for their state from the central unit
		assertEquals(-1, item(home, 0, 0).getLevel());
		assertFalse(item(home, 0, 0).getButton().isEnabled());
	}

	@Test
	public void startWithAMissingPageBackground() throws Exception
	{
		Home other = home("port", "" + central.mServer.getLocalPort(), "src", "GUI Data/missing.bmp");
		assertTrue(other.Pages[0].isVisible());
	}

	@Test
	public void pageNavigation()
	{
		home.PageBtns[0].doClick();
		assertPage(0);
		// Left and right wrap round between the two GUI pages: right from page 1 goes to 0, and
		// left from page 0 goes to 1.
		home.btnRight.doClick();
		assertPage(1);
		home.btnRight.doClick();
		assertPage(0);
		home.btnLeft.doClick();
		assertPage(1);
		home.PageBtns[0].doClick();
		item(home, 0, 5).getButton().doClick(); // page link to page 1
		assertPage(1);
		int header = home.tabel.mHeader;
		find(home.mainpanel, JButton.class, b -> b.getX() == 0 && b.getY() == header && b.getWidth() == 70).doClick();
		assertPage(2);
		find(home.Pages[2], PageIconButton.class, b -> b.mText.equals("Ground floor")).doClick();
		assertPage(0);
	}

	@Test
	public void iconFilter()
	{
		// Icon button b shows the items with icon b + 1 and those with icon 0; button 7 shows all.
		// For example, b = 2 leaves icons 0 and 3 visible.
		for (int b = 0; b < 8; b++)
		{
			home.IconBtns[b].doClick();
			for (int p = 0; p < 2; p++)
				for (Item it : home.tabel.mPages.get(p).mItems)
					assertEquals("icon button " + b + ", " + it.mName, b == 7 || it.mIcon == 0 || it.mIcon == b + 1, it.getButton().isVisible());
		}
	}

	@Test
	public void popupsOpenAndCloseOnAPageClickOrTheirTimer() throws Exception
	{
		// Items start at level -1 with their buttons disabled, so these reports make the popup
		// items usable.
		report(home, 2, 2, 50);
		report(home, 217, 1, 10, 20, 30);
		report(home, 6, 5, 1, 0);
		report(home, 20, 3, 0x0B, 0x7C, 0x0B, 0x86, 0, 0, 0, 0, 0, 26, 94, 0, 1, 0); // 21.0 °C
		report(home, 31, 1, 2);
		waitFor("levels reported", () -> item(home, 1, 0).getLevel() != -1 && item(home, 0, 4).getLevel() != -1);

		int[][] items = { { 0, 1 }, { 0, 2 }, { 0, 3 }, { 0, 4 }, { 1, 0 }, { 1, 1 }, { 1, 2 } };
		Class<?>[] kinds = { DimPanel.class, ColorChooser.class, MotorPanel.class, SensPanel.class, AudPanel.class, Camera.class, UrlPanel.class };
		for (int i = 0; i < items.length; i++)
		{
			int page = items[i][0];
			home.PageBtns[page].doClick();
			// Button 7 shows every item, since iconFilter may have run before and hidden this one.
			home.IconBtns[7].doClick();
			item(home, page, items[i][1]).getButton().doClick();
			PopUpPanel pop = find(home.Pages[page], PopUpPanel.class, x -> true);
			assertNotNull(kinds[i].getSimpleName(), pop);
			assertSame(kinds[i], pop.getClass());
			if (pop instanceof SensPanel)
				assertEquals("Living: 21.0 °C", ((SensPanel) pop).lblName.getText());
			// A mouse release at (5, 5) on the page itself closes the open popup.
			home.Pages[page].dispatchEvent(new MouseEvent(home.Pages[page], MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), 0, 5, 5, 1, false, MouseEvent.BUTTON1));
			assertNull(kinds[i].getSimpleName(), find(home.Pages[page], PopUpPanel.class, x -> true));
		}

		home.PageBtns[0].doClick();
		item(home, 0, 1).getButton().doClick();
		assertNotNull(find(home.Pages[0], DimPanel.class, x -> true));
		// With no click, the popup must close within waitFor's limit of 200 tries of 100 ms.
		waitFor("closed by its timer", () -> find(home.Pages[0], DimPanel.class, x -> true) == null);
	}

	@Test
	public void sensorPopupShowsAValueBelowZero() throws Exception
	{
		// replaceFirst changes only the first type and min attributes of the sample.
		Home other = home("port", "" + central.mServer.getLocalPort(), "type", "7", "min", "-10");
		report(other, 20, 3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0);
		waitFor("level reported", () -> item(other, 0, 4).getLevel() != -1);
		item(other, 0, 4).getButton().doClick();
		// A report of all zeros shows as the new minimum, -10.0.
		assertEquals("Living:  -10.0", find(other.Pages[0], SensPanel.class, x -> true).lblName.getText());
	}

	@Test
	public void wipeScreenCoversTheWindow()
	{
		assertFalse(home.wipe.isVisible());
		find(home.Pages[2], JButton.class, b -> "Wipe Screen".equals(b.getText())).doClick();
		assertTrue(home.wipe.isVisible());
		// Z-order index 0 is painted on top, so the wipe panel lies over the rest of mainpanel.
		assertEquals(0, home.mainpanel.getComponentZOrder(home.wipe));
	}
}
