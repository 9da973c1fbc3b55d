package watchdata.pkcs.pkcs11;

import watchdata.pkcs.pkcs11.wrapper.PKCS11;
import watchdata.pkcs.pkcs11.wrapper.PKCS11Exception;

/**
 * A read/write session on a token. The PIN jobs return 0 or the code that the module returned.
 */
public class P11Session
{
	private static final long CKU_SO = 0;
	private static final long CKU_USER = 1;
	private static final long CKS_RO_USER_FUNCTIONS = 1;
	private static final long CKS_RW_USER_FUNCTIONS = 3;
	private static final long CKS_RW_SO_FUNCTIONS = 4;

	private PKCS11 m_p11 = null;
	private long m_hSession = 0;

	P11Session(PKCS11 p11, long hSession)
	{
		m_p11 = p11;
		m_hSession = hSession;
	}

	/**
	 * Who is logged in: 0 the SO, 1 the user, -1 nobody.
	 */
	long whoLogin()
	{
		long state = m_p11.C_GetSessionInfo(m_hSession).state;
		if (state == CKS_RW_SO_FUNCTIONS)
			return 0;
		return state == CKS_RW_USER_FUNCTIONS || state == CKS_RO_USER_FUNCTIONS ? 1 : -1;
	}

	public boolean isSoLogin()
	{
		return whoLogin() == 0;
	}

	/**
	 * Logs the user or the SO in, after ending any login there is.
	 */
	public long login(boolean user, char[] pin)
	{
		try {
			if (whoLogin() != -1)
				logout();
			m_p11.C_Login(m_hSession, user ? CKU_USER : CKU_SO, pin);
			return 0;
		} catch (PKCS11Exception e) {
			return e.getErrorCode();
		}
	}

	public void logout()
	{
		m_p11.C_Logout(m_hSession);
	}

	/**
	 * Changes the PIN of who is logged in, or the user PIN when nobody is.
	 */
	public long setPin(char[] oldPin, char[] newPin)
	{
		try {
			m_p11.C_SetPIN(m_hSession, oldPin, newPin);
			return 0;
		} catch (PKCS11Exception e) {
			return e.getErrorCode();
		}
	}

	/**
	 * Sets a new user PIN, as the SO.
	 */
	public boolean initpin(char[] pin)
	{
		try {
			m_p11.C_InitPIN(m_hSession, pin);
			return true;
		} catch (PKCS11Exception e) {
			return false;
		}
	}
}
