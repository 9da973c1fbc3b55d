package watchdata.pkcs.pkcs11.wrapper;

import com.sun.jna.Structure;
import com.sun.jna.Structure.FieldOrder;

/**
 * CK_VERSION: a version as major and minor number.
 */
@FieldOrder({ "major", "minor" })
public class CK_VERSION extends Structure
{
	public byte major;
	public byte minor;
}
