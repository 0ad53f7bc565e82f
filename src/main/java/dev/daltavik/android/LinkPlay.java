/*
 * Link play: a game's local wireless play carried over a network by the game host. The choice is
 * stored per game under lp_mode@<title> and handed to the host at launch: "host:wifi" or
 * "host:internet:<room code>" to host a world, "join:<room code or IPv4[:port]>" to join one hosted
 * in the app on another phone, and "pc:wifi:<address>" or "pc:internet:<address>" to join a PC
 * host. Nothing is stored for off. The dialog walks through those choices; a host on the same
 * Wi-Fi is shown its address to pass on.
 */
package dev.daltavik.android;

import android.app.Activity;
import android.content.Context;
import android.widget.EditText;
import android.widget.Toast;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.function.Consumer;

/** The link play choice of a game. */
final class LinkPlay {

    private LinkPlay() {
    }

    /** A room code, XXXX-XXXX. */
    static final String CODE = "[A-Z0-9]{4}-[A-Z0-9]{4}";
    /** An IPv4 address with an optional port. */
    static final String ADDRESS = "(\\d{1,3}\\.){3}\\d{1,3}(:\\d{1,5})?";

    /** Whether the game offers link play: every game the app can play. */
    static boolean has(String titleId) {
        return Profile.of(titleId) != null;
    }

    /** The stored choice; "" for off. */
    static String mode(Context context, String titleId) {
        return Prefs.of(context).getString(Prefs.gameKey("lp_mode", titleId), "");
    }

    /** Stores a choice, "" or null for off; false when it could not be saved. */
    static boolean mode(Context context, String titleId, String mode) {
        String key = Prefs.gameKey("lp_mode", titleId);
        return (mode == null || mode.isEmpty() ? Prefs.of(context).edit().remove(key)
                : Prefs.of(context).edit().putString(key, mode)).commit();
    }

    /** The row's value. */
    static String label(Context context, String titleId) {
        String[] m = mode(context, titleId).split(":", 3);
        switch (m[0]) {
            case "host":
                return m.length > 2 ? Tx.s(R.string.game_host_world_internet) + " \u00B7 " + m[2]
                        : Tx.s(R.string.game_host_world_same_wi);
            case "join":
                return Tx.s(R.string.game_join_a_world_hosted_in) + " \u00B7 "
                        + (m.length > 2 ? m[1] + ":" + m[2] : m.length > 1 ? m[1] : "");
            case "pc":
                return Tx.s(R.string.game_join_pc_host) + " \u00B7 " + (m.length > 2 ? m[2] : "");
            default:
                return Tx.s(R.string.game_off);
        }
    }

