/*
 * Shows a modal dialog that reads a user PIN or SO PIN, checks it as it is typed, and logs it in
 * to a PKCS#11 token session. The constructor's type flag picks the labels and field width, and it
 * registers the dialog for language changes so updateResource can relabel it. Login then stores
 * the token, sets the title and maximum length, and shows the dialog. The OK button or Enter runs
 * OnOK, which checks the length, calls P11Session.login and reads the result code. After the
 * dialog closes, callers read IsLogined, GetSession and GetSO.
 */
package watchdata.watchsafe;

import com.watchdata.java.swing.i18n.tool.LanguageChangeListener;
import com.watchdata.java.swing.i18n.tool.ResourceManager;

import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.SwingConstants;

import watchdata.pkcs.pkcs11.P11Session;
import watchdata.pkcs.pkcs11.P11Token;

public class login extends JDialog implements LanguageChangeListener,java.awt.event.KeyListener {
    /**
     * Null until Login stores a token; OnOK dereferences it, so Login must run before OK or Enter
     * is used.
     */
    P11Token m_p11token = null;
    /**
     * True selects the user PIN and false the SO PIN; the constructor sets it for layout and Login
     * sets it again.
     */
    boolean   m_userType = false;
    /**
     * Maximum PIN length shared by keyTyped and OnOK; the default of 32 holds until Login sets 32
     * for a user or 10 for an SO.
     */
    private long m_lMaxLen = 32;
    JPanel panel1 = new JPanel();
    GridLayout gridlayout = new GridLayout(3,2,30,20);
    JPanel jPanel1 = new JPanel();
    JLabel jLabel1 = new JLabel(SystemLocale.getDlgInputPin(),JLabel.LEFT);
    JPasswordField PasswordField = null;
    JButton OKButton = new JButton();
    JButton CancelButton = new JButton();
	JLabel jLabelPinLength = new JLabel(SystemLocale.getDlgPinLength(),JLabel.LEFT);
	JLabel jLabelPinRange=new JLabel(SystemLocale.getDlgPinRange(),JLabel.LEFT);
    JLabel jLabeltab = new JLabel(" ",JLabel.LEFT);
    /**
     * Set true only when OnOK gets a zero result from login; keyTyped reads it so a repeated Enter
     * does not log in again.
     */
    private boolean m_bIsLogined =false;
	/**
	 * Starts true and is cleared only when login returns 0x30, at the point where the dialog is
	 * disposed.
	 */
	private boolean m_bIsPresented = true;
	/**
	 * 口令等待时，判断用户是否操作、
	 */
	public boolean IsPresented() {
	    return m_bIsPresented;
	}
	/**
	 * Holds the entered password as a String, set only after a successful SO login and null
	 * otherwise.
	 */
	private String m_strpwd = null;
	/**
	 * The session that accepted the PIN, set only on a zero login result.
	 */
	private P11Session m_sessionlogined;
	public String GetSO()
	{
	    return m_strpwd;
	}
    public boolean IsLogined() {
        return m_bIsLogined;
    }

    public P11Session GetSession()
    {
        return m_sessionlogined;
    }
	private ResourceManager rm = ResourceManager.getInstance();

