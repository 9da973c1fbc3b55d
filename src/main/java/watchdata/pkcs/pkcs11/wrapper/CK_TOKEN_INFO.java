/*
 * Maps the Cryptoki CK_TOKEN_INFO structure for JNA; C_GetTokenInfo fills one, and
 * P11Token.getTokenInfo hands it to callers. The names in @FieldOrder must match the fields below
 * and follow the C layout.
 */
package watchdata.pkcs.pkcs11.wrapper;

import com.sun.jna.Structure;
import com.sun.jna.Structure.FieldOrder;

/**
 * CK_TOKEN_INFO: the information of a token. The texts are blank-padded, not terminated.
 */
@FieldOrder({ "label", "manufacturerID", "model", "serialNumber", "flags", "ulMaxSessionCount",
		"ulSessionCount", "ulMaxRwSessionCount", "ulRwSessionCount", "ulMaxPinLen", "ulMinPinLen",
		"ulTotalPublicMemory", "ulFreePublicMemory", "ulTotalPrivateMemory", "ulFreePrivateMemory",
		"hardwareVersion", "firmwareVersion", "utcTime" })
public class CK_TOKEN_INFO extends Structure
{
	// The array lengths fix the struct's size and the offsets of every later field, so changing
	// one would shift all fields after it.
	public byte[] label = new byte[32];
	public byte[] manufacturerID = new byte[32];
	public byte[] model = new byte[16];
	public byte[] serialNumber = new byte[16];
	// A bit mask; callers test single bits of it with &.
	public long flags;
	public long ulMaxSessionCount;
	public long ulSessionCount;
	public long ulMaxRwSessionCount;
	public long ulRwSessionCount;
	public long ulMaxPinLen;
	public long ulMinPinLen;
	public long ulTotalPublicMemory;
	public long ulFreePublicMemory;
	public long ulTotalPrivateMemory;
	public long ulFreePrivateMemory;
	// A nested Structure field is laid out inline, so each version takes two bytes here.
	public CK_VERSION hardwareVersion;
	public CK_VERSION firmwareVersion;
	public byte[] utcTime = new byte[16];
}
