/*
 * A modal dialog owned by the main window, centred on it. It shows a bundle text and the logo from
 * the class path.
 */
package watchdata.watchsafe;

import com.watchdata.java.swing.i18n.tool.ResourceManager;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JLabel;

/**
 * The About dialog.
 */
public class About extends JDialog
{
	public About(WatchSAFE frame)
	{
		// The texts are read once here. The class is not a LanguageChangeListener, so later
		// language changes leave them as they are.
		super(frame, ResourceManager.getInstance().getString("menu.about"), true);
		getContentPane().add(new JLabel(ResourceManager.getInstance().getString("msg.about"),
				new ImageIcon(About.class.getResource("/res/logo.jpg")), JLabel.CENTER));
		setSize(420, 120);
		setLocationRelativeTo(frame);
	}
}
