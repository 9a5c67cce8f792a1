package lorsalor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import javax.swing.JButton;

import org.junit.Test;

import Tables.Item;

/**
 * Connection to a central unit on this machine, and demo mode and the test
 * licence. The licence request can't be signed (no private key), so the central's licence reply
 * is sent as the central would send it.
 */
public class CentralTest extends GuiTestBase
{
	@Test
	public void connectRetryLicenceCommandsAndReports() throws Exception
	{
		int port;
		try (ServerSocket free = new ServerSocket(0))
		{
			port = free.getLocalPort();
		}
		Home home = home("port", "" + port);
		assertEquals(1, home.mError);
		assertEquals("Communication Error", home.lblMes1.getText());

		// the updater retries and clears the error once the central unit is there
		Central central = new Central(port);
		central.accept();
		waitFor("error cleared", () -> home.mError == 0 && !home.lblMes1.isVisible());

		central.mExor = 0x00 ^ 0x01 ^ 0x22 ^ 0x33;
		central.send(0, SIG, 0x00, 0x01, 0x22, 0x33);
		central.send(0, LIC, Home.LIC_FULL);
		// the logs are opened, xor'ed with the activation number's key
		assertEquals(0xFF, central.next(LOG)[4] & 0xFF);

		Item kitchen = item(home, 0, 0);
		central.send(central.mExor, REPORT, 1, 1, 0, 1, 0, 0xFF);
		waitFor("switch reported on", () -> kitchen.getLevel() == 0xFF && kitchen.getButton().isEnabled());

		kitchen.getButton().doClick();
		Thread.interrupted();
		byte[] set = central.next(SET);
		assertArrayEquals(new byte[] { SET, 1, 1, 0, 1, 0 }, Arrays.copyOfRange(set, 2, 8));
		assertEquals(-1, kitchen.getLevel());

		// a burst of reports that fills the GUI's whole receive buffer in one read
		ByteArrayOutputStream burst = new ByteArrayOutputStream();
		for (int i = 0; i < 1200; i++)
			burst.write(frame(central.mExor, REPORT, 1, 1, 0, 1, 0, 0xFF));
		central.mSock.getOutputStream().write(burst.toByteArray());
		waitFor("burst reported", () -> kitchen.getLevel() == 0xFF);

		// a report with a data block of more than 127 bytes
		central.send(central.mExor, REPORT, Arrays.copyOf(new int[] { 1, 1, 0, 1, 0, 0 }, 130));
		waitFor("long report", () -> kitchen.getLevel() == 0);

		// stopping without a test licence ends the queue reader
		home.Stop();
		assertFalse(home.updator.isAlive());
	}

	@Test
	public void demoModeWithoutCentralAndHeaderClock() throws Exception
	{
		Home home = home("demo", "true", "fullscreen", "true");
		assertEquals("DEMO MODE", home.lblMes1.getText());
		Item kitchen = item(home, 0, 0);
		assertEquals(0, kitchen.getLevel());
		kitchen.getButton().doClick();
		assertEquals(0, kitchen.getLevel());
		assertTrue(kitchen.getButton().isEnabled());
		item(home, 0, 1).getButton().doClick();
		assertNotNull(find(home.Pages[0], DimPanel.class, x -> true));

		waitFor("clock shows the time", () -> home.lblTime.getText().matches("\\d\\d:\\d\\d:\\d\\d"));
		assertEquals(home.tabel.mBreedte - 10, home.lblTime.getX() + home.lblTime.getWidth());
		assertTrue(home.lblTime.getY() >= 0 && home.lblTime.getY() + home.lblTime.getHeight() <= home.tabel.mHeader);
	}

	@Test
	public void testLicenceShowsTheDaysLeft() throws Exception
	{
		Central central = new Central(0);
		String created = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() - 30 * 3600000L));
		Home home = home("port", "" + central.mServer.getLocalPort(), "created", created);
		central.accept();
		// the notices come while the page overview is shown, which stays
		int header = home.tabel.mHeader;
		find(home.mainpanel, JButton.class, b -> b.getX() == 0 && b.getY() == header && b.getWidth() == 70).doClick();
		central.send(0, SIG, 0x10, 0x20, 0x30, 0x40);
		central.send(0, LIC, Home.LIC_TEST);
		// the counter evaluates at once, after StartCom's TEST MODE
		waitFor("evaluation shown", () -> "EVALUATION MODE".equals(home.lblMes1.getText()));
		assertEquals("2 Days remaining", home.lblMes2.getText());
		assertTrue(home.Pages[2].isVisible());
	}
}
