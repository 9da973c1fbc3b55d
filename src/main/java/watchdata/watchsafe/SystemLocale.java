/*
 * Each getter looks up one fixed key through the shared ResourceManager at call time. A text
 * therefore comes from whichever bundle changeLang loaded last.
 */
package watchdata.watchsafe;

import com.watchdata.java.swing.i18n.tool.ResourceManager;

/**
 * The texts of menus and dialogs that are read before a window exists.
 */
public class SystemLocale
{
	/**
	 * ResourceBundle.getString throws MissingResourceException when the key is absent from the
	 * bundle.
	 */
	private static String get(String key)
	{
		return ResourceManager.getInstance().getString(key);
	}

	public static String getMenuModule() { return get("menu.module"); }
	/**
	 * The menu items reuse the keys of the login dialog titles, so an item and the dialog it opens
	 * show the same text.
	 */
	public static String getMenuUserLogin() { return get("title.loginusr"); }
	public static String getMenuSOLogin() { return get("title.loginso"); }
	public static String getDlgInputPin() { return get("label.inputpin"); }
	public static String getDlgOldPin() { return get("label.oldpin"); }
	public static String getDlgNewPin() { return get("label.newpin"); }
	/**
	 * Some getters share a key. getDlgNewPin and getDlgUserNewPin both read label.newpin, and
	 * getDlgConfirmPin and getDlgUserConfirmPin both read label.confirmusrpin.
	 */
	public static String getDlgConfirmPin() { return get("label.confirmusrpin"); }
	public static String getDlgUserNewPin() { return get("label.newpin"); }
	public static String getDlgUserConfirmPin() { return get("label.confirmusrpin"); }
	public static String getDlgPinLength() { return get("label.pinlength"); }
	public static String getDlgPinRange() { return get("label.pinrange"); }
	public static String getDlgSOPin() { return get("title.setsopin"); }
	public static String getDlgUserPin() { return get("title.setuserpin"); }
}
