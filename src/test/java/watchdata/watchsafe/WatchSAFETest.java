/*
 * Drives the WatchSAFE desktop program end to end from a test JVM. The @BeforeAll hook sets the
 * Chinese default locale, runs WatchSAFE.main on a thread of its own, answers the startup question
 * with No, and keeps the resulting WatchSAFE window in the static field ws. The tests read that
 * shared window: its module file and layout, a second process that must exit and restore it,
 * Refresh rebuilding the module and tree, slot list rebuilding, and the About dialog.
 */
package watchdata.watchsafe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static watchdata.watchsafe.Gui.*;

import java.awt.Frame;
import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import watchdata.pkcs.pkcs11.P11Module;

/**
 * The start, a second start, Refresh and About, on the program that main starts, in
 * Chinese, where token labels are GB2312.
 */
class WatchSAFETest
{
	static WatchSAFE ws;
	/**
	 * The expected toString of the root node's children, seven entries, checked after start and
	 * after each slot list rebuild.
	 */
	static final String LABELS = "[Login, Errors, Change, Unlock, Forced, NoCount, \u4ee4\u724c]";

	@BeforeAll
	static void main() throws Exception
	{
		// Set before the thread starts so that main runs under the Chinese default locale.
		Locale.setDefault(Locale.CHINA);
		Thread thread = new Thread(() -> WatchSAFE.main(new String[0]));
		thread.start();
		// main asks on its own thread: answer once that thread waits in the dialog.
		waitFor(() -> Arrays.stream(thread.getStackTrace())
				.anyMatch(e -> e.getClassName().equals("java.awt.WaitDispatchSupport")) ? true : null);
		answer(rm.getString("title.Main"), JOptionPane.NO_OPTION);
		// main returns once its question is answered, so joining here waits for startup to finish
		// before the window is looked up.
		thread.join();
		// If no WatchSAFE window exists, ws stays null and every test fails on it.
		for (Window w : Window.getWindows())
			if (w instanceof WatchSAFE)
				ws = (WatchSAFE) w;
	}

	@Test
	void startRegistersTheModuleAndShowsItsInfoAndTokens() throws Exception
	{
		Path module = Path.of("target/config/pkcs11/modules", rm.getString("P11ModelName") + ".module");
		// trim drops the trailing line break, so only the text "module: " plus the absolute
		// library path is compared.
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
		assertEquals(LABELS, Collections.list(((ObjectNode) ws.m_mainTree.getModel().getRoot()).children()).toString());
	}

	@Test
	void secondStartExitsAndRestoresTheRunningWindow() throws Exception
	{
		// The info pane is removed first, so the final wait can only pass once the running window
		// has repainted it.
		SwingUtilities.invokeAndWait(() -> {
			ws.RemoveInfoPane();
			ws.setExtendedState(Frame.ICONIFIED);
		});
		// The second JVM uses this JVM's java binary and class path, so it starts the same
		// program.
		Process second = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), WatchSAFE.class.getName()).inheritIO().start();
		// waitFor returns false on timeout, which fails the test if the second process is still
		// running after 20 seconds.
		assertTrue(second.waitFor(20, TimeUnit.SECONDS));
		assertEquals(0, second.exitValue());
		// Restored, and repainted with the module info.
		waitFor(() -> ws.getExtendedState() == Frame.NORMAL ? ws.subScrollPane1.getViewport().getView() : null);
	}

	@Test
	void refreshReloadsTheModuleAndRebuildsTheTree() throws Exception
	{
		// Kept so the checks below prove Refresh replaced the module and tree rather than changing
		// them in place.
		Object module = ws.m_p11module;
		Object tree = ws.m_mainTree;
		// Queued through later so this thread stays free to answer the question Refresh asks.
		later(() -> press(ws.updateMenuItem));
		answer(rm.getString("title.Main"), JOptionPane.NO_OPTION);
		sync();
		assertNotSame(module, ws.m_p11module);
		assertNotSame(tree, ws.m_mainTree);
		// Seven, one child for each entry in LABELS.
		assertEquals(7, ws.m_mainTree.getModel().getChildCount(ws.m_mainTree.getModel().getRoot()));

		// A library that fails to load leaves no module, and the next Refresh loads it again.
		later(() -> {
			ws.SetReloadModule(true);
			ws.openModule("missing.so");
		});
		later(() -> press(ws.updateMenuItem));
		answer(rm.getString("title.Main"), JOptionPane.NO_OPTION);
		sync();
		assertEquals(7, ws.m_mainTree.getModel().getChildCount(ws.m_mainTree.getModel().getRoot()));
	}

	@Test
	void updateDataRebuildsTheTokensOfEachNewModule() throws Exception
	{
		SwingUtilities.invokeAndWait(() -> {
			slotListNode list = new slotListNode(ws.m_p11module);
			P11Module module = ws.m_p11module;
			// The second new module has as many slots as the first.
			for (int n = 0; n < 2; n++) {
				// Finalizing first lets the next P11Module initialize the same library again.
				module.getP11Instance().C_Finalize(null);
				module = new P11Module(rm.getString("libpath"));
				list.UpdateData(module);
				assertEquals(LABELS, Collections.list(list.children()).toString());
				// The first child must hold slot 1 of the new module, not a slot of the old one.
				assertSame(module.getSlotList().getSlotArray()[1], ((slotNode) list.getChildAt(0)).m_p11slot);
			}
		});
	}

	@Test
	void aboutOpensTheAboutDialog() throws Exception
	{
		later(() -> press(ws.aboutMenuItem));
		JDialog about = dialog(rm.getString("menu.about"), false);
		// Disposed on the event thread so no About window stays open.
		SwingUtilities.invokeAndWait(about::dispose);
	}
}
