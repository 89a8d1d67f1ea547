package com.seltanex.gui;

import com.seltanex.info.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Translates interface text. The table ships as the resource translations.tsv: a header line
 * "key" plus one column per language (english, spanish, french, portuguese, dutch, german), then
 * one line per text, tab separated. A text the table has no (or an empty) entry for stays as it
 * is. The table is loaded on first use or by loadTranslations.
 */
public final class TR
{
	public static final String RESOURCE = "/translations.tsv";
	public static final String DEFAULT_LANGUAGE = "english";

	/** language -> (text -> translation) */
	private static Map<String, Map<String, String>> table = null;
	private static volatile String language = DEFAULT_LANGUAGE;

	private TR() {}

	/** (Re)reads the translations resource. */
	public static synchronized void loadTranslations()
	{
		Map<String, Map<String, String>> t = new HashMap<String, Map<String, String>>();
		try (InputStream in = TR.class.getResourceAsStream(RESOURCE))
		{
			if (in == null) throw new java.io.FileNotFoundException(RESOURCE);
			BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
			String[] languages = r.readLine().split("\t");
			for (String line; (line = r.readLine()) != null; )
			{
				String[] cells = line.split("\t");
				for (int i = 1; i < cells.length && i < languages.length; i++)
				{
					if (cells[i].isEmpty()) continue;
					t.computeIfAbsent(languages[i], k -> new HashMap<String, String>()).put(cells[0], cells[i]);
				}
			}
		}
		catch (Exception ex)
		{
			Log.warn("TR", "Unable to load the translations", ex);
		}
		table = t;
	}

	/** Sets the language of get(String), e.g. "spanish" (case and surrounding blanks don't matter). */
	public static void setLanguage(String lang)
	{
		language = (lang == null || lang.trim().isEmpty()) ? DEFAULT_LANGUAGE : lang.trim().toLowerCase(Locale.ROOT);
	}

	/** The text in the current language. */
	public static String get(String text)
	{
		return get(text, language);
	}

	/** The text in the given language, or the text itself where the table has none. */
	public static String get(String text, String lang)
	{
		Map<String, Map<String, String>> t = table;
		if (t == null)
		{
			loadTranslations();
			t = table;
		}
		if (text == null || lang == null) return text;
		Map<String, String> m = t.get(lang.trim().toLowerCase(Locale.ROOT));
		String s = (m == null) ? null : m.get(text);
		return (s == null) ? text : s;
	}
}
