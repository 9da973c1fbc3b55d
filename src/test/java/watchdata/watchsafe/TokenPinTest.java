/*
 * Starts the program once for every test. Each test uses a token with its own label, so PIN and
 * login state do not carry from one test to another. Each step is checked by the text of the
 * message box that follows it and by the login state read back from the token.
 */
package watchdata.watchsafe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static watchdata.watchsafe.Gui.*;

import java.awt.event.KeyEvent;

import javax.swing.JDialog;
import javax.swing.JPasswordField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import watchdata.pkcs.pkcs11.P11Token;

/**
 * The PIN jobs of the token popup, each on a token of its own, and the mistakes a user
 * can make in them.
 */
class TokenPinTest
{
	/**
	 * Shared by all tests; set once in startProgram.
	 */
	static WatchSAFE ws;
	static String userLogin = rm.getString("title.loginusr");
	static String soLogin = rm.getString("title.loginso");
	static String changeUser = rm.getString("title.setuserpin");

	@BeforeAll
	static void startProgram() throws Exception
	{
		ws = start();
	}

	/**
	 * Opens the dialog from the token's popup, types one PIN and presses OK, then expects a
	 * message box titled like the dialog. sync lets that box close before the next step.
	 */
	static void login(String label, String item, String title, String pin, String expected) throws Exception
	{
		submit(open(ws, label, item, title), pin);
		assertEquals(expected, message(title));
		sync();
	}

	@Test
	void userThenSoLogin() throws Exception
	{
		// The second login runs on the same session while the user is logged in, so
		// P11Session.login logs the user out first. whoLogin then moves from 1 to 0.
		login("Login", userLogin, userLogin, "123456", rm.getString("msg.usrlogin.ok"));
		assertEquals(1, token(ws, "Login").whoLogin());
		login("Login", soLogin, soLogin, "12345678", rm.getString("msg.sologin.ok"));
		assertEquals(0, token(ws, "Login").whoLogin());
	}

	@Test
	void loginMistakes() throws Exception
	{
		// The Errors token counts tries: two wrong PINs give messages with 2 and then 1 tries
		// left, and a third gives pinlocked. After that, even the right PIN "123456" gets
		// pinlocked.
		JDialog dialog = open(ws, "Errors", userLogin, userLogin);
		String wrong = rm.getString("err.loginusr") + rm.getString("err.retrytimes1");
		submit(dialog, "654321");
		assertEquals(wrong + 2 + rm.getString("err.retrytimes2"), message(userLogin));
		submit(dialog, "654321");
		assertEquals(wrong + 1 + rm.getString("err.retrytimes2"), message(userLogin));
		submit(dialog, "654321");
		assertEquals(rm.getString("err.pinlocked"), message(userLogin));
		submit(dialog, "123456");
		assertEquals(rm.getString("err.pinlocked"), message(userLogin));
		// Five digits fail the dialog's length check, which gives its own message box titled with
		// the length label.
		submit(dialog, "12345");
		assertEquals(rm.getString("label.pinlength") + " " + rm.getString("label.pinrange"),
				message(rm.getString("label.pinlength")));

		JPasswordField field = all(dialog, JPasswordField.class).get(0);
		later(field::requestFocus);
		waitFor(() -> field.isFocusOwner() ? true : null);
		// A typed '!' is reported by the dialog as err.pincode under the error title.
		later(() -> field.dispatchEvent(new KeyEvent(field, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, '!')));
		assertEquals(rm.getString("err.pincode"), message(rm.getString("title.errmsg")));
		later(dialog::dispose);
		sync();
		// After all these failures and closing the dialog, nobody is logged in.
		assertEquals(-1, token(ws, "Errors").whoLogin());

		// A wrong PIN given as the standard code, with no tries counted.
		dialog = open(ws, "NoCount", userLogin, userLogin);
		submit(dialog, "654321");
		// With no tries counted, the message is err.loginusr alone, with no retry text.
		assertEquals(rm.getString("err.loginusr"), message(userLogin));
		later(dialog::dispose);
		sync();
		assertEquals(-1, token(ws, "NoCount").whoLogin());
	}

	@Test
	void changeUserPin() throws Exception
	{
		login("Change", userLogin, userLogin, "123456", rm.getString("msg.usrlogin.ok"));
		assertTrue(popup(ws, "Change", rm.getString("menu.changepin")).isEnabled());
		JDialog dialog = open(ws, "Change", rm.getString("menu.changepin"), changeUser);
		// A wrong old PIN gives changepin with 2 tries left. A mismatched confirmation is then
		// reported as pinnotequa. With the right old PIN and matching new ones, the change
		// succeeds.
		submit(dialog, "111111", "abcdef1", "abcdef1");
		assertEquals(rm.getString("err.changepin") + rm.getString("err.retrytimes1") + 2
				+ rm.getString("err.retrytimes2"), message(changeUser));
		submit(dialog, "123456", "abcdef1", "abcdef2");
		assertEquals(rm.getString("err.pinnotequa"), message(changeUser));
		submit(dialog, "123456", "abcdef1", "abcdef1");
		assertEquals(rm.getString("msg.setpin.ok"), message(changeUser));
		sync();
		P11Token token = token(ws, "Change");
		// P11Session.login returns the module's nonzero code instead of throwing, so the old PIN's
		// refusal can be compared directly. The new PIN then returns 0.
		assertEquals(0x60000002L, token.getP11Session().login(true, "123456".toCharArray()));
		assertEquals(0, token.getP11Session().login(true, "abcdef1".toCharArray()));
	}

	@Test
	void unlockUserPin() throws Exception
	{
		P11Token token = token(ws, "Unlock");
		// Three wrong logins go straight through the session, without the GUI. Unlock stays
		// disabled until the SO logs in.
		for (int i = 0; i < 3; i++)
			token.getP11Session().login(true, "000000".toCharArray());
		assertFalse(popup(ws, "Unlock", rm.getString("title.unlock")).isEnabled());
		login("Unlock", soLogin, soLogin, "12345678", rm.getString("msg.sologin.ok"));
		submit(open(ws, "Unlock", rm.getString("title.unlock"), rm.getString("title.unlock")), "newpin1", "newpin1");
		assertEquals(rm.getString("msg.unlock.ok"), message(rm.getString("title.unlock")));
		sync();
		// This user login ends the SO login first. A result of 0 shows that the PIN set through
		// the unlock dialog is in force.
		assertEquals(0, token.getP11Session().login(true, "newpin1".toCharArray()));
	}
}
