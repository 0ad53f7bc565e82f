/*
 * The languages a game can be started in: the console's system language codes, stored as they
 * are in a game's language setting, and their names in their own language. label names a stored
 * code, or, with none stored, the phone's language and the game language it comes closest to.
 */
package dev.daltavik.android;

/** The console's system languages, by code and name. */
final class GameLanguage {

    private GameLanguage() {
    }

    /** The language codes a game's language setting stores. */
    static final String[] CODES = {"ja", "en-US", "fr", "de", "it", "es", "zh-CN", "ko", "nl", "pt", "ru",
            "zh-TW", "en-GB", "fr-CA", "es-419", "zh-Hans", "zh-Hant", "pt-BR"};
    /** The languages' own names, in the order of {@link #CODES}. */
    static final String[] NAMES = {"日本語", "English (US)", "Français", "Deutsch", "Italiano", "Español",
            "简体中文", "한국어", "Nederlands", "Português", "Русский", "繁體中文", "English (UK)",
            "Français (Canada)", "Español (Latinoamérica)", "中文 (简体)", "中文 (繁體)", "Português (Brasil)"};

    /** The name of a code; for null, the phone's language with the game language closest to it. */
    static String label(String code, String phoneTag) {
        if (code != null) {
            int i = java.util.Arrays.asList(CODES).indexOf(code);
            return i >= 0 ? NAMES[i] : code;
        }
        return Tx.s(R.string.settings_language_system) + " (" + NAMES[closest(phoneTag)] + ")";
    }

    /** The index of the code that matches a language tag best: the same tag, else the first code of
     *  the same language (traditional Chinese for Taiwan, Hong Kong and Macau), else English (US). */
    static int closest(String tag) {
        String t = tag == null ? "" : tag;
        for (int i = 0; i < CODES.length; i++) {
            if (CODES[i].equalsIgnoreCase(t)) return i;
        }
        String lang = t.split("-")[0];
        if (lang.equals("zh") && t.matches(".*-(TW|HK|MO|Hant).*")) return 11;
        if (lang.equals("pt") && t.endsWith("-BR")) return 17;
        for (int i = 0; i < CODES.length; i++) {
            if (CODES[i].split("-")[0].equalsIgnoreCase(lang)) return i;
        }
        return 1;
    }
}