  @Override
  public void keyTyped(KeyEvent arg0) {
	// Enter on the Cancel button closes the dialog. Elsewhere Enter submits, unless a login has
	// already succeeded, so a repeated Enter does not log in twice. Escape closes it.
	char ch=arg0.getKeyChar();
			if(ch == '\n')
			{
				if (CancelButton.isFocusOwner())
					{
						this.dispose();
						return;
					}
				if (!m_bIsLogined)
				   OnOK();
			return;
			}else if(ch == KeyEvent.VK_ESCAPE)
			{
				this.dispose();
			return;
			}

		String strCode=null;
		// False picks the "err.pukcode" message for the SO case, and true picks "err.pincode" for
		// the user case.
		if (!m_userType)
		{
			strCode = rm.getString("err.pukcode");
		}
		else
		{
			strCode = rm.getString("err.pincode");
		}
		String strpwd = String.valueOf(PasswordField.getPassword());
// These ranges cover the space and every ASCII punctuation or symbol character, so only digits,
// letters and characters above 0x7e get past this check.
if  ((ch>=0x20&&ch<=0x2f)||(ch>=0x3a&&ch<=0x40)||(ch>=0x5b&&ch<=0x60)||(ch>=0x7b&&ch<=0x7e))
    {
     // The warning appears only while the field has focus and is not yet full; a full field falls
     // through to the length check below.
     if (strpwd.length() < m_lMaxLen && PasswordField.isFocusOwner())
      {
    	// Key listeners run before the field's own key handling, so replacing the character with a
    	// control character stops the rejected one from being inserted.
    	arg0.setKeyChar((char)12);

		JOptionPane.showMessageDialog(this,strCode,rm.getString("title.errmsg"),JOptionPane.ERROR_MESSAGE);
		PasswordField.setText(null);
      return;
      }
    }

	// The field text is read before the new character lands, so with the SO limit of 10 and 10
	// characters already typed, the 11th key clears the field and shows the length message.
	if (strpwd.length() >= m_lMaxLen && PasswordField.isFocusOwner())
	{
	   arg0.setKeyChar((char)12);
		PasswordField.setText(null);
		PasswordField.requestFocus();
		if(!m_userType)
		{
			JOptionPane.showMessageDialog(this, rm.getString("label.puklength") +" " +rm.getString("label.pinrangeso"),rm.getString("label.puklength"),JOptionPane.ERROR_MESSAGE);
		}
		else
		{
		    	JOptionPane.showMessageDialog(this,  rm.getString("label.pinlength")+ " " + rm.getString("label.pinrange"),rm.getString("label.pinlength"),JOptionPane.ERROR_MESSAGE);
		}
		return;
	}
 }

@Override
public void keyPressed(KeyEvent arg0) {
  }

@Override
public void keyReleased(KeyEvent arg0) {
   }

   /**
    * These constants are set once, from SystemLocale, when the interface is first used, so later
    * language changes do not reach them.
    */
   public interface TITLE//该接口提供登录标题名
   {
		String SO = SystemLocale.getMenuSOLogin();	//System Operator=>SO
		String User=SystemLocale.getMenuUserLogin();
		String UNKNOW = "Login";
   }

@Override
public void updateResource() {
		// Called through the language listener; it reapplies each visible text from the resource
		// manager, choosing the length label by m_userType as jbInit does.
		jLabel1.setText(rm.getString("label.inputpin"));

		if(!m_userType)
		{
		jLabelPinLength.setText("<html>"+rm.getString("label.puklength")+" " +rm.getString("label.pinrangeso")+"</html>");
		}
		else
		{
		jLabelPinLength.setText("<html>"+rm.getString("label.pinlength")+" " +rm.getString("label.pinrange")+"</html>");
		}
		OKButton.setText(rm.getString("btn.ok"));
		CancelButton.setText(rm.getString("btn.cancel"));
}

