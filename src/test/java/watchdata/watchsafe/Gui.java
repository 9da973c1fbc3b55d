package watchdata.watchsafe;

import com.watchdata.java.swing.i18n.tool.ResourceManager;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JPopupMenu;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

import watchdata.pkcs.pkcs11.P11Token;

/**
 * Drives the program's windows from a test as a user would: presses, right clicks, typing and
 * answers to message boxes.
 */
class Gui
{
	static final ResourceManager rm = ResourceManager.getInstance();

	/** Runs a job on the event thread, where the program's menus and popups run theirs. */
	static void later(Runnable job)
	{
		SwingUtilities.invokeLater(job);
	}

	/** Waits until the event thread has done what came before, dialogs closed. */
	static void sync() throws Exception
	{
		SwingUtilities.invokeAndWait(() -> {});
	}

	static <T> T waitFor(Supplier<T> found) throws InterruptedException
	{
		for (int i = 0; i < 200; i++) {
			T value = found.get();
			if (value != null)
				return value;
			Thread.sleep(50);
		}
		throw new AssertionError("not shown in time");
	}

	static <T extends Component> List<T> all(Container root, Class<T> type)
	{
		List<T> found = new ArrayList<T>();
		for (Component c : root.getComponents()) {
			if (type.isInstance(c) && c.isShowing())
				found.add(type.cast(c));
			if (c instanceof Container)
				found.addAll(all((Container) c, type));
		}
		return found;
	}

	/** The showing dialog with this title: a message box, or else the program's own dialog. */
	static JDialog dialog(String title, boolean messageBox) throws InterruptedException
	{
		return waitFor(() -> {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing() && title.equals(((JDialog) w).getTitle())
						&& all(w, JOptionPane.class).isEmpty() != messageBox)
					return (JDialog) w;
			return null;
		});
	}

	/** Answers the message box with this title and returns its text. */
	static String answer(String title, int option) throws Exception
	{
		JOptionPane pane = all(dialog(title, true), JOptionPane.class).get(0);
		SwingUtilities.invokeAndWait(() -> pane.setValue(option));
		return pane.getMessage().toString();
	}

	static String message(String title) throws Exception
	{
		return answer(title, JOptionPane.OK_OPTION);
	}

	/** Opens the main window as main does, and answers No to the forced PIN change. */
	static WatchSAFE start() throws Exception
	{
		WatchSAFE ws = new WatchSAFE();
		ws.setVisible(true);
		later(ws::UpdateUI);
		answer(rm.getString("title.Main"), JOptionPane.NO_OPTION);
		sync();
		return ws;
	}

	/** A left mouse press, the way the menu items of the main window are driven. */
	static void press(Component c)
	{
		c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_DOWN_MASK, 1, 1, 1,
				false, MouseEvent.BUTTON1));
	}

	/** The node of the token with this label in the slot tree. */
	static slotNode node(WatchSAFE ws, String label)
	{
		ObjectNode root = (ObjectNode) ws.m_mainTree.getModel().getRoot();
		for (int i = 0; i < root.getChildCount(); i++)
			if (root.getChildAt(i).toString().equals(label))
				return (slotNode) root.getChildAt(i);
		throw new AssertionError("no token " + label);
	}

	static P11Token token(WatchSAFE ws, String label)
	{
		return node(ws, label).m_p11slot.getP11Token();
	}

	/** Right-clicks the token with this label in the slot tree and returns the popup item. */
	static JMenuItem popup(WatchSAFE ws, String label, String item) throws Exception
	{
		Rectangle r = ws.m_mainTree.getPathBounds(new TreePath(node(ws, label).getPath()));
		SwingUtilities.invokeAndWait(() -> ws.m_mainTree.dispatchEvent(new MouseEvent(ws.m_mainTree,
				MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON3_DOWN_MASK, r.x + 5, r.y + 5, 1, true,
				MouseEvent.BUTTON3)));
		JPopupMenu menu = (JPopupMenu) MenuSelectionManager.defaultManager().getSelectedPath()[0];
		return all(menu, JMenuItem.class).stream().filter(i -> i.getText().equals(item)).findFirst().get();
	}

	/** Picks the popup item and returns the dialog with this title that it opens. */
	static JDialog open(WatchSAFE ws, String label, String item, String title) throws Exception
	{
		JMenuItem menuItem = popup(ws, label, item);
		later(menuItem::doClick);
		return dialog(title, false);
	}

	/** Types the PINs into the dialog's fields, in order, and presses OK. */
	static void submit(JDialog dialog, String... pins) throws Exception
	{
		List<JPasswordField> fields = all(dialog, JPasswordField.class);
		SwingUtilities.invokeAndWait(() -> {
			for (int i = 0; i < pins.length; i++)
				fields.get(i).setText(pins[i]);
		});
		for (JButton button : all(dialog, JButton.class))
			if (button.getText().equals(rm.getString("btn.ok")))
				later(button::doClick);
	}
}
