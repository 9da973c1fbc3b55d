package watchdata.watchsafe;

import com.watchdata.java.swing.i18n.tool.LanguageChangeListener;
import com.watchdata.java.swing.i18n.tool.ResourceManager;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Arrays;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.SwingConstants;

import watchdata.pkcs.pkcs11.P11Session;
import watchdata.pkcs.pkcs11.P11Token;

public class SetPin extends JDialog implements LanguageChangeListener, KeyListener {

    private static final long serialVersionUID = 1L;

    P11Token m_p11token = null;
    boolean m_userType = false;
    private long m_lMaxLen = 32;


    public String getSO() {
        return m_strSO;
    }

    private String m_strSO = null;
    private boolean m_bNoChanged = false;


    String m_title = null;

    JPanel mainpanel = new JPanel();
    JLabel jLabelPinLength = new JLabel(SystemLocale.getDlgPinLength(), SwingConstants.LEFT);
    JLabel jLabelPinRange = new JLabel(SystemLocale.getDlgPinRange(), SwingConstants.LEFT);
    JLabel jLabel1 = new JLabel(SystemLocale.getDlgOldPin(), SwingConstants.LEFT);
    JPasswordField OldPasswordField = new JPasswordField();
    JLabel jLabel2 = new JLabel(SystemLocale.getDlgNewPin(), SwingConstants.LEFT);
    JPasswordField NewPasswordField = new JPasswordField();
    JLabel jLabel3 = new JLabel(SystemLocale.getDlgConfirmPin(), SwingConstants.LEFT);
    JPasswordField rePasswordField = new JPasswordField();
    JButton OKButton = new JButton();
    JButton CancelButton = new JButton();
    private boolean m_bSuccessed = false;

    public boolean Successed() {
        return m_bSuccessed;
    }

    private ResourceManager rm = ResourceManager.getInstance();

    @Override
    public void updateResource() {
        if (!m_userType) {
            StringBuilder rangeTip = new StringBuilder("<html>");
            rangeTip.append(rm.getString("label.puklength")).append(" ");
            rangeTip.append(rm.getString("label.pinrangeso")).append("</html>");
            jLabelPinLength.setText(rangeTip.toString());
            jLabel1.setText(rm.getString("label.oldpuk"));
            jLabel2.setText(rm.getString("label.newpuk"));
            jLabel3.setText(rm.getString("label.confirmsopin"));
        } else {
            StringBuilder rangeTip = new StringBuilder("<html>");
            rangeTip.append(rm.getString("label.pinlength")).append(" ");
            rangeTip.append(rm.getString("label.pinrange")).append("</html>");
            jLabelPinLength.setText(rangeTip.toString());
            jLabel1.setText(rm.getString("label.oldpin"));
            jLabel2.setText(rm.getString("label.newpin"));
            jLabel3.setText(rm.getString("label.confirmusrpin"));
        }

        OKButton.setText(rm.getString("btn.ok"));
        CancelButton.setText(rm.getString("btn.cancel"));
    }

