package watchdata.pkcs.pkcs11;

import watchdata.pkcs.pkcs11.wrapper.PKCS11;

/**
 * A slot, that is a reader, of a module.
 */
public class P11Slot
{
	private P11Token m_token = null;

	public P11Slot(PKCS11 p11, long slotID)
	{
		m_token = new P11Token(p11, slotID);
	}

	public boolean isPresent()
	{
		return getP11Token() != null;
	}

	/**
	 * The token in the slot, or null when there is none.
	 */
	public P11Token getP11Token()
	{
		return m_token.getTokenInfo() == null ? null : m_token;
	}
}
