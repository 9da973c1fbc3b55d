/*
 * Builds a tree node for a PKCS#11 module, with one slotNode child for each slot whose token
 * reports token info. The constructor and UpdateData both read the module's slot list and append a
 * child per usable slot, labelled with the token label. Under a default Chinese locale, that
 * label's ISO-8859-1 bytes are decoded again as GB2312. The children are also copied into sn so
 * that finalize can release them.
 */
package watchdata.watchsafe;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

import watchdata.pkcs.pkcs11.P11Module;
import watchdata.pkcs.pkcs11.P11Slot;
import watchdata.pkcs.pkcs11.P11SlotList;
import watchdata.pkcs.pkcs11.wrapper.Function;

public class slotListNode extends ObjectNode {
	
	/**
	 * Copy of the children taken after building, null when no slot qualified, so finalize has
	 * nothing to walk.
	 */
	protected slotNode[] sn = null;
	protected P11Module m_p11module = null;
	public void UpdateData(P11Module p11module) {
		// The module is compared by reference, so passing the same module object again does
		// nothing.
		if(m_p11module != p11module)//模块变化时更新
		{
			m_p11module = p11module;
			P11SlotList sl = p11module.getSlotList();
			P11Slot[] ps = sl.getSlotArray();
			// A new module brings new slots, so the children are rebuilt whatever the slot count.
			{
				// The existing slot nodes are released before new ones are appended.
				finalize();
				slotNode sn;
				for(int i = 0; i< sl.getSlotCount(); i++)
				{
					  // Slots without a token or token info are skipped, as in the constructor.
					  if(ps[i].getP11Token() == null || ps[i].getP11Token().getTokenInfo() == null)
						  continue;
					  String strname = null;
					  // If the GB2312 decoding throws, the error is printed and the node is
					  // created with a null name.
					  if(Locale.getDefault().getLanguage().compareTo("zh")==0)
					  {
						try {
							strname = new String(Function.CharArrayToString(ps[i].getP11Token().getTokenInfo().label).getBytes("ISO-8859-1"),"gb2312");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					  }
					  else
						  strname = Function.CharArrayToString(ps[i].getP11Token().getTokenInfo().label);
					  sn = new slotNode(ps[i], strname);
                    insert(sn, getChildCount());
				}
				this.sn = getChildCount() == 0 ? null : children.toArray(new slotNode[0]);
			}
		}
	}
	public slotListNode(P11Module p11module) {
		// The node's name comes from the module's manufacturer ID.
		super(Function.CharArrayToString(p11module.getModuleInfo().manufacturerID),ObjectNode.ObjectName.SLOT_LIST);

		P11SlotList sl = p11module.getSlotList();
		P11Slot[] ps = sl.getSlotArray();

		for(int i = 0; i< sl.getSlotCount(); i++)
		{			
			if(ps[i].getP11Token() == null || ps[i].getP11Token().getTokenInfo() == null)
				continue;

			String strname = null;
			if(Locale.getDefault().getLanguage().compareTo("zh") == 0)
			{
				try {
					strname = new String(Function.CharArrayToString(ps[i].getP11Token().getTokenInfo().label).getBytes("ISO-8859-1"),"gb2312");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
			else
					strname = Function.CharArrayToString(ps[i].getP11Token().getTokenInfo().label);
			
            slotNode sn = new slotNode(ps[i], strname);
            insert(sn, getChildCount());
		}
		// Kept for finalize, which releases these nodes.
		this.sn = getChildCount() == 0 ? null : children.toArray(new slotNode[0]);
		// The module is stored last; UpdateData compares against it to skip an unchanged module.
		m_p11module = p11module;
	}
	/**
	 * <p>Title: 获得动态库</p>
	 * <p>Description: </p>
	 * @return 动态库
	 */
	public P11Module getP11Module()
	{
		return m_p11module;
	}
	/**
	 * 释放分配的对象空间
	 */
	@Override
	public void finalize()
	{
		
		// Releases each stored slot node in turn; a null sn, left when no slot qualified, returns
		// at once.
		if (sn != null)
		{
			for (int i=0; i < sn.length; i++)
			{
				sn[i].finalize();				
			}
		}
		else
			return;
	}	
		
}
