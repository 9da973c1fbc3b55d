package watchdata.pkcs.pkcs11;

import watchdata.pkcs.pkcs11.wrapper.PKCS11;

/**
 * Every slot of a module, with or without a token.
 */
public class P11SlotList
{
	private P11Slot[] m_slots = null;

	public P11SlotList(PKCS11 p11)
	{
		long[] ids = p11.C_GetSlotList(false);
		m_slots = new P11Slot[ids.length];
		for (int i = 0; i < ids.length; i++)
			m_slots[i] = new P11Slot(p11, ids[i]);
	}

	public P11Slot[] getSlotArray()
	{
		return m_slots;
	}

	public int getSlotCount()
	{
		return m_slots.length;
	}
}
