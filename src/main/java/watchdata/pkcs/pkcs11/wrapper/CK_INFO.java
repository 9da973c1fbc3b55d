package watchdata.pkcs.pkcs11.wrapper;

import com.sun.jna.Structure;
import com.sun.jna.Structure.FieldOrder;

/**
 * CK_INFO: the information of a Cryptoki module. The texts are blank-padded, not terminated.
 */
@FieldOrder({ "cryptokiVersion", "manufacturerID", "flags", "libraryDescription", "libraryVersion" })
public class CK_INFO extends Structure
{
	public CK_VERSION cryptokiVersion;
	public byte[] manufacturerID = new byte[32];
	public long flags;
	public byte[] libraryDescription = new byte[32];
	public CK_VERSION libraryVersion;
}
