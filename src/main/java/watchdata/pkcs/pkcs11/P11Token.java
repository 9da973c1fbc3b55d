package watchdata.pkcs.pkcs11;

import watchdata.pkcs.pkcs11.wrapper.CK_TOKEN_INFO;
import watchdata.pkcs.pkcs11.wrapper.PKCS11;
import watchdata.pkcs.pkcs11.wrapper.PKCS11Exception;

/**
 * The token in a slot, and the one session the program holds on it.
 */
public class P11Token
{
	private static final long CKF_RW_SESSION = 2;
	private static final long CKF_SERIAL_SESSION = 4;

	private PKCS11 m_p11 = null;
	private long m_lSlotID = 0;
	private P11Session m_session = null;

	P11Token(PKCS11 p11, long slotID)
	{
		m_p11 = p11;
		m_lSlotID = slotID;
	}

	/**
	 * The token information as the token gives it now, or null when there is no token.
	 */
	public CK_TOKEN_INFO getTokenInfo()
	{
		try {
			return m_p11.C_GetTokenInfo(m_lSlotID);
		} catch (PKCS11Exception e) {
			return null;
		}
	}

	public P11Session getP11Session()
	{
		if (m_session == null)
			m_session = new P11Session(m_p11,
					m_p11.C_OpenSession(m_lSlotID, CKF_SERIAL_SESSION | CKF_RW_SESSION, null, null));
		return m_session;
	}

	/**
	 * Who is logged in: 0 the SO, 1 the user, -1 nobody.
	 */
	public long whoLogin()
	{
		return getP11Session().whoLogin();
	}

	public boolean isSoLogin()
	{
		return getP11Session().isSoLogin();
	}
}
