/*
 * A security manager whose checkExit throws turns the program's System.exit into a
 * SecurityException the test can catch. Each way out is then checked twice: the exit status must
 * be 0, and a later library call must fail as not initialized.
 */
package watchdata.watchsafe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static watchdata.watchsafe.Gui.*;

import java.awt.event.WindowEvent;
import java.security.Permission;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import watchdata.pkcs.pkcs11.wrapper.PKCS11Exception;

/**
 * File > Exit and closing the window finalize the module, then exit.
 */
class ExitTest
{
	@BeforeAll
	static void catchExit()
	{
		// checkPermission allows everything, so exit is the only thing stopped.
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(Permission permission)
			{
			}

			public void checkExit(int status)
			{
				throw new SecurityException("exit " + status);
			}
		});
	}

	@AfterAll
	static void allowExit()
	{
		// Removes the manager so later tests can exit normally.
		System.setSecurityManager(null);
	}

	static void assertFinalizedAndExited(WatchSAFE ws, Runnable exit)
	{
		// The exception message carries the status, so "exit 0" shows that exit was called with
		// status 0.
		assertEquals("exit 0", assertThrows(SecurityException.class, exit::run).getMessage());
		PKCS11Exception e = assertThrows(PKCS11Exception.class,
				() -> ws.m_p11module.getP11Instance().C_GetSlotList(false));
		assertEquals(0x190, e.getErrorCode()); // CKR_CRYPTOKI_NOT_INITIALIZED
	}

	@Test
	void exitAndClosingFinalizeTheModule() throws Exception
	{
		WatchSAFE menu = start();
		assertFinalizedAndExited(menu, () -> press(menu.exitMenuItem));
		WatchSAFE closed = start();
		assertFinalizedAndExited(closed, () -> closed.dispatchEvent(new WindowEvent(closed, WindowEvent.WINDOW_CLOSING)));
	}
}
