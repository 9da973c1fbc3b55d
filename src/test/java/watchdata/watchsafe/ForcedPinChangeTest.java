package watchdata.watchsafe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static watchdata.watchsafe.Gui.*;

import java.awt.Window;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.junit.jupiter.api.Test;

/**
 * The forced PIN change: the user is asked at start to change the PIN of a token that needs it;
 * once it is changed, Refresh asks no more.
 */
class ForcedPinChangeTest
{
	@Test
	void startAsksForTheChangeAndRefreshNoMore() throws Exception
	{
		WatchSAFE ws = new WatchSAFE();
		ws.setVisible(true);
		later(ws::UpdateUI);
		answer(rm.getString("title.Main"), JOptionPane.YES_OPTION);
		submit(dialog(rm.getString("title.setuserpin"), false), "123456", "forced1", "forced1");
		assertEquals(rm.getString("msg.setpin.ok"), message(rm.getString("title.setuserpin")));
		sync();
		assertEquals(0, token(ws, "Forced").getTokenInfo().flags & 0x80000L);

		later(() -> press(ws.updateMenuItem));
		sync();
		for (Window w : Window.getWindows())
			assertFalse(w instanceof JDialog && w.isShowing(), "Refresh asked again");
	}
}
