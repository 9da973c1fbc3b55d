package com.watchdata.java.swing.i18n.tool;

import java.util.Collections;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * The texts and settings of the program, read from the bundle res/language.
 */
public class ResourceManager
{
	private static final String BUNDLE = "res.language";
	private static ResourceManager instance = null;

	private ResourceBundle m_bundle = ResourceBundle.getBundle(BUNDLE);
	// Held weakly, so that a disposed dialog is not kept for good.
	private Set<LanguageChangeListener> m_listeners = Collections
			.newSetFromMap(new WeakHashMap<LanguageChangeListener, Boolean>());

	public static synchronized ResourceManager getInstance()
	{
		if (instance == null)
			instance = new ResourceManager();
		return instance;
	}

	public String getString(String key)
	{
		return m_bundle.getString(key);
	}

	public void addListener(LanguageChangeListener listener)
	{
		m_listeners.add(listener);
	}

	/**
	 * Loads the bundle of the locale and lets every listener re-read its texts.
	 */
	public void changeLang(Locale locale)
	{
		m_bundle = ResourceBundle.getBundle(BUNDLE, locale);
		for (LanguageChangeListener listener : m_listeners)
			listener.updateResource();
	}
}
