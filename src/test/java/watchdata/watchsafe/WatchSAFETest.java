package watchdata.watchsafe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static watchdata.watchsafe.Gui.*;

import java.awt.Frame;
import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * J1 to J5: the start, a second start, Refresh and About, on the program that main starts.
 */
class WatchSAFETest
{
	static WatchSAFE ws;

	@BeforeAll
	static void main() throws Exception
	{
		Thread thread = new Thread(() -> WatchSAFE.main(new String[0]));
		thread.start();
		// main asks on its own thread: answer once that thread waits in the dialog.
		waitFor(() -> Arrays.stream(thread.getStackTrace())
				.anyMatch(e -> e.getClassName().equals("java.awt.WaitDispatchSupport")) ? true : null);
		answer(rm.getString("title.Main"), JOptionPane.NO_OPTION);
		thread.join();
		for (Window w : Window.getWindows())
			if (w instanceof WatchSAFE)
				ws = (WatchSAFE) w;
	}

	@Test
	void startRegistersTheModuleAndShowsItsInfoAndTokens() throws Exception
	{
		Path module = Path.of("target/config/pkcs11/modules", rm.getString("P11ModelName") + ".module");
		assertEquals("module: " + Path.of(rm.getString("libpath")).toAbsolutePath(), Files.readString(module).trim());
		assertEquals(600, ws.getWidth());
		assertEquals(450, ws.getHeight());
		assertEquals(rm.getString("title.Main"), ws.getTitle());
		assertEquals(rm.getString("menu.refresh"), ws.FileMenu.getItem(0).getText());
		assertEquals(rm.getString("menu.exit"), ws.FileMenu.getItem(1).getText());
		assertEquals(rm.getString("menu.about"), ws.HelpMenu.getItem(0).getText());
		JTable info = (JTable) ws.subScrollPane1.getViewport().getView();
		assertEquals("Stand-in token", info.getValueAt(1, 1));
		assertEquals("Stand-in token", ws.m_mainTree.getModel().getRoot().toString());
		assertEquals("[Login, Errors, Change, Unlock, Forced]",
				java.util.Collections.list(((ObjectNode) ws.m_mainTree.getModel().getRoot()).children()).toString());
	}

	@Test
	void secondStartExitsAndRestoresTheRunningWindow() throws Exception
	{
		SwingUtilities.invokeAndWait(() -> {
			ws.RemoveInfoPane();
			ws.setExtendedState(Frame.ICONIFIED);
		});
		Process second = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), WatchSAFE.class.getName()).inheritIO().start();
		assertTrue(second.waitFor(20, TimeUnit.SECONDS));
		assertEquals(0, second.exitValue());
		// Restored, and repainted with the module info.
		waitFor(() -> ws.getExtendedState() == Frame.NORMAL ? ws.subScrollPane1.getViewport().getView() : null);
	}

	@Test
	void refreshReloadsTheModuleAndRebuildsTheTree() throws Exception
	{
		Object module = ws.m_p11module;
		Object tree = ws.m_mainTree;
		later(() -> press(ws.updateMenuItem));
		answer(rm.getString("title.Main"), JOptionPane.NO_OPTION);
		sync();
		assertNotSame(module, ws.m_p11module);
		assertNotSame(tree, ws.m_mainTree);
		assertEquals(5, ws.m_mainTree.getModel().getChildCount(ws.m_mainTree.getModel().getRoot()));
	}

	@Test
	void aboutOpensTheAboutDialog() throws Exception
	{
		later(() -> press(ws.aboutMenuItem));
		JDialog about = dialog(rm.getString("menu.about"), false);
		SwingUtilities.invokeAndWait(about::dispose);
	}
}
