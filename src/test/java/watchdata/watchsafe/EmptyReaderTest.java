package watchdata.watchsafe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static watchdata.watchsafe.Gui.*;

import org.junit.jupiter.api.Test;

/**
 * With no token present, the start says nothing, a Refresh asks for a token. Runs on a reader
 * without a token (see pom.xml).
 */
class EmptyReaderTest
{
	@Test
	void refreshWithNoTokenAsksForOne() throws Exception
	{
		WatchSAFE ws = new WatchSAFE();
		ws.setVisible(true);
		ws.UpdateUI();
		later(() -> press(ws.updateMenuItem));
		assertEquals(rm.getString("msg.inserttoken"), message(rm.getString("title.errmsg")));
	}
}