    @Override
    public void keyTyped(KeyEvent eventKey) {
        char ch = eventKey.getKeyChar();
        if (ch == '\n') {
            if (CancelButton.isFocusOwner())
            {
                dispose();
                return;
            }

            OnOK();
            return;
        }
        if (ch == '\u001b') {
            dispose();
            return;
        }
        String strMsg = null;
        String strTitle = null;
        String strCode = null;
        if (!m_userType) {
            strMsg = rm.getString("label.puklength");
            strMsg = strMsg + " ";
            strMsg = strMsg + (rm.getString("label.pinrangeso"));
            strTitle = rm.getString("label.puklength");
            strCode = rm.getString("err.pukcode");
        } else {
            strMsg = rm.getString("label.pinlength");
            strMsg = strMsg + " ";
            strMsg = strMsg + (rm.getString("label.pinrange"));
            strTitle = rm.getString("label.pinlength");
            strCode = rm.getString("err.pincode");
        }

        // Printable punctuation and symbols are not allowed in a PIN
        if ((ch >= 32 && ch <= 47) || (ch >= 58 && ch <= 64) || (ch >= 91 && ch <= 96) || (ch >= 123 && ch <= 126)) {
            if ((OldPasswordField.getPassword().length < m_lMaxLen && OldPasswordField.isFocusOwner()) ||
                    (NewPasswordField.getPassword().length < m_lMaxLen && NewPasswordField.isFocusOwner()) ||
                    (rePasswordField.getPassword().length < m_lMaxLen && rePasswordField.isFocusOwner())) {
                eventKey.setKeyChar('\u000C');

                if (OldPasswordField.isFocusOwner())
                    OldPasswordField.setText(null);
                else if (NewPasswordField.isFocusOwner())
                    NewPasswordField.setText(null);
                else
                    rePasswordField.setText(null);

                JOptionPane.showMessageDialog(this, strCode, rm.getString("title.errmsg"), JOptionPane.ERROR_MESSAGE);
                return;
            }
        }

        if (OldPasswordField.getPassword().length >= m_lMaxLen && OldPasswordField.isFocusOwner()) {
            eventKey.setKeyChar('\u000C');
            OldPasswordField.setText(null);
            OldPasswordField.requestFocus();
            JOptionPane.showMessageDialog(this, strMsg, strTitle, JOptionPane.ERROR_MESSAGE);
        } else if (NewPasswordField.getPassword().length >= m_lMaxLen && NewPasswordField.isFocusOwner()) {
            eventKey.setKeyChar('\u000C');
            NewPasswordField.setText(null);
            NewPasswordField.requestFocus();
            JOptionPane.showMessageDialog(this, strMsg, strTitle, JOptionPane.ERROR_MESSAGE);
        } else if (rePasswordField.getPassword().length >= m_lMaxLen && rePasswordField.isFocusOwner()) {
            eventKey.setKeyChar('\u000C');
            rePasswordField.setText(null);
            rePasswordField.requestFocus();
            JOptionPane.showMessageDialog(this, strMsg, strTitle, JOptionPane.ERROR_MESSAGE);
        }
    }


    @Override
    public void keyPressed(KeyEvent eventKey) {}

    @Override
    public void keyReleased(KeyEvent eventKey) {}


    public interface TITLE {
        String SO = SystemLocale.getDlgSOPin();
        String User = SystemLocale.getDlgUserPin();
        String UNKNOW = "Login";
    }

    public SetPin(Frame frame, String title, boolean modal, P11Token p11token, boolean who) {
        super(frame, title, modal);
        rm.addListener(this);
        try {
            m_userType = who;
            m_p11token = p11token;
            if (p11token.whoLogin() == 0L) {
                m_title = rm.getString("title.setsopin");
                m_lMaxLen = 10;
                m_userType = false;
            } else if (p11token.whoLogin() == 1L) {
                m_title = rm.getString("title.setuserpin");
                m_lMaxLen = 32;
                m_userType = true;
            } else {
                dispose();
                return;
            }
            setTitle(m_title);
            jbInit();
        } catch (Exception e) {
            e.printStackTrace();
        }
        show();


    }

    public SetPin(Frame frame, boolean bNoChanged, P11Token p11token, boolean who) {
        super(frame, null, true);
        m_bNoChanged = bNoChanged;
        rm.addListener(this);
        try {
            m_userType = who;
            m_p11token = p11token;
            if (p11token.whoLogin() == 0L) {
                m_title = rm.getString("title.setsopin");
                m_lMaxLen = 10;
                m_userType = false;
            } else if (p11token.whoLogin() == 1L) {
                m_title = rm.getString("title.setuserpin");
                m_lMaxLen = 32;
                m_userType = true;
            }
            if (m_bNoChanged) {
                m_title = rm.getString("title.setuserpin");
                m_lMaxLen = 32;
                m_userType = true;
            }
            setTitle(m_title);
            jbInit();
        } catch (Exception e) {
            e.printStackTrace();
        }
        show();
    }

    public SetPin(P11Token p11token, boolean who) {
        this(null, null, true, p11token, who);
    }

    @Override
    public void show() {
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension dlgSize = this.getSize();
        if (dlgSize.height > screenSize.height)
            dlgSize.height = screenSize.height;
        if (dlgSize.width > screenSize.width)
            dlgSize.width = screenSize.width;

        this.setLocation((screenSize.width - dlgSize.width) / 2, (screenSize.height - dlgSize.height) / 2);

        super.show();
    }

