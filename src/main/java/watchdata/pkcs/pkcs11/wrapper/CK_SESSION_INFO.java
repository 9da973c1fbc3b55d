package watchdata.pkcs.pkcs11.wrapper;

import com.sun.jna.Structure;
import com.sun.jna.Structure.FieldOrder;

/**
 * CK_SESSION_INFO: the slot, state and flags of a session.
 */
@FieldOrder({ "slotID", "state", "flags", "ulDeviceError" })
public class CK_SESSION_INFO extends Structure
{
	public long slotID;
	public long state;
	public long flags;
	public long ulDeviceError;
}