   //构造函数
  public login(JFrame frame, String title, boolean modal, boolean who) {
    super(frame, title, modal);
// The dialog registers as a listener before jbInit, so a language change after construction
// relabels the components.
rm.addListener(this);
      try {
		// m_userType must be set before jbInit, because jbInit chooses the length label and field
		// width from it.
		m_userType = who;
          setSize(440,160);
          jbInit();
      }
      catch(Exception ex) {
          ex.printStackTrace();
      }
  }

public login(String title, boolean who) {
      this(null, title, true, who);
  }

/**
 * <p>Description:界面设置 </p>
 * @throws Exception
 */
private void jbInit() throws Exception {
 this.setResizable(false);	
Image img=new ImageIcon(login.class.getResource("/res/logo.jpg")).getImage();
    this.setIconImage(img);
	jLabel1.setText(rm.getString("label.inputpin"));

	// False gives the SO length label and an 8-column field, and true gives the user label and a
	// 13-column field.
	if(!m_userType){
		jLabelPinLength.setText("<html>"+rm.getString("label.puklength")+" " +rm.getString("label.pinrangeso")+"</html>");
      	PasswordField = new JPasswordField(8);
	}
	else{
      	PasswordField = new JPasswordField(13);
		jLabelPinLength.setText("<html>"+rm.getString("label.pinlength")+" " +rm.getString("label.pinrange")+"</html>");
	}

        PasswordField.enableInputMethods(true);

    PasswordField.setMinimumSize(new Dimension(100, 22));
    PasswordField.setPreferredSize(new Dimension(100, 22));
	// The field and both buttons share this key listener, so Enter and Escape work whichever of
	// them has focus.
	PasswordField.addKeyListener(this);
	OKButton.setText(rm.getString("btn.ok"));
	OKButton.addActionListener(new login_OKButton_actionAdapter(this));
	OKButton.addKeyListener(this);
	CancelButton.addKeyListener(this);
	CancelButton.setText(rm.getString("btn.cancel"));
	CancelButton.addActionListener(new login_CancelButton_actionAdapter(this));

	JPanel panelLayout = new JPanel();
	// With a null layout, every component is placed by setBounds inside the 440x160 dialog that
	// the constructor set.
	panelLayout.setLayout(null);

	jLabel1.setBounds(20,25,180,20);
	panelLayout.add(jLabel1);

	int fieldX = 200;
	PasswordField.setBounds(fieldX,25,210,20);
	panelLayout.add(PasswordField);

	int labelLength = 450;
	jLabelPinLength.setBounds(20, 55,labelLength, 40);
	jLabelPinLength.setVerticalAlignment(SwingConstants.TOP);
	panelLayout.add(jLabelPinLength);

	OKButton.setBounds(20,95,100,25);
	panelLayout.add(OKButton);
	// The Cancel button starts at 310 and is 100 wide, so it ends at 410, the same right edge as
	// the password field (200 + 210).
	int buttonX = fieldX+110;
	CancelButton.setBounds(buttonX,95,100,25);
	panelLayout.add(CancelButton);

	getContentPane().add(panelLayout);
}
 private void clean()
  {
    PasswordField.setText(null);
  }
  public boolean Login(P11Token  p11token,boolean userType) {
	  //居中显示
		 Dimension screenSize=Toolkit.getDefaultToolkit().getScreenSize();
		 Dimension frameSize=getSize();
		 // Each dimension is clamped to the screen before centring, so a dialog larger than the
		 // screen is placed at 0 rather than at a negative offset.
		 if(frameSize.height>screenSize.height)
			 frameSize.height=screenSize.height;
		 if(frameSize.width>screenSize.width)
			 frameSize.width=screenSize.width;
		 setLocation((screenSize.width-frameSize.width)/2, (screenSize.height-frameSize.height)/2 );
     m_p11token = p11token;
     m_userType = userType;
    // The user limit is 32 characters and the SO limit 10; the SO branch also switches the prompt
    // to the "label.inputsopin" text.
    if ( m_userType)
    {
        this.setTitle(rm.getString("title.loginusr"));
        m_lMaxLen = 32;
    }
    else if (m_userType == false)
    {
    	jLabel1.setText(rm.getString("label.inputsopin"));
        this.setTitle(rm.getString("title.loginso"));
        m_lMaxLen = 10;
    }
    // For a modal dialog, show blocks until it is disposed; the method returns true either way, so
    // the outcome must be read from IsLogined.
    this.show();
    return true;
  }
  /*
	  * 显示界面
	  */
	  @Override
	  public void show(){
	 		 //居中显示
	 		 Dimension screenSize=Toolkit.getDefaultToolkit().getScreenSize();
	 		 Dimension frameSize=getSize();
	 		 if(frameSize.height>screenSize.height)
	 			 frameSize.height=screenSize.height;
	 		 if(frameSize.width>screenSize.width)
	 			 frameSize.width=screenSize.width;
	 		 setLocation((screenSize.width-frameSize.width)/2, (screenSize.height-frameSize.height)/2 );
			super.show();
	  }
  void CancelButton_actionPerformed(ActionEvent e) {
	this.dispose();
    }

