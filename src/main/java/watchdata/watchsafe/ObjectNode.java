package watchdata.watchsafe;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * A node of the slot tree, shown by its name.
 */
public class ObjectNode extends DefaultMutableTreeNode
{
	public enum ObjectName { SLOT_LIST, SLOT }

	final ObjectName m_type;

	public ObjectNode(String name, ObjectName type)
	{
		super(name);
		m_type = type;
	}

	/**
	 * Releases the node: takes it out of the tree.
	 */
	public void finalize()
	{
		removeFromParent();
	}
}
