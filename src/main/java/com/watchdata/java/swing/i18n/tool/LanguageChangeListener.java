package com.watchdata.java.swing.i18n.tool;

/**
 * A window that shows texts of the resource bundle and re-reads them when the language changes.
 */
public interface LanguageChangeListener
{
	public void updateResource();
}
