package Main;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The unit probes its interface; an error reply from the bus marks the interface
 * as failed, and when it answers again it is programmed anew.
 */
public class SupervisionTest {

	@Test
	public void probedAndReprogrammedAfterError() throws Exception {
		CentralRun.config(1);
		CentralRun.local("G;1;1;4;4;0;5;5;0;4;0;0;1;1;1;1;1;0;0;true", "",
				"I;2;Keys;1;1;3",
				"+;0;52;1;Button1;true;true;false;false;0;0;false", "-;k;1;1;1;2;255;0;0",
				"+;1;1;1;Relay1");
		CentralRun.start(false);
		assertTrue("probe", CentralRun.waitFor(CentralRun::output, "03 ff 04 01 00 07 "));
		CentralRun.press("255,3,1,1,1");
		assertTrue(CentralRun.waitFor(CentralRun::output, "03 ff .0 02 02 00 "));
		String before = CentralRun.output();
		CentralRun.press("3,105,2");
		CentralRun.press("255,3,1,1,1");
		assertTrue("reprogrammed", CentralRun.waitFor(CentralRun::output,
				"\\Q" + before + "\\E.*03 ff .b 02 01 00 .*03 ff .0 02 00 00 "));
	}
}
