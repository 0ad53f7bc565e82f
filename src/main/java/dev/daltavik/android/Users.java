/*
 * The saved users (player profiles) games start with: a JSON array of {uid, name} under "list" in
 * the "users" store, with the active user's uid under "active". The built-in default user is always
 * there, first when nothing else is saved; its saves are the game's save folder itself, so saves
 * from before users keep working, while any other user's saves are in a folder of their own inside
 * it. The store is read in the game process too.
 */
package dev.daltavik.android;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The saved users and their save folders. */
final class Users {

    private Users() {}

    /** The built-in user's uid. */
    static final String DEFAULT_UID = "78626c000000000153574e4154495645";
    /** The built-in user's name while nothing else is saved for it. */
    private static final String DEFAULT_NAME = "Player";

    /** One saved user. */
    static final class User {
        /** 32 hex digits. */
        final String uid;
        final String name;

        User(String uid, String name) {
            this.uid = uid;
            this.name = name;
        }
    }

    private static SharedPreferences prefs(Context c) {
        return Prefs.open(c, "users");
    }

    /** The saved users in the order the game host lists them, the default user always among them. */
    static List<User> list(Context c) {
        List<User> out = new ArrayList<>();
        boolean builtIn = false;
        try {
            JSONArray a = new JSONArray(prefs(c).getString("list", "[]"));
            for (int i = 0; i < a.length(); i++) {
                JSONObject u = a.getJSONObject(i);
                out.add(new User(u.getString("uid"), u.getString("name")));
                builtIn |= DEFAULT_UID.equals(u.getString("uid"));
            }
        } catch (JSONException ignored) {
            // The users read before a bad entry are kept.
        }
        if (!builtIn) out.add(0, new User(DEFAULT_UID, DEFAULT_NAME));
        return out;
    }

    /** Saves a new user under a new uid; returns it. */
    static User add(Context c, String name) {
        List<User> all = list(c);
        User u = new User(UUID.randomUUID().toString().replace("-", ""), name);
        all.add(u);
        save(c, all);
        return u;
    }

    /** Gives a saved user a new name. */
    static void rename(Context c, String uid, String name) {
        List<User> all = list(c);
        for (int i = 0; i < all.size(); i++) if (all.get(i).uid.equals(uid)) all.set(i, new User(uid, name));
        save(c, all);
    }

    /** Removes a user, whose saves stay; games then start with the default user if this one was active. */
    static void remove(Context c, String uid) {
        List<User> all = list(c);
        all.removeIf(u -> u.uid.equals(uid));
        save(c, all);
        if (uid.equals(active(c))) active(c, DEFAULT_UID);
    }

    /** The uid of the user games start with. */
    static String active(Context c) {
        return prefs(c).getString("active", DEFAULT_UID);
    }

    /** Games start with this user from now on. */
    static void active(Context c, String uid) {
        prefs(c).edit().putString("active", uid).commit();
    }

    private static void save(Context c, List<User> all) {
        JSONArray a = new JSONArray();
        try {
            for (User u : all) a.put(new JSONObject().put("uid", u.uid).put("name", u.name));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        prefs(c).edit().putString("list", a.toString()).commit();
    }

    /** A user's save folder within a game's save folder: the folder itself for the default user. */
    static File saveDir(File save, String uid) {
        return DEFAULT_UID.equals(uid) ? save : new File(new File(save, ".users"), uid);
    }

    /** The active user's save folder within save; null for a null save. */
    static File activeSave(Context c, File save) {
        if (save == null) return null;
        String active = active(c);
        for (User u : list(c)) if (u.uid.equals(active)) return saveDir(save, active);
        return save;
    }
}
