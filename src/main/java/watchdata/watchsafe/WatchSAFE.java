/*
 * Main window of a token management tool: it loads a PKCS#11 module, shows its slots in a tree on
 * the left and module information, details and certificates in the other panes. main first probes
 * a local port to detect a running copy, then builds the frame, calls UpdateUI to load the module,
 * and starts a daemon thread that listens on that port and raises this frame on each connection.
 * openModule is the central path: it takes the shared Mutex, chooses the library by operating
 * system, creates, reloads or refreshes the P11Module, rebuilds the tree and offers a PIN change
 * for flagged tokens. The same Mutex is handed to the tree so both serialise access to the module.
 */
package watchdata.watchsafe;

import com.watchdata.java.swing.i18n.tool.LanguageChangeListener;
import com.watchdata.java.swing.i18n.tool.ResourceManager;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.Locale;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JToolBar;

import watchdata.pkcs.pkcs11.P11Module;
import watchdata.pkcs.pkcs11.P11Slot;
import watchdata.pkcs.pkcs11.P11SlotList;

/**
 *Class WatchSAFE.
 */
public class WatchSAFE extends JFrame implements LanguageChangeListener 
{
	private RefreshThread m_autorefreshth = null;
	private Mutex m_mutex = null;
	/**
	 * Counts completed openModule passes; while it is 0, a pass that finds no token skips the
	 * insert-token message.
	 */
	private int m_nShowTimes=0;
	
	public Mutex GetMutex()
	{
		return m_mutex;
	}
	public void SetMutex( Mutex mutex)
	{
		m_mutex = mutex;
	}
	P11Module m_p11module = null;
	mainTree m_mainTree = null;
	JToolBar mainToolBar = new JToolBar();
	JMenuBar mainMenuBar = new JMenuBar();
	JMenu FileMenu = new JMenu();
	JMenu LanguageMenu = new JMenu();
	JMenu HelpMenu = new JMenu();
	JLabel statusLabel = new JLabel();

	JSplitPane mainSplitPane = new JSplitPane();
	JSplitPane treeSplitPane = new JSplitPane();
	JScrollPane SlotTreeScrollPane = new JScrollPane();
	JScrollPane CertTreeScrollPane = new JScrollPane();
	JSplitPane subSplitPane1 = new JSplitPane();
	JScrollPane subScrollPane1 = new JScrollPane();
	JScrollPane subScrollPane2 = new JScrollPane();

	JMenu ModuleMenu = new JMenu();
	JMenuItem openModuleMenuItem = new JMenuItem();
	JMenuItem closeModuleMenuItem = new JMenuItem();
	JMenuItem exitMenuItem = new JMenuItem();

	JMenuItem updateMenuItem = new JMenuItem();
	JMenuItem englishMenuItem = new JMenuItem();
	JMenuItem portugueseMenuItem = new JMenuItem();	
	JMenuItem zhMenuItem = new JMenuItem();
	JMenuItem aboutMenuItem = new JMenuItem();

	/**
	 * Number of slots returned by C_GetSlotList(true) in the last openModule; in PKCS#11 that flag
	 * lists only slots with a token present.
	 */
	private long m_lSlotCount = 0;

	/**
	 * When true, the next openModule finalizes and recreates the module instead of refreshing its
	 * slots; set by the refresh menu item or SetReloadModule.
	 */
	private boolean m_bIsReload = false;

	private ResourceManager rm = ResourceManager.getInstance();

	public ResourceManager GetResource()
	{
		return rm;
	}
	public void SetReloadModule(boolean bIsReload)
	{
		m_bIsReload  = bIsReload;	
	}
	/**
	 * Passing null makes openModule pick the library path for the current operating system.
	 */
	public void UpdateUI() {
		openModule(null);
	}

	/**
	 * Update language info.
	 */
	public void updateResource() 
	{
		this.setTitle(rm.getString("title.Main"));
		FileMenu.setText(rm.getString("menu.file"));
		exitMenuItem.setText(rm.getString("menu.exit"));
		updateMenuItem.setText(rm.getString("menu.refresh"));
		HelpMenu.setText(rm.getString("menu.help"));
		aboutMenuItem.setText(rm.getString("menu.about"));

	}