    private void jbInit() throws Exception {
        this.setResizable(false);
        setIconImage(new ImageIcon(login.class.getResource("/res/logo.jpg")).getImage());
        OldPasswordField.enableInputMethods(true);
        NewPasswordField.enableInputMethods(true);
        rePasswordField.enableInputMethods(true);
        OldPasswordField.setMinimumSize(new Dimension(120, 22));
        NewPasswordField.setPreferredSize(new Dimension(120, 22));
        rePasswordField.setPreferredSize(new Dimension(120, 22));

        OldPasswordField.addKeyListener(this);
        NewPasswordField.addKeyListener(this);
        rePasswordField.addKeyListener(this);

        OKButton.setText(rm.getString("btn.ok"));
        OKButton.addActionListener(new SetPin_OKButton_actionAdapter(this));
        CancelButton.setText(rm.getString("btn.cancel"));
        CancelButton.addActionListener(new SetPin_CancelButton_actionAdapter(this));
        OKButton.addKeyListener(this);
        CancelButton.addKeyListener(this);


        if (!m_userType) {
            StringBuilder rangeTip = new StringBuilder("<html>");
            rangeTip.append(rm.getString("label.puklength")).append(" ");
            rangeTip.append(rm.getString("label.pinrangeso")).append("</html>");
            jLabelPinLength.setText(rangeTip.toString());
            jLabel1.setText(rm.getString("label.oldpuk"));
            jLabel2.setText(rm.getString("label.newpuk"));
            jLabel3.setText(rm.getString("label.confirmsopin"));
        } else {
            StringBuilder rangeTip = new StringBuilder("<html>");
            rangeTip.append(rm.getString("label.pinlength")).append(" ");
            rangeTip.append(rm.getString("label.pinrange")).append("</html>");
            jLabelPinLength.setText(rangeTip.toString());
            jLabel1.setText(rm.getString("label.oldpin"));
            jLabel2.setText(rm.getString("label.newpin"));
            jLabel3.setText(rm.getString("label.confirmusrpin"));
        }


        mainpanel.setLayout(null);

        jLabel1.setBounds(20, 25, 150, 20);
        mainpanel.add(jLabel1);

        int inputX = 170;
        OldPasswordField.setBounds(inputX, 25, 170, 20);
        mainpanel.add(OldPasswordField);

        int labelY = 55;
        jLabel2.setBounds(20, labelY, 150, 20);
        mainpanel.add(jLabel2);

        NewPasswordField.setBounds(inputX, labelY, 170, 20);
        mainpanel.add(NewPasswordField);

        labelY += 20 + 10;
        jLabel3.setBounds(20, labelY, 150, 20);
        mainpanel.add(jLabel3);

        rePasswordField.setBounds(inputX, labelY, 170, 20);
        mainpanel.add(rePasswordField);


        labelY = labelY + 20 + 10;
        int labelLength = 320;
        jLabelPinLength.setBounds(20, labelY, labelLength, (2) * 20);
        jLabelPinLength.setVerticalAlignment(SwingConstants.TOP);
        mainpanel.add(jLabelPinLength);

        int buttonY = labelY + 40 + 20 - 15;
        OKButton.setBounds(20, buttonY, 100, 25);
        mainpanel.add(OKButton);

        int buttonX = inputX + 70;
        CancelButton.setBounds(buttonX, buttonY, 100, 25);
        mainpanel.add(CancelButton);


        this.setSize(380, 230);
        this.getContentPane().add(mainpanel);

    }


    void CancelButton_actionPerformed(ActionEvent e) {
        dispose();
    }


