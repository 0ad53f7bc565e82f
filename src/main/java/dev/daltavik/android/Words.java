/*
 * Texts by resource name with the English text beside them, for logic that is kept free of
 * Android: with an application Context the resource's text is used, without one (plain JVM
 * tests) or for a name that is not there, the English text the caller gives.
 */
package dev.daltavik.android;

import android.content.Context;

/** A text by its string resource name, falling back to the caller's English text. */
final class Words {
    private Words() {}

    /** The text of string resource name, else english; formatted with args when there are any. */
    static String s(String name, String english, Object... args) {
        String text = english;
        Context c = NxApp.app;
        if (c != null) {
            int id = c.getResources().getIdentifier(name, "string", c.getPackageName());
            if (id != 0) text = c.getString(id);
        }
        return args.length == 0 ? text : String.format(text, args);
    }
}