	/**
	 * Initialize the form.
	 */
	public WatchSAFE() 
	{
		// Registers for language changes, then switches to US English before any text is read, so
		// the titles and menus built below come from the English resources.
		rm.addListener(this);

		try {
			URL url = WatchSAFE.class.getResource("/res/logo.jpg");
			ResourceManager.getInstance().changeLang(new Locale("en","US"));

			ImageIcon img = new ImageIcon(url);
			this.setIconImage(img.getImage());
			jbInit();
			setPlace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Created after the UI is built; openModule, processWindowEvent and the tree all rely on
		// it being non-null.
		m_mutex = new Mutex();
		

		
		setTitle(rm.getString("title.Main"));
		try {
			// The tool path, module name and library path come from resource strings; the tool is
			// run with -addP11 and the constructor waits for it to exit before returning.
			String toolpath = rm.getString("P11ModelToolPath");
			String P11ModelName = rm.getString("P11ModelName");
			String P11ModelPath = rm.getString("libpath");
			Process prcex = Runtime.getRuntime().exec(toolpath + " -addP11 "+P11ModelName+ " "+P11ModelPath);
			try {
				prcex.waitFor();
			} catch (InterruptedException ex) {
				ex.printStackTrace();
			}
		}catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Local port used both to detect a running copy and to receive raise requests from later
	 * launches.
	 */
	private static int iPort = 50000;
	private static JFrame frame = null;	

	public static void main(String[] args) 
	{
		Socket socket = null;
		Thread thread = null;
		// If another instance is already listening, exit.
		try {
			// A successful connect means another copy is listening; the connection itself makes
			// that copy raise its window, and this process then exits.
			socket = new Socket("localhost", iPort);
			socket.close();
			System.exit(0);
		} catch (Exception e) {
			;
		}
		// A daemon thread, so the listener never keeps the JVM alive; it is started after the
		// frame exists because run reads the static frame.
		thread = new Thread(new Server());
		thread.setDaemon(true);

		WatchSAFE ws=new WatchSAFE();
		frame=ws;
		ws.setVisible(true);
		ws.UpdateUI();
		thread.start();
	}

	static class Server implements Runnable 
	{
		public final void run() 
		{
			Socket socket = null;
			ServerSocket serversocket = null;

			if (iPort <  50001) 
			{
				try 
				{
					serversocket = new ServerSocket(iPort);
				}catch(Exception ex)
				{
					iPort++;
				}
			}
			while (true) 
			{
				try 
				{
					// Each accepted connection is closed at once, since the connection alone is
					// the signal to restore and raise the frame. Any exception ends the loop and
					// the listener.
					socket = serversocket.accept();
					socket.close();

					if (frame.getExtendedState() == JFrame.ICONIFIED) 
					{
						frame.setExtendedState(JFrame.NORMAL);
					}
					if (frame.getExtendedState() != JFrame.ICONIFIED) 
					{
						frame.toFront();
						frame.requestFocus();
						frame.repaint();
					}
				} 
				catch (Exception e) 
				{
					break;
				}
			}
		}
	}

	/**
	 * Centres the frame with its size clamped to the screen. Example: 600x450 on a 1920x1080
	 * screen goes to (660, 315).
	 */
	private void setPlace() 
	{
		Dimension dlgSize;
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		dlgSize = getSize();
		if (dlgSize.height > screenSize.height)
			dlgSize.height = screenSize.height;
		if (dlgSize.width > screenSize.width)
			dlgSize.width = screenSize.width;
		setLocation((screenSize.width - dlgSize.width) / 2,
				(screenSize.height - dlgSize.height) / 2);

	}

	private void jbInit() throws Exception 
	{

		// The size and location of the form.
		setSize(600, 450);
		setResizable(false);
		// Create menu.
		statusLabel.setText("");
		subSplitPane1.setOrientation(JSplitPane.VERTICAL_SPLIT);
		subSplitPane1.setPreferredSize(new Dimension(59, 60));
		subSplitPane1.setOneTouchExpandable(true);
		ModuleMenu.setText(SystemLocale.getMenuModule());
		FileMenu.setText(rm.getString("menu.file"));
		exitMenuItem.setText(rm.getString("menu.exit"));
		updateMenuItem.setText(rm.getString("menu.refresh"));
		this.openModuleMenuItem.setText(rm.getString("menu.open"));
		exitMenuItem
		.addMouseListener(new WatchSAFE_exitMenuItem_mouseAdapter(this));
		updateMenuItem
				.addMouseListener(new WatchSAFE_updateMenuItem_mouseAdapter(
						this));
		// Add the initialize components
		getContentPane().add(statusLabel, BorderLayout.SOUTH);
		getContentPane().add(mainSplitPane, BorderLayout.CENTER);
		// Main panel.
		treeSplitPane.setOrientation(JSplitPane.VERTICAL_SPLIT);
		treeSplitPane.add(this.SlotTreeScrollPane, JSplitPane.TOP);
		treeSplitPane.add(this.CertTreeScrollPane, JSplitPane.BOTTOM);
		mainSplitPane.add(treeSplitPane, JSplitPane.LEFT);
		subSplitPane1.add(subScrollPane1, JSplitPane.LEFT);
		subSplitPane1.add(subScrollPane2, JSplitPane.RIGHT);
		mainSplitPane.add(subSplitPane1, JSplitPane.RIGHT);
		// JMenu
		HelpMenu.setText(rm.getString("menu.help"));
		aboutMenuItem.setText(rm.getString("menu.about"));
		aboutMenuItem
				.addMouseListener(new WatchSAFE_aboutMenuItem_mouseAdapter(
						this));
		HelpMenu.add(aboutMenuItem);
		mainMenuBar.add(FileMenu);
		mainMenuBar.add(HelpMenu);

		FileMenu.add(updateMenuItem);
		FileMenu.add(exitMenuItem);
		setJMenuBar(mainMenuBar);
		// A divider location of 1000 lies beyond the 450-pixel window, so the certificate pane
		// starts hidden until setCertTreePane moves the divider to half height.
		subSplitPane1.setDividerLocation(300);
		mainSplitPane.setDividerLocation(120);
		treeSplitPane.setDividerLocation(1000);
	}

	/**
	 * Finalize the module and exit when the window is closing.
	 * 
	 * @param e
	 *            WindowEvent
	 */

	protected void processWindowEvent(WindowEvent e) 
	{
		// On close the module is finalized if loaded, the mutex released, and the process exits.
		super.processWindowEvent(e);
		if (e.getID() == WindowEvent.WINDOW_CLOSING) 
		{
			try 
			{
				if (m_p11module != null)
					m_p11module.getP11Instance().C_Finalize(null);
			} catch (Exception ex) 
			{
				ex.printStackTrace();
			}
			m_mutex.release();
			System.exit(0);
		}
	}

	/**
	 * Open a Cryptoki module
	 * 
	 * @param path
	 *            the path of Cryptoki module
	 */
	void openModule(String path) {
		try {
			// The mutex is held across module loading and the module information pane; each of the
			// three ways out below releases it.
			m_mutex.acquire();
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		if (path == null) {
			// The os.name checks run in the order Linux, Mac, Windows; any other system leaves
			// nothing loaded and returns.
			String strOS = System.getProperty("os.name");
			if (strOS.contains("Linux")) {

				path = rm.getString("libpath");
			}
			else if (strOS.contains("Mac"))
			{
				path = rm.getString("libpathMAC");
			}
			else if (strOS.contains("Windows"))
			{
				path = rm.getString("libpathWIN32");
			} 
			else 
			{
				m_mutex.release();
				return;
			}
		}
		// The previous tree is emptied and dropped before the module may be finalized or replaced
		// below.
		if (m_mainTree != null) 
		{
			m_mainTree.removeAll();
			m_mainTree.finalize();
			m_mainTree = null;
		}
		// A reload finalizes and recreates the module only if one already exists; with none, the
		// module is loaded afresh. m_bIsReload is cleared only when recreation succeeds.
		if (m_bIsReload==true && m_p11module != null) 
		{
			try {
				m_p11module.getP11Instance().C_Finalize(null);
				m_p11module = null;
				m_p11module = new P11Module(path);
				m_bIsReload = false;
			} catch (Throwable ex) {
				ex.printStackTrace();
			}
		}
		else
		{
			try 
			{
				// Without a reload, an existing module only refreshes its slots and the chosen
				// library path goes unused.
				if (m_p11module == null) 
				{
					m_p11module = new P11Module(path);
				}
				else
				{
					m_p11module.updateslots();
				}
			}catch(Throwable ex)
			{
				ex.printStackTrace();
			}
			
		}
		// lSlots stays 0 when listing the slots throws.
		long lSlots = 0;
		if (m_p11module != null)
		{
			try {
				long[] Slots = null;
				if (m_p11module != null)
					Slots = m_p11module.getP11Instance().C_GetSlotList(true);
				if (Slots != null)
					lSlots = Slots.length;
			}catch(Throwable ex)
			{
				ex.printStackTrace();
			}
		}
		m_lSlotCount = lSlots;
		// A library that failed to load leaves no module, and nothing to show.
		if (m_p11module == null)
		{
			m_mutex.release();
			return;
		}
		libInfoTable libIT = new libInfoTable(m_p11module.getModuleInfo(),
				rm.getString("field.type"), rm.getString("field.value"));
		this.setInfoPane(libIT);
		// Released before the tree is built; the tree gets the same mutex and takes it itself.
		m_mutex.release();
		
		m_mainTree = new mainTree(m_p11module,this);
		m_mainTree.SetMutex(m_mutex);
		this.m_mainTree.setSelectionPath(m_mainTree.getPathForRow(0));
		
		this.SlotTreeScrollPane.getViewport().removeAll();
		this.SlotTreeScrollPane.getViewport().add(m_mainTree);
		// Example: at start-up with no token, m_nShowTimes is 0 so no message appears; after a
		// later refresh that finds none, the message is shown.
		if ((lSlots==0) && (m_nShowTimes!=0))
		{
			JOptionPane.showMessageDialog(this,rm.getString("msg.inserttoken"),
					rm.getString("title.errmsg"),JOptionPane.INFORMATION_MESSAGE);			
		}
		else
		{
			if (m_lSlotCount >0)
			{
				P11SlotList ps = m_p11module.getSlotList();
				P11Slot[] slots = ps.getSlotArray();
				for (int i = 0; i < slots.length; i++) 
				{
					if (slots[i].isPresent())
					{
						long lflags = slots[i].getP11Token().getTokenInfo().flags;
						// CKF_USER_PIN_TO_BE_CHANGED
						if ((lflags&0x80000L)!=0)
						{
							// For each present token flagged this way, the user is offered SetPin.
							int nRel=JOptionPane.showConfirmDialog(this,rm.getString("msg.setpin.warning"),
											rm.getString("title.Main") ,JOptionPane.YES_NO_OPTION);	
							if(nRel == JOptionPane.YES_OPTION){
								new SetPin(this, true,slots[i].getP11Token(),true);
							}							
						}
					}
				}	
			}
		}
		m_nShowTimes++;
		return;
	}

	/**
	 * File | Exit action performed.
	 * 
	 * @param e
	 *            MouseEvent
	 */
	void exitMenuItem_mousePressed(MouseEvent e) {
		// A null event is accepted so the method can be called directly; otherwise only the left
		// button exits.
		if ((e != null) && (e.getButton() != MouseEvent.BUTTON1))
			return;
		try {
			if (m_p11module != null)
				m_p11module.getP11Instance().C_Finalize(null);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		System.exit(0);
	}

	/**
	 * Reload the module info and refresh.
	 * 
	 * @param e
	 *            MouseEvent
	 */
	void updateMenuItem_mousePressed(MouseEvent e) {
		if (e.getButton() != MouseEvent.BUTTON1)
			return;
		// Forces openModule to finalize and recreate the module from the library chosen for this
		// system instead of just refreshing its slots.
		m_bIsReload = true;
		openModule(null);

	}

	/**
	 * Display the about dialog
	 * 
	 * @param e
	 *            MouseEvent
	 */
	void aboutMenuItem_mousePressed(MouseEvent e) {
		if (e.getButton() != MouseEvent.BUTTON1)
			return;
		// Only the left mouse button opens the About dialog.
		About about = new About(this);
		about.show();
	}

	/**
	 * Refresh the content of the form.
	 */
	public void repaint() 
	{
		// Every repaint empties the details and certificate panes and shows the module info afresh.
		this.RemoveInfoPane();
		if (m_p11module != null) 
		{
			libInfoTable libIT = new libInfoTable(m_p11module.getModuleInfo(),
					rm.getString("field.type"), rm.getString("field.value"));
			this.setInfoPane(libIT);
		}
		this.RemoveDetailsPane();
		this.RemoveCertTreePane();
		// The tree is repainted after the right-hand and certificate panes are cleared, so it
		// redraws against the emptied layout.
		if (m_mainTree != null) 
		{
			m_mainTree.repaint();
		}
		super.repaint();
	}

	/**
	 * Set the up right panel.
	 * 
	 * @param jt
	 *            JTable
	 * @return true
	 */
	public boolean setInfoPane(JTable jt) {
		subScrollPane1.getViewport().removeAll();
		subScrollPane1.getViewport().add(jt);
		return true;
	}

	/**
	 * Remove the up right panel.
	 * 
	 * @return true
	 */
	public boolean RemoveInfoPane() {
		subScrollPane1.getViewport().removeAll();
		subScrollPane1.getViewport().repaint();
		return true;
	}

	/**
	 * Set the down left panel, certificate tree.
	 * 
	 * @param jt
	 *            Component
	 * @return true
	 */
	public boolean setCertTreePane(Component jt) {

		// Showing a certificate tree moves the divider to half the split height so both trees are
		// visible; RemoveCertTreePane sets it back to 1000 to hide the lower pane.
		CertTreeScrollPane.getViewport().removeAll();
		CertTreeScrollPane.getViewport().add(jt);
		CertTreeScrollPane.getViewport().repaint();
		CertTreeScrollPane.setVisible(true);
		this.treeSplitPane
				.setDividerLocation(this.treeSplitPane.getSize().height / 2);
		return true;
	}

	/**
	 * Remove the down left panel, certificate tree
	 * 
	 * @return true
	 */
	public boolean RemoveCertTreePane() 
	{
		CertTreeScrollPane.getViewport().removeAll();
		CertTreeScrollPane.getViewport().repaint();
		this.treeSplitPane.setDividerLocation(1000);
		treeSplitPane.repaint();
		return true;
	}

	/**
	 * Set the down right panel
	 * 
	 * @param jt
	 *            Component
	 * @return true
	 */
	public boolean setDetailsPane(Component jt) {
		subScrollPane2.getViewport().removeAll();
		subScrollPane2.getViewport().add(jt);
		subScrollPane2.getViewport().repaint();
		return true;
	}

	/**
	 * Remove the down right panel.
	 * 
	 * @return true
	 */
	public boolean RemoveDetailsPane() {
		subScrollPane2.getViewport().removeAll();
		subScrollPane2.getViewport().repaint();
		return true;
	}

	/**
	 * Remove the left panel.
	 * 
	 * @return true
	 */
	public boolean RemoveMainPane() {
		SlotTreeScrollPane.getViewport().removeAll();
		SlotTreeScrollPane.getViewport().repaint();
		return true;
	}

}

/**
 * These adapters forward mouse presses on menu items to the frame's handlers; they react on press
 * rather than on action events, and the handlers filter for the left button.
 */
class WatchSAFE_exitMenuItem_mouseAdapter extends java.awt.event.MouseAdapter {
	WatchSAFE adaptee;

	WatchSAFE_exitMenuItem_mouseAdapter(WatchSAFE adaptee) {
		this.adaptee = adaptee;
	}

	public void mousePressed(MouseEvent e) {
		adaptee.exitMenuItem_mousePressed(e);
	}
}

class WatchSAFE_updateMenuItem_mouseAdapter extends java.awt.event.MouseAdapter {
	WatchSAFE adaptee;

	WatchSAFE_updateMenuItem_mouseAdapter(WatchSAFE adaptee) {
		this.adaptee = adaptee;
	}

	public void mousePressed(MouseEvent e) {
		adaptee.updateMenuItem_mousePressed(e);
	}
}

class WatchSAFE_aboutMenuItem_mouseAdapter extends java.awt.event.MouseAdapter {
	WatchSAFE adaptee;

	WatchSAFE_aboutMenuItem_mouseAdapter(WatchSAFE adaptee) {
		this.adaptee = adaptee;
	}

	public void mousePressed(MouseEvent e) {
		adaptee.aboutMenuItem_mousePressed(e);
	}
}
