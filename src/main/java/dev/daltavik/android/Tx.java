/*
 * Texts by resource id: strings, plurals and string arrays, looked up through the application
 * Context on every call, so that a change of the app's language shows at once.
 */
package dev.daltavik.android;

/** Localized texts by R id, for code in any process of the app. */
final class Tx {
    private Tx() {}

    /** The string; with arguments, formatted with them (without, a % in the text stays as it is). */
    static String s(int id, Object... args) {
        return args.length == 0 ? NxApp.app.getString(id) : NxApp.app.getString(id, args);
    }

    /** The plural form for quantity, formatted with the arguments. */
    static String n(int id, int quantity, Object... args) {
        return NxApp.app.getResources().getQuantityString(id, quantity, args);
    }

    /** The string array. */
    static String[] arr(int id) {
        return NxApp.app.getResources().getStringArray(id);
    }
}
