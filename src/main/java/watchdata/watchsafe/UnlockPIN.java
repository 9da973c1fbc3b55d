/*
 * Modal dialog that asks for a new user PIN twice and, once both entries agree, sets it on a token
 * through the session's initpin call. A caller passes the token to unlockpin, which stores it and
 * shows the dialog; when the dialog is modal, the call returns only after the dialog closes,
 * reporting the m_bSuccessed flag that OnOK sets. Keystrokes from both password fields and both
 * buttons all go to keyTyped, which maps Enter and Escape to OK or close and screens characters
 * and lengths as they are typed. Labels are refilled from the shared ResourceManager whenever the
 * language changes.
 */
package watchdata.watchsafe;

import com.watchdata.java.swing.i18n.tool.LanguageChangeListener;
import com.watchdata.java.swing.i18n.tool.ResourceManager;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.SwingConstants;

import watchdata.pkcs.pkcs11.P11Session;
import watchdata.pkcs.pkcs11.P11Token;

/**
 * <p>
 * Unlock PIN
 * </p>
 * 
 * <p>
 * Input: PIN
 * </p>
 * 
 * <p>
 * Output: PIN unlocked
 * </p>
 */
public class UnlockPIN extends JDialog implements LanguageChangeListener,
		KeyListener {
	/**
	 * Title
	 */
	String m_title = null;
	/**
	 * P11Token
	 */
	P11Token m_p11token = null;
	/**
	 * UnlockPIN
	 */
	JPanel mainpanel = new JPanel();
	/**
	 * The grid layout is set on mainpanel, but the visible controls are placed with absolute
	 * bounds on a separate contentPanel in jbInit.
	 */
	GridLayout gridlayout = new GridLayout(4, 2, 30, 20);
	
	/**
	 * These labels start with SystemLocale text; jbInit and updateResource then replace the PIN
	 * labels with ResourceManager strings.
	 */
	JLabel jLabel2 = new JLabel(SystemLocale.getDlgUserNewPin(),SwingConstants.LEFT);
	JPasswordField NewPassword = new JPasswordField();
	JLabel jLabel3 = new JLabel(SystemLocale.getDlgUserConfirmPin(),SwingConstants.LEFT);
	JPasswordField rePassword = new JPasswordField();
	JLabel jLabelPinRange = new JLabel(SystemLocale.getDlgPinRange(), SwingConstants.LEFT);
	JLabel jLabelPinLength = new JLabel(SystemLocale.getDlgPinLength(), SwingConstants.LEFT);
	JButton OKButton = new JButton();
	JButton CancelButton = new JButton();

	private ResourceManager rm = ResourceManager.getInstance();
	/**
	 * Set only when initpin succeeds in OnOK; unlockpin returns it after the dialog has been
	 * shown.
	 */
	private boolean m_bSuccessed = false;

	/**
	 * Update language info.
	 */
	public void updateResource() {
		jLabel2.setText(rm.getString("label.newpin"));
		jLabel3.setText(rm.getString("label.confirmusrpin"));
		// The length hint is wrapped in html so the fixed 320-pixel label wraps the combined
		// length and range text onto further lines.
		jLabelPinLength
				.setText(new StringBuilder().append("<html>").append(
						rm.getString("label.pinlength")).append(" ").append(
						rm.getString("label.pinrange")).append("</html>")
						.toString());
		OKButton.setText(rm.getString("btn.ok"));
		CancelButton.setText(rm.getString("btn.cancel"));
		m_title = rm.getString("title.unlock");
		this.setTitle(rm.getString("title.unlock"));
	}

	/**
	 * Enter closes the dialog when Cancel has focus and otherwise runs OnOK, so Enter in either
	 * password field or on OK submits; Escape closes with no change to the token.
	 */
	public void keyTyped(KeyEvent arg0) {
		char ch;
		ch = arg0.getKeyChar();
		if (ch == '\n') {
			if (CancelButton.isFocusOwner() == true) {
				this.dispose();
			} else {
				OnOK();
			}
			return;
		}
		if (ch == KeyEvent.VK_ESCAPE) {
			this.dispose();
			return;
		}
		// These four ranges cover the printable ASCII characters that are neither digits nor
		// letters. Example: '#' lies in ' '..'/', while '5' and 'a' lie in none of them.
		if (((ch >= ' ') && (ch <= '/')) || ((ch >= ':') && (ch <= '@'))
				|| ((ch >= '[') && (ch <= '`')) || ((ch >= '{') && (ch <= '~'))) 
			{
			// The check applies only while the focused field holds fewer than 13 characters; the
			// typed character is then replaced, an error is shown and the focused field is
			// emptied.
			if ((NewPassword.getPassword().length < 13 && NewPassword.isFocusOwner()) 
					|| (rePassword.getPassword().length < 13 && rePassword.isFocusOwner()))
			{
				arg0.setKeyChar((char)12);
				JOptionPane
				.showMessageDialog(this, rm.getString("err.pincode"),
						rm.getString("title.errmsg"),
						JOptionPane.ERROR_MESSAGE);
				if (NewPassword.isFocusOwner()) 
				{
					NewPassword.setText(null);
				}
				else
				{
					rePassword.setText(null);
				}
			return;
			}
		}
		// Once the focused field already holds 32 characters, a further keystroke replaces the
		// typed character, clears that field and shows the length rule; 32 is also the upper bound
		// OnOK enforces.
		if (NewPassword.getPassword().length >= 32 && NewPassword.isFocusOwner()) {
			arg0.setKeyChar((char) 12);
			NewPassword.setText(null);
			NewPassword.requestFocus();
			JOptionPane.showMessageDialog(this, rm.getString("label.pinlength")+" "
					+rm.getString("label.pinrange"), rm.getString("label.pinlength"), JOptionPane.ERROR_MESSAGE);
		} else if (rePassword.getPassword().length >= 32 && rePassword.isFocusOwner()) {
			arg0.setKeyChar((char) 12);
			rePassword.setText(null);
			rePassword.requestFocus();
			JOptionPane.showMessageDialog(this, rm.getString("label.pinlength") + " "
					+ rm.getString("label.pinrange"), rm.getString("label.pinlength"),
					JOptionPane.ERROR_MESSAGE);
		}
	}

	public void keyPressed(KeyEvent arg0) {
		;
	}

	public void keyReleased(KeyEvent arg0) {
		;
	}

	/**
	 * Registers as a language listener before building the UI so later language switches relabel
	 * the dialog; an exception from jbInit is printed and the dialog is still constructed.
	 */
	public UnlockPIN(Frame frame, String title, boolean modal) {
		super(frame, title, modal);
		rm.addListener(this);
		m_title = rm.getString("title.unlock");
		setTitle(m_title);
		try {
			jbInit();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public UnlockPIN() {
		this(null, null, true);
	}

	/**
	 * Controls are placed by absolute coordinates. Example: rows at y 25 and 55, the hint at y 80
	 * with height 40, then the buttons at 80+40+10 = 130; Cancel sits at x 130+120-50 = 200.
	 */
	private void jbInit() throws Exception {
		setResizable(false);
		mainpanel.setLayout(gridlayout);
		gridlayout.setHgap(5);
		this.CancelButton
				.addActionListener(new UnlockPIN_CancelButton_actionAdapter(
						this));
		OKButton.addActionListener(new UnlockPIN_OKButton_actionAdapter(this));
		getContentPane().add(mainpanel);
		NewPassword.enableInputMethods(true);
		rePassword.enableInputMethods(true);
		NewPassword.setMinimumSize(new Dimension(120, 22));
		NewPassword.setPreferredSize(new Dimension(120, 22));
		rePassword.setMinimumSize(new Dimension(120, 22));
		rePassword.setPreferredSize(new Dimension(120, 22));
		this.NewPassword.addKeyListener(this);
		this.rePassword.addKeyListener(this);
		jLabel2.setText(rm.getString("label.newpin"));
		jLabel3.setText(rm.getString("label.confirmusrpin"));
		jLabelPinLength
				.setText(new StringBuilder().append("<html>").append(
						rm.getString("label.pinlength")).append(" ").append(
						rm.getString("label.pinrange")).append("</html>")
						.toString());
		OKButton.setText(rm.getString("btn.ok"));
		CancelButton.setText(rm.getString("btn.cancel"));
		OKButton.addKeyListener(this);
		CancelButton.addKeyListener(this);
		
		JPanel contentPanel = new JPanel();
		contentPanel.setLayout(null);
		jLabel2.setBounds(20, 25, 100, 20);
		contentPanel.add(jLabel2);
		NewPassword.setBounds(130, 25, 170, 20);
		contentPanel.add(NewPassword);
		
		setSize(350, 200);
		
		int y = 55;
		jLabel3.setBounds(20, y, 100, 20);
		contentPanel.add(jLabel3);
		int x = 130;
		rePassword.setBounds(x, y, 170, 20);
		contentPanel.add(rePassword);
		
		y = y+25;
		
		int width = 320;
		jLabelPinLength.setBounds(20, y, width, 40);
		jLabelPinLength.setVerticalAlignment(JLabel.TOP);
		
		contentPanel.add(jLabelPinLength);
		y = y+40+10;
		OKButton.setBounds(20, y, 100, 25);
		contentPanel.add(OKButton);
		
		x = 130;
		x = x+120-50;
		CancelButton.setBounds(x, y, 100, 25);
		contentPanel.add(CancelButton);
		
		getContentPane().add(contentPanel);
		
		// Goes through the overridden repaint, which empties both fields and asks focus for the
		// new-PIN field.
		this.repaint();
	}

	/**
	 * Refresh the panel.
	 */
	public void repaint() {
		// This override empties both password fields every time the dialog is repainted, which is
		// how OnOK makes the user retype both after a mismatch.
		NewPassword.setText("");
		rePassword.setText("");
		NewPassword.requestFocus();
		super.repaint();
	}

	/**
	 * Unlock the PIN
	 * 
	 * @param p11token
	 *            P11Token
	 * @return true/false
	 */
	public boolean unlockpin(P11Token p11token) {
		// m_p11token must be set before show, because OnOK reads it. Returns whether the user PIN
		// was set.
		P11Session session = p11token.getP11Session();
		session.isSoLogin();
		m_p11token = p11token;
		// With a modal dialog, show blocks until OnOK or Cancel disposes it, so m_bSuccessed is
		// settled by the time it is returned.
		this.show();
		return m_bSuccessed;

	}

	/**
	 * Centres the dialog on screen, first clamping its size to the screen so the offsets cannot go
	 * negative. Example: a 350x200 dialog on a 1920x1080 screen goes to (785, 440).
	 */
	public void show() {
		Dimension dlgSize;
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		dlgSize = getSize();
		if (dlgSize.height > screenSize.height)
			dlgSize.height = screenSize.height;
		if (dlgSize.width > screenSize.width)
			dlgSize.width = screenSize.width;
		setLocation((screenSize.width - dlgSize.width) / 2,
				(screenSize.height - dlgSize.height) / 2);
		super.show();
	}

	void CancelButton_actionPerformed(ActionEvent e) {
		dispose();
	}

	/**
	 * Reset the user PIN.
	 */
	private void OnOK() {
		char userPin[] = this.NewPassword.getPassword();
		char rePin[] = this.rePassword.getPassword();
		boolean bOK=false;
		// Both entries must be 6 to 32 characters. A bad new PIN clears both fields, a bad
		// confirmation clears only that field, and either case shows the length message and
		// returns without touching the token.
		if ((userPin.length < 6) || (userPin.length > 32)) 
		{
			this.NewPassword.setText(null);
			this.rePassword.setText(null);
			this.NewPassword.requestFocus();
		}
		else if ((rePin.length < 6) || (rePin.length > 32))
		{
			this.rePassword.setText(null);
			this.rePassword.requestFocus();
		}
		else
		{
			bOK = true;
		}
		if (!bOK)
		{
			JOptionPane.showMessageDialog(this, rm.getString("label.pinlength") + " "
					+ rm.getString("label.pinrange"), rm.getString("label.pinlength"),
					JOptionPane.ERROR_MESSAGE);
			return;
		}

		// Arrays.equals compares the char arrays element by element; on a mismatch the error is
		// shown and repaint empties both fields.
		if (!(Arrays.equals(userPin, rePin))) 
		{
			String msg;
			msg = rm.getString("err.pinnotequa");
			JOptionPane.showMessageDialog(this, msg, m_title,
					JOptionPane.ERROR_MESSAGE);
			repaint();
			return;
		}
		{
			String msg;
			P11Session session = m_p11token.getP11Session();
			// Only a true result from initpin sets m_bSuccessed. The dialog is disposed after
			// either outcome, so a failed attempt also closes it.
			if (session.initpin(userPin) == false) {
				msg = rm.getString("err.unlockpin");
				JOptionPane.showMessageDialog(this, msg, m_title,
						JOptionPane.ERROR_MESSAGE);
			} else {
				msg = rm.getString("msg.unlock.ok");
				m_bSuccessed = true;
				JOptionPane.showMessageDialog(this, msg, m_title,
						JOptionPane.INFORMATION_MESSAGE);
			}
		}

		dispose();
	}

	void OKButton_actionPerformed(ActionEvent e) {
		OnOK();
	}
}

/**
 * Forwards the OK button's action events to the dialog's OK handler.
 */
class UnlockPIN_OKButton_actionAdapter implements java.awt.event.ActionListener {
	UnlockPIN adaptee;

	UnlockPIN_OKButton_actionAdapter(UnlockPIN adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e) {
		adaptee.OKButton_actionPerformed(e);
	}
}

/**
 * Forwards the Cancel button's action events to the dialog's Cancel handler, which disposes it.
 */
class UnlockPIN_CancelButton_actionAdapter implements java.awt.event.ActionListener {
	UnlockPIN adaptee;

	UnlockPIN_CancelButton_actionAdapter(UnlockPIN adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e) {
		adaptee.CancelButton_actionPerformed(e);
	}
}
