package watchdata.pkcs.pkcs11.wrapper;

import java.nio.charset.StandardCharsets;

/**
 * Helpers for the values of Cryptoki structures.
 */
public class Function
{
	/**
	 * A blank-padded Cryptoki text as a String, one char a byte.
	 */
	public static String CharArrayToString(byte[] chars)
	{
		return new String(chars, StandardCharsets.ISO_8859_1).trim();
	}
}
