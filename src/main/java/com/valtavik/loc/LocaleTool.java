package com.valtavik.loc;

import java.util.Locale;

public class LocaleTool {
	/** The language types, by ISO 639-1 code; a type is its index here. */
	private static final String[] LANGUAGES = { "en", "ja", "fr", "de", "es", "it", "pt", "ru", "ko", "zh" };

	/**
	 * The device language as a language type, English when the language has none.
	 */
	public static int LangType() {
		String language = Locale.getDefault().getLanguage();
		for (int i = 0; i < LANGUAGES.length; i++) {
			if (LANGUAGES[i].equals(language)) {
				return i;
			}
		}
		return 0;
	}
}
