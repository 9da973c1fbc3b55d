/*
 * A read-only table of five rows, each a bundle label beside a value formatted from a CK_INFO. The
 * rows are built once, when the table is constructed.
 */
package watchdata.watchsafe;

import com.watchdata.java.swing.i18n.tool.ResourceManager;

import javax.swing.JTable;

import watchdata.pkcs.pkcs11.wrapper.CK_INFO;
import watchdata.pkcs.pkcs11.wrapper.Function;

/**
 * The information of a Cryptoki module, one row a field.
 */
public class libInfoTable extends JTable
{
	public libInfoTable(CK_INFO info, String typeHeader, String valueHeader)
	{
		super(rows(info, ResourceManager.getInstance()), new Object[] { typeHeader, valueHeader });
	}

	/**
	 * Versions print as major.minor, so major 2 and minor 40 give "2.40". The flags print in hex,
	 * so a flags value of 1 gives "0x1". The blank-padded texts are trimmed.
	 */
	private static Object[][] rows(CK_INFO info, ResourceManager rm)
	{
		return new Object[][] {
				{ rm.getString("field.version"), info.cryptokiVersion.major + "." + info.cryptokiVersion.minor },
				{ rm.getString("field.manufacturer"), Function.CharArrayToString(info.manufacturerID) },
				{ rm.getString("field.flags"), "0x" + Long.toHexString(info.flags) },
				{ rm.getString("field.description"), Function.CharArrayToString(info.libraryDescription) },
				{ rm.getString("field.libversion"), info.libraryVersion.major + "." + info.libraryVersion.minor } };
	}

	/**
	 * Every cell is read-only, whatever its row or column.
	 */
	public boolean isCellEditable(int row, int column)
	{
		return false;
	}
}
