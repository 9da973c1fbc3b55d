/*
 * The tree's root is built from the module. A right mouse press on a slot node opens a popup of
 * login, change-PIN and unlock jobs. Each item's enabled state comes from the token's login state,
 * read when the popup opens. Every job runs while holding the Mutex given through SetMutex.
 */
package watchdata.watchsafe;

import com.watchdata.java.swing.i18n.tool.ResourceManager;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

import watchdata.pkcs.pkcs11.P11Module;
import watchdata.pkcs.pkcs11.P11Token;

/**
 * The slot tree: the module, and a node for each token. A right click on a token offers the PIN
 * jobs.
 */
public class mainTree extends JTree
{
	/**
	 * Must be set through SetMutex before any popup item is picked, since each item's listener
	 * calls acquire on it.
	 */
	private Mutex m_mutex = null;
	private WatchSAFE m_frame = null;
	private ResourceManager rm = ResourceManager.getInstance();

	public mainTree(P11Module p11module, WatchSAFE frame)
	{
		super(new slotListNode(p11module));
		m_frame = frame;
		addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e)
			{
				tree_mousePressed(e);
			}
		});
	}

	public void SetMutex(Mutex mutex)
	{
		m_mutex = mutex;
	}

	/**
	 * Releases the nodes.
	 */
	public void finalize()
	{
		((ObjectNode) getModel().getRoot()).finalize();
	}

	void tree_mousePressed(MouseEvent e)
	{
		TreePath path = getPathForLocation(e.getX(), e.getY());
		// Only right presses on a SLOT node go on. The cast to slotNode below relies on SLOT nodes
		// being slotNode instances.
		if (!SwingUtilities.isRightMouseButton(e) || path == null
				|| ((ObjectNode) path.getLastPathComponent()).m_type != ObjectNode.ObjectName.SLOT)
			return;
		setSelectionPath(path);
		P11Token token = ((slotNode) path.getLastPathComponent()).m_p11slot.getP11Token();
		// Read once per popup: 0 is the SO, 1 the user and -1 nobody. With 1, Change PIN is
		// enabled and opens the user dialog; with 0 it opens the SO dialog; with -1 it is
		// disabled.
		long who = token.whoLogin();
		JPopupMenu popup = new JPopupMenu();
		addItem(popup, SystemLocale.getMenuUserLogin(), true,
				() -> new login(m_frame, login.TITLE.User, true, true).Login(token, true));
		addItem(popup, SystemLocale.getMenuSOLogin(), true,
				() -> new login(m_frame, login.TITLE.SO, true, false).Login(token, false));
		addItem(popup, rm.getString("menu.changepin"), who == 0 || who == 1,
				() -> new SetPin(m_frame, who == 0 ? SetPin.TITLE.SO : SetPin.TITLE.User, true, token, who == 1));
		// Unlock is enabled only while the SO is logged in on this token's session.
		addItem(popup, rm.getString("title.unlock"), token.isSoLogin(),
				() -> new UnlockPIN(m_frame, rm.getString("title.unlock"), true).unlockpin(token));
		popup.show(this, e.getX(), e.getY());
	}

	/**
	 * Adds an item whose job holds the mutex while it talks to the token.
	 */
	private void addItem(JPopupMenu popup, String text, boolean enabled, Runnable job)
	{
		JMenuItem item = new JMenuItem(text);
		item.setEnabled(enabled);
		// Runs on the event thread. If the wait is interrupted, the job is skipped. The finally
		// block releases the mutex even when the job throws, so later items are not left waiting.
		item.addActionListener(e -> {
			try {
				m_mutex.acquire();
			} catch (InterruptedException ex) {
				return;
			}
			try {
				job.run();
			} finally {
				m_mutex.release();
			}
		});
		popup.add(item);
	}
}