    private void OnOK() {
        char oldpassw[] = null;
        char newpassw[] = null;
        char repassw[] = null;

        long rlv = 7;
        repassw = rePasswordField.getPassword();
        newpassw = NewPasswordField.getPassword();
        oldpassw = OldPasswordField.getPassword();

        P11Session session = m_p11token.getP11Session();

        if (repassw.length < 6 || repassw.length > m_lMaxLen) {
            rePasswordField.setText(null);
            rePasswordField.requestFocus(true);
        }

        if (newpassw.length < 6 || newpassw.length > m_lMaxLen) {
            NewPasswordField.setText(null);
            NewPasswordField.requestFocus(true);
        }

        if (oldpassw.length < 6 || oldpassw.length > m_lMaxLen) {
            OldPasswordField.setText(null);
            OldPasswordField.requestFocus(true);
        }

        StringBuffer msg = new StringBuffer();

        String strTitle = null;
        String strNoEqual = null;
        String strChangeError = null;
        if (!m_userType) {
            msg.append(rm.getString("label.puklength"));
            msg.append(" ");
            msg.append(rm.getString("label.pinrangeso"));
            strTitle = rm.getString("label.puklength");
            strNoEqual = rm.getString("err.puknotequa");
            strChangeError = rm.getString("err.changepuk");
        } else {
            msg.append(rm.getString("label.pinlength"));
            msg.append(" ");
            msg.append(rm.getString("label.pinrange"));
            strTitle = rm.getString("label.pinlength");
            strNoEqual = rm.getString("err.pinnotequa");
            strChangeError = rm.getString("err.changepin");
        }

        if ((repassw.length < 6 || repassw.length > m_lMaxLen) ||
                (newpassw.length < 6 || newpassw.length > m_lMaxLen) ||
                (oldpassw.length < 6 || oldpassw.length > m_lMaxLen)) {
            JOptionPane.showMessageDialog(this, msg.toString(), strTitle, JOptionPane.ERROR_MESSAGE);
            m_bSuccessed = false;
            return;
        }

        if (!Arrays.equals(newpassw, repassw)) {
            JOptionPane.showMessageDialog(this, strNoEqual, m_title, JOptionPane.ERROR_MESSAGE);
            rePasswordField.setText(null);
            NewPasswordField.setText(null);
            NewPasswordField.setFocusable(true);
            NewPasswordField.requestFocus();
            return;
        }

        msg = new StringBuffer();

        rlv = session.setPin(oldpassw, newpassw);

        // The low four bits of a wrong-PIN result carry the remaining retry count
        long mask = 0xFFFFFFF0L;
        long expectedCode = 0x60000000L;

        long maskedResult = mask & rlv;
        if (expectedCode != rlv && rlv != 164L) {
            if (expectedCode == maskedResult) {
                msg.append(strChangeError);
                long tryTimes = rlv & 0xF;

                msg.append(rm.getString("err.retrytimes1"));
                msg.append(tryTimes);
                msg.append(rm.getString("err.retrytimes2"));

                OldPasswordField.setText(null);
                OldPasswordField.setFocusable(true);
                OldPasswordField.requestFocus();
                JOptionPane.showMessageDialog(this, msg.toString(), m_title, JOptionPane.ERROR_MESSAGE);
            } else if (rlv == 48L) {
                msg.append(rm.getString("err.enterconfirebtn"));
                JOptionPane.showMessageDialog(this, msg.toString(), m_title, JOptionPane.INFORMATION_MESSAGE);
            } else if (0 != rlv) {
                msg.append(rm.getString("err.setpin"));
                JOptionPane.showMessageDialog(this, msg.toString(), m_title, JOptionPane.ERROR_MESSAGE);
                m_bSuccessed = false;
                dispose();
            } else {
                String strOK = null;
                if (!m_userType) {
                    strOK = rm.getString("msg.setpuk.ok");
                    m_strSO = new String(NewPasswordField.getPassword());
                } else {
                    strOK = rm.getString("msg.setpin.ok");
                }
                msg.append(strOK);
                JOptionPane.showMessageDialog(this, msg.toString(), m_title, JOptionPane.INFORMATION_MESSAGE);
                m_bSuccessed = true;
                dispose();
            }
        } else {
            if (!m_bNoChanged) {
                OldPasswordField.setText(null);
            }

            msg.append(rm.getString("err.pinlocked"));
            JOptionPane.showMessageDialog(this, msg.toString(), m_title, JOptionPane.ERROR_MESSAGE);

        }

    }


    void OKButton_actionPerformed(ActionEvent e) {
        OnOK();
    }
}

class SetPin_OKButton_actionAdapter implements java.awt.event.ActionListener {
	SetPin adaptee;

	SetPin_OKButton_actionAdapter(SetPin adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e) {
		adaptee.OKButton_actionPerformed(e);
	}
}

class SetPin_CancelButton_actionAdapter implements java.awt.event.ActionListener {
	SetPin adaptee;

	SetPin_CancelButton_actionAdapter(SetPin adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e) {
		adaptee.CancelButton_actionPerformed(e);
	}
}