  private void  OnOK()
  {
    char[] passw = null;
    StringBuffer msg = new StringBuffer();
    String strTitle = null;
    long rv = 0x00000007;
    passw = PasswordField.getPassword();
    // Accepted lengths run from 6 to m_lMaxLen inclusive: with the SO limit, 5 characters are
    // rejected and 10 are accepted.
    if ((passw.length >= 6) && (passw.length <= m_lMaxLen))
    {
    	String strError = null;
    	String strOK = null;
    	if(m_userType)
    	{
    		strTitle = rm.getString("title.loginusr");
    		strOK = rm.getString("msg.usrlogin.ok");
    		strError = rm.getString("err.loginusr");

    	}
    	else if(m_userType == false)
    	{
    		strOK = rm.getString("msg.sologin.ok");
    		strError = rm.getString("err.loginso");
    		strTitle = rm.getString("title.loginso");
    	}
    	else
    	{
    		strError = rm.getString("err.login");
    		strOK = rm.getString("msg.login.ok");
    		strTitle = rm.getString("title.login");
    	}

	  	// When the token reports an SO login, its session is logged out first, and that same
	  	// session is then used for the new login.
	  	if (m_p11token.isSoLogin())
	        m_p11token.getP11Session().logout();
	 P11Session session = m_p11token.getP11Session();
    // The login call receives the user-type flag and the raw characters; its return code chooses
    // among the branches below.
    rv = session.login(m_userType, passw);
    long mask = 0xFFFFFFF0L;
    long expectedCode = 0x60000000L;
    // Retry codes carry 0x60000000 above the low four bits, and the 0xFFFFFFF0 mask isolates that
    // part. For example, 0x60000003 gives maskedResult == 0x60000000 and a retry count of 3.
    long maskedResult = mask & rv;
        	   // A result that equals 0x60000000 exactly, or equals 0xa4, shows the locked message
        	   // and clears the field, but the dialog stays open.
        	   if ((rv == expectedCode) || rv == 0xa4) {
        	       msg.append(rm.getString("err.pinlocked"));

        	       JOptionPane.showMessageDialog(this,msg.toString(),strTitle,JOptionPane.ERROR_MESSAGE);
        	       PasswordField.setText(null);
        	   } else if (maskedResult == expectedCode) {//先匹配高16进制固定位，如果匹配则表示要提示用户重试次数
        	       msg.append(strError);
        	       long tryTimes = (rv & 0xF);
        	       msg.append(rm.getString("err.retrytimes1"));
        	       msg.append(tryTimes);
        	       msg.append(rm.getString("err.retrytimes2"));
                    JOptionPane.showMessageDialog(this,msg.toString(),strTitle,JOptionPane.ERROR_MESSAGE);
        	        PasswordField.setText(null);
        	   } else {
        	       // A result of 0x30 shows the error, closes the dialog and clears the presented
        	       // flag, which IsPresented then reports.
        	       if (rv == 0x30) {
        	       JOptionPane.showMessageDialog(this,strError,strTitle,JOptionPane.ERROR_MESSAGE);
        	             this.dispose();
                       m_bIsPresented = false;
                       m_bIsLogined =false;
        	        } else if (rv != 0) {
        	             JOptionPane.showMessageDialog(this,strError,strTitle,JOptionPane.ERROR_MESSAGE);
        	             PasswordField.setText(null);
        	        } else {
        	        	// On a zero result the session is kept, the SO password is kept as a
        	        	// String, and the dialog closes after the success message.
        	        	if(!m_userType)
        	        		m_strpwd = new String(passw);
        	            m_sessionlogined = session;
        	            m_bIsLogined =true;
                       msg.append(strOK);
        	             JOptionPane.showMessageDialog(this,msg.toString(),strTitle,JOptionPane.INFORMATION_MESSAGE);
        	             this.dispose();
        	        }
    }
    	}
      else
      {
      // A length outside the accepted range gets the length and range texts for the current PIN
      // type and clears the field.
      if(!m_userType){
    	  msg.append( rm.getString("label.puklength") +" " +rm.getString("label.pinrangeso"));
    	  strTitle = rm.getString("label.puklength");
      }
      else{

            msg.append(rm.getString("label.pinlength")  +  " " +   rm.getString("label.pinrange" ));
            strTitle = rm.getString("label.pinlength");
      }
      JOptionPane.showMessageDialog(this,msg.toString(),strTitle,JOptionPane.ERROR_MESSAGE);
      PasswordField.setText(null);
    }

 }

  void OKButton_actionPerformed(ActionEvent e) {
	  OnOK();
  }
}

/**
 * Forwards the OK button's action to the dialog's package-private handler, which runs OnOK.
 */
class login_OKButton_actionAdapter implements java.awt.event.ActionListener {
	login adaptee;

	login_OKButton_actionAdapter(login adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e) {
		adaptee.OKButton_actionPerformed(e);
	}
}

/**
 * Forwards the Cancel button's action to the dialog's handler, which disposes it.
 */
class login_CancelButton_actionAdapter implements java.awt.event.ActionListener {
	login adaptee;

	login_CancelButton_actionAdapter(login adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e) {
		adaptee.CancelButton_actionPerformed(e);
	}
}
