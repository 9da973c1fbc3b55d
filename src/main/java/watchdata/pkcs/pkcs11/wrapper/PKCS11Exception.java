package watchdata.pkcs.pkcs11.wrapper;

/**
 * A Cryptoki function returned an error code.
 */
public class PKCS11Exception extends RuntimeException
{
	private final long m_lErrorCode;

	public PKCS11Exception(long errorCode)
	{
		super("CKR 0x" + Long.toHexString(errorCode));
		m_lErrorCode = errorCode;
	}

	public long getErrorCode()
	{
		return m_lErrorCode;
	}
}
