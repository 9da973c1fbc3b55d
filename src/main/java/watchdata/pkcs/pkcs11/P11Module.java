package watchdata.pkcs.pkcs11;

import watchdata.pkcs.pkcs11.wrapper.CK_INFO;
import watchdata.pkcs.pkcs11.wrapper.PKCS11;

/**
 * A Cryptoki module: its library, loaded and initialized, and its slots.
 */
public class P11Module
{
	private PKCS11 m_p11 = null;
	private P11SlotList m_slotList = null;

	public P11Module(String path)
	{
		m_p11 = new PKCS11(path);
		m_p11.C_Initialize(null);
		updateslots();
	}

	public PKCS11 getP11Instance()
	{
		return m_p11;
	}

	public CK_INFO getModuleInfo()
	{
		return m_p11.C_GetInfo();
	}

	public P11SlotList getSlotList()
	{
		return m_slotList;
	}

	/**
	 * Reads the slots again.
	 */
	public void updateslots()
	{
		m_slotList = new P11SlotList(m_p11);
	}
}
