package watchdata.watchsafe;

import watchdata.pkcs.pkcs11.P11Slot;

/**
 * A slot that holds a token, shown by the token's label.
 */
public class slotNode extends ObjectNode
{
	final P11Slot m_p11slot;

	public slotNode(P11Slot p11slot, String name)
	{
		super(name, ObjectNode.ObjectName.SLOT);
		m_p11slot = p11slot;
	}
}