    /** A new room code. */
    static String newCode() {
        String letters = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        SecureRandom random = new SecureRandom();
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            if (i == 4) code.append('-');
            code.append(letters.charAt(random.nextInt(letters.length())));
        }
        return code.toString();
    }

    /** The choice dialog: off, host, join a world, join a PC host. */
    static void dialog(Activity app, Game g, Runnable again) {
        String t = g.titleId;
        String[] items = {Tx.s(R.string.game_off), Tx.s(R.string.game_host_a_world),
                Tx.s(R.string.game_join_a_world_hosted_in), Tx.s(R.string.game_join_pc_host)};
        String now = mode(app, t).split(":", 2)[0];
        int sel = now.equals("host") ? 1 : now.equals("join") ? 2 : now.equals("pc") ? 3 : 0;
        new PadFocus.Builder(app)
                .setTitle(Tx.s(R.string.game_title_for, Tx.s(R.string.game_link_play), g.name))
                .setSingleChoiceItems(items, sel, (d, w) -> {
                    d.dismiss();
                    if (w == 0) save(app, t, null, again);
                    else if (w == 1) host(app, g, again);
                    else if (w == 2) field(app, g, Tx.s(R.string.game_host_room_code_xxxx_xxxx),
                            v -> v.toUpperCase().matches(CODE) || v.matches(ADDRESS),
                            v -> save(app, t, "join:" + (v.matches(ADDRESS) ? v : v.toUpperCase()), again));
                    else pc(app, g, again);
                })
                .setNegativeButton(Tx.s(R.string.common_cancel), null)
                .show();
    }

    private static void host(Activity app, Game g, Runnable again) {
        String address = address();
        String[] items = {Tx.s(R.string.game_host_world_same_wi), Tx.s(R.string.game_host_world_internet)};
        new PadFocus.Builder(app)
                .setTitle(Tx.s(R.string.game_host_a_world))
                .setMessage(Tx.s(R.string.game_host_world_intro) + "\n\n" + (address != null
                        ? Tx.s(R.string.game_host_world_address) + ": " + address : Tx.s(R.string.game_host_world_no_address))
                        + "\n\n" + Tx.s(R.string.game_host_world_note))
                .setPositiveButton(items[0], (d, w) -> save(app, g.titleId, "host:wifi", again))
                .setNeutralButton(items[1], (d, w) -> {
                    String[] m = mode(app, g.titleId).split(":", 3);
                    String code = m.length > 2 && m[0].equals("host") ? m[2] : newCode();
                    save(app, g.titleId, "host:internet:" + code, again);
                    Toast.makeText(app, Tx.s(R.string.game_host_world_code) + ": " + code, Toast.LENGTH_LONG).show();
                })
                .setNegativeButton(Tx.s(R.string.common_cancel), null)
                .show();
    }

    private static void pc(Activity app, Game g, Runnable again) {
        new PadFocus.Builder(app)
                .setTitle(Tx.s(R.string.game_join_pc_host))
                .setMessage(Tx.s(R.string.game_join_pc_host_needs_setup))
                .setPositiveButton(Tx.s(R.string.game_join_pc_host_same_wi), (d, w) -> pcAddress(app, g, "pc:wifi:", again))
                .setNeutralButton(Tx.s(R.string.game_join_pc_host_internet_tailscale),
                        (d, w) -> pcAddress(app, g, "pc:internet:", again))
                .setNegativeButton(Tx.s(R.string.common_cancel), null)
                .show();
    }

    private static void pcAddress(Activity app, Game g, String kind, Runnable again) {
        field(app, g, Tx.s(R.string.game_host_ipv4_address_optional_port), v -> v.matches(ADDRESS),
                v -> save(app, g.titleId, kind + v, again));
    }

    /** A text field that takes a value only when it passes the check. */
    private static void field(Activity app, Game g, String hint, java.util.function.Predicate<String> ok,
                              Consumer<String> take) {
        EditText field = new EditText(app);
        field.setSingleLine(true);
        field.setHint(hint);
        new PadFocus.Builder(app)
                .setTitle(Tx.s(R.string.game_title_for, Tx.s(R.string.game_link_play), g.name))
                .setView(field)
                .setPositiveButton(android.R.string.ok, (d, w) -> {
                    String v = field.getText().toString().trim();
                    if (ok.test(v)) take.accept(v);
                    else Toast.makeText(app, hint, Toast.LENGTH_LONG).show();
                })
                .setNegativeButton(Tx.s(R.string.common_cancel), null)
                .show();
    }

    private static void save(Activity app, String titleId, String mode, Runnable again) {
        if (!mode(app, titleId, mode)) {
            Toast.makeText(app, Tx.s(R.string.game_could_not_save_link_play), Toast.LENGTH_LONG).show();
        }
        again.run();
    }

    /** This phone's IPv4 address on a local network, or null. */
    static String address() {
        try {
            for (NetworkInterface n : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!n.isUp() || n.isLoopback()) continue;
                for (InetAddress a : Collections.list(n.getInetAddresses())) {
                    if (a instanceof Inet4Address && a.isSiteLocalAddress()) return a.getHostAddress();
                }
            }
        } catch (Exception e) {
            return null;
        }
        return null;
    }
}
