/*
 * Each wrapper method allocates the structure or reference the C function writes into, makes the
 * call through the loaded library and passes the return value to check. A caller therefore gets a
 * result only on success and a PKCS11Exception otherwise. PINs go in as char arrays and reach the
 * library as UTF-8 bytes with an explicit length.
 */
package watchdata.pkcs.pkcs11.wrapper;

import java.nio.charset.StandardCharsets;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.LongByReference;

/**
 * The Cryptoki functions of a PKCS#11 library, bound through JNA. A CK_ULONG is a Java long, the
 * size of C's unsigned long on 64-bit Linux and macOS. A function that returns an error throws
 * PKCS11Exception with its code.
 */
public class PKCS11
{
	/**
	 * JNA binds each method to the exported C function of the same name, and the parameter types
	 * set how arguments are marshalled.
	 */
	interface Cryptoki extends Library
	{
		long C_Initialize(Pointer initArgs);
		long C_Finalize(Pointer reserved);
		long C_GetInfo(CK_INFO info);
		long C_GetSlotList(byte tokenPresent, long[] slotList, LongByReference count);
		long C_GetTokenInfo(long slotID, CK_TOKEN_INFO info);
		long C_OpenSession(long slotID, long flags, Pointer application, Pointer notify, LongByReference session);
		long C_GetSessionInfo(long session, CK_SESSION_INFO info);
		long C_Login(long session, long userType, byte[] pin, long pinLen);
		long C_Logout(long session);
		long C_InitPIN(long session, byte[] pin, long pinLen);
		long C_SetPIN(long session, byte[] oldPin, long oldLen, byte[] newPin, long newLen);
	}

	/**
	 * Every wrapper call in this instance goes through this one library handle.
	 */
	private final Cryptoki m_lib;

	public PKCS11(String path)
	{
		m_lib = Native.load(path, Cryptoki.class);
	}

	/**
	 * A return value of 0 passes; any other value is thrown with that code.
	 */
	private static void check(long rv)
	{
		if (rv != 0)
			throw new PKCS11Exception(rv);
	}

	/**
	 * The length passed on is the byte count, not the char count: "123456" gives 6 bytes, but a
	 * char outside ASCII encodes to two or more bytes.
	 */
	private static byte[] pin(char[] pin)
	{
		return new String(pin).getBytes(StandardCharsets.UTF_8);
	}

	public void C_Initialize(Object initArgs)
	{
		check(m_lib.C_Initialize(null));
	}

	public void C_Finalize(Object reserved)
	{
		check(m_lib.C_Finalize(null));
	}

	public CK_INFO C_GetInfo()
	{
		CK_INFO info = new CK_INFO();
		check(m_lib.C_GetInfo(info));
		return info;
	}

	/**
	 * Uses two calls: the first, with a null array, only writes the count; the second fills an
	 * array of that size. For example, a count of 3 gives a three-element array of slot IDs.
	 */
	public long[] C_GetSlotList(boolean tokenPresent)
	{
		byte present = (byte) (tokenPresent ? 1 : 0);
		LongByReference count = new LongByReference();
		check(m_lib.C_GetSlotList(present, null, count));
		long[] slots = new long[(int) count.getValue()];
		check(m_lib.C_GetSlotList(present, slots, count));
		return slots;
	}

	public CK_TOKEN_INFO C_GetTokenInfo(long slotID)
	{
		CK_TOKEN_INFO info = new CK_TOKEN_INFO();
		check(m_lib.C_GetTokenInfo(slotID, info));
		return info;
	}

	/**
	 * The flags are passed through unchanged; P11Token asks for a serial read/write session.
	 */
	public long C_OpenSession(long slotID, long flags, Object application, Object notify)
	{
		LongByReference session = new LongByReference();
		check(m_lib.C_OpenSession(slotID, flags, null, null, session));
		return session.getValue();
	}

	public CK_SESSION_INFO C_GetSessionInfo(long session)
	{
		CK_SESSION_INFO info = new CK_SESSION_INFO();
		check(m_lib.C_GetSessionInfo(session, info));
		return info;
	}

	public void C_Login(long session, long userType, char[] pin)
	{
		byte[] bytes = pin(pin);
		check(m_lib.C_Login(session, userType, bytes, bytes.length));
	}

	public void C_Logout(long session)
	{
		check(m_lib.C_Logout(session));
	}

	public void C_InitPIN(long session, char[] pin)
	{
		byte[] bytes = pin(pin);
		check(m_lib.C_InitPIN(session, bytes, bytes.length));
	}

	public void C_SetPIN(long session, char[] oldPin, char[] newPin)
	{
		byte[] oldBytes = pin(oldPin);
		byte[] newBytes = pin(newPin);
		check(m_lib.C_SetPIN(session, oldBytes, oldBytes.length, newBytes, newBytes.length));
	}
}
