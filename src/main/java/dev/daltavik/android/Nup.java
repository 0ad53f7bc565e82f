/*
 * Reads the app's game containers: a .nup, and an .nsp through Nsp, as one model. A container holds
 * packages (base, update, DLC), each with an ExeFS and a RomFS root in one node tree whose
 * directories list their children contiguously, and a metadata block (control.nacp and icon).
 * Opened containers are cached by their source's identity (path or Uri, size, time); reads are
 * positional, and one container's reads are serialised. Container specs ("nup:<selector>:<path
 * inside>:<file>") name a file, a package and a path for the tools and hosts.
 *
 * The .nup layout, all integers little-endian:
 *   header (32): "NUP0", u32 format 1, u32 packageCount, u32 nodeCount, u64 namesOffset, u64 namesSize
 *   packages (40 each): u8 kind (0 base, 1 update, 2 DLC), u8 flags, u16 0, u32 exefsDir,
 *     u32 romfsDir (node index, 0xFFFFFFFF = none), u32 version, u64 titleId, u64 metaOffset,
 *     u32 metaSize, u32 0
 *   nodes (24 each): u32 nameOffset, u16 nameLength, u16 flags (bit 0 directory), then for a
 *     directory u64 firstChild, u64 childCount, for a file u64 dataOffset, u64 size
 *   names (UTF-8), metadata blocks (u32 nacpSize, control.nacp, icon) and file data anywhere after.
 */
package dev.daltavik.android;

import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class Nup {
    /** The node index that names no directory. */
    static final long NONE = 0xFFFFFFFFL;
    /** Opens picked entries; set by PickedNup.install. */
    static volatile Opener opener;
    /** Open containers by source key, least recently used first. */
    private static final Map<String, Nup> CACHE = new LinkedHashMap<String, Nup>(16, 0.75f, true) {
        @Override protected boolean removeEldestEntry(Map.Entry<String, Nup> eldest) {
            if (size() <= 12) return false;
            try { eldest.getValue().source.close(); } catch (IOException ignored) { }
            return true;
        }
    };
    /** Containers being opened on this thread, which companions() leaves out. */
    private static final ThreadLocal<Set<String>> OPENING = ThreadLocal.withInitial(HashSet::new);

    /** The file this container reads. */
    final File file;
    /** Its source's identity. */
    final String identity;
    /** Its packages in file order. */
    final List<Pkg> packages;
    private final Source source;
    private final List<Node> nodes;

    Nup(File file, Source source, List<Pkg> packages, List<Node> nodes) {
        this.file = file;
        this.source = source;
        this.identity = source.key;
        this.packages = packages;
        this.nodes = nodes;
    }

    /** Opens picked entries that stand for a document the user chose. */
    interface Opener { boolean owns(File entry); Source open(File entry) throws IOException; }

    /** A readable container: a channel read at positions, its size and identity. */
    static final class Source implements Closeable {
        final String key;
        private final FileChannel channel;
        private final long size;
        private final Closeable owner;

        Source(FileChannel channel, long size, String key, Closeable owner) {
            this.channel = channel;
            this.size = size;
            this.key = key;
            this.owner = owner;
        }

        /** The whole source as a view. */
        NspCrypto.View view() {
            return new NspCrypto.View(size, (position, buffer, offset, length) -> {
                ByteBuffer b = ByteBuffer.wrap(buffer, offset, length);
                while (b.hasRemaining()) if (channel.read(b, position + b.position() - offset) < 0) throw new EOFException("Container ends early");
            });
        }

        @Override public void close() throws IOException {
            owner.close();
        }
    }

    /** One package: kind 0 base, 1 update, 2 DLC. */
    static final class Pkg {
        int kind;
        long titleId, version, flags, exefsDir = NONE, romfsDir = NONE;
        /** The metadata block, or null. */
        NspCrypto.View meta;
        /** For an .nsp's program: its whole RomFS section, the base of an update's patch. */
        NspCrypto.View section;
    }

    /** A file or directory of the tree. */
    static final class Node {
        String name;
        boolean dir;
        long size, childCount;
        long first;
        NspCrypto.View data;
    }

    /** Title, publisher, version and icon of a metadata block; fields may be null. */
    static final class Meta {
        String title, publisher, version;
        byte[] icon;

        /** Reads a block: u32 size of control.nacp, control.nacp, then the icon. */
        static Meta parse(byte[] block) throws IOException {
            Meta m = new Meta();
            if (block == null) return m;
            Nsp.need(block.length >= 4 && u32(block, 0) <= block.length - 4, "Invalid metadata block");
            int n = (int) u32(block, 0);
            byte[] icon = block.length > 4 + n ? Arrays.copyOfRange(block, 4 + n, block.length) : null;
            Nacp.Control c = Nacp.decode(Arrays.copyOfRange(block, 4, 4 + n), Nacp.language(Nacp.phoneLanguage()), icon);
            m.title = c.title;
            m.publisher = c.publisher;
            m.version = c.version;
            m.icon = c.icon;
            return m;
        }
    }

    /** A parsed spec: the container's path, the package selector and the path inside, each but path may be null. */
    static final class Ref {
        final String path, selector, logical;

        Ref(String path, String selector, String logical) {
            this.path = path;
            this.selector = selector;
            this.logical = logical;
        }
    }

    /** Whether the name is a container's (".nup" or ".nsp", lower case). */
    static boolean isNup(File f) {
        return extOf(f.getName()) != null;
    }

    /** A container name in the wrong case, such as GAME.NSP. */
    static boolean wrongCase(File f) {
        return !isNup(f) && extOf(f.getName().toLowerCase(Locale.ROOT)) != null;
    }

    /** Whether the entry stands for a picked document. */
    static boolean picked(File f) {
        Opener o = opener;
        return o != null && o.owns(f);
    }

    /** ".nup" or ".nsp" when the name ends with it, else null. */
    static String extOf(String name) {
        return name == null ? null : name.endsWith(".nup") ? ".nup" : name.endsWith(".nsp") ? ".nsp" : null;
    }

    /** The source of a container: the picked document, or the file read-only. */
    static Source source(File f) throws IOException {
        Opener o = opener;
        if (o != null && o.owns(f)) return o.open(f);
        FileChannel channel = FileChannel.open(f.toPath(), StandardOpenOption.READ);
        return new Source(channel, channel.size(), f.getAbsolutePath() + "|" + f.length() + "|" + f.lastModified(), channel);
    }

    /** The container, read and checked once and then cached; throws Nsp.Refused for an NSP the app refuses. */
    static Nup open(File f) throws IOException {
        Source src = source(f);
        synchronized (CACHE) {
            Nup known = CACHE.get(src.key);
            if (known != null) {
                src.close();
                return known;
            }
        }
        Nup nup;
        OPENING.get().add(f.getAbsolutePath());
        try {
            nup = f.getName().endsWith(".nsp") ? Nsp.read(f, src) : read(f, src);
        } catch (IOException e) {
            src.close();
            throw e;
        } catch (RuntimeException e) {
            src.close();
            throw new IOException(f.getName() + " is damaged (" + e + ")", e);
        } finally {
            OPENING.get().remove(f.getAbsolutePath());
        }
        synchronized (CACHE) {
            CACHE.put(src.key, nup);
        }
        return nup;
    }

    /** The container for listing and card metadata. */
    static Nup peek(File f) throws IOException {
        return open(f);
    }

    private static Nup read(File f, Source src) throws IOException {
        NspCrypto.View v = src.view();
        byte[] h = Nsp.rd(v, 0, 32, "NUP header");
        Nsp.need(h[0] == 'N' && h[1] == 'U' && h[2] == 'P' && h[3] == '0' && u32(h, 4) == 1, f.getName() + " is not a .nup (no NUP0 header)");
        long packageCount = u32(h, 8), nodeCount = u32(h, 12);
        Nsp.need(packageCount <= 4096 && nodeCount <= (1 << 24) && u64(h, 24) <= (64L << 20), "NUP tables too large");
        byte[] pt = Nsp.rd(v, 32, packageCount * 40, "NUP packages"), nt = Nsp.rd(v, 32 + packageCount * 40, nodeCount * 24, "NUP nodes");
        byte[] names = Nsp.rd(v, u64(h, 16), u64(h, 24), "NUP names");
        List<Node> nodes = new ArrayList<>();
        for (int i = 0; i < nt.length; i += 24) {
            Node n = new Node();
            long at = u32(nt, i);
            int length = u16(nt, i + 4);
            NspCrypto.range(at, length, names.length, "NUP name");
            n.name = new String(names, (int) at, length, StandardCharsets.UTF_8);
            n.dir = (nt[i + 6] & 1) != 0;
            if (n.dir) {
                n.first = u64(nt, i + 8);
                n.childCount = u64(nt, i + 16);
                NspCrypto.range(n.first, n.childCount, nodeCount, "NUP directory");
            } else {
                n.size = u64(nt, i + 16);
                n.data = v.slice(u64(nt, i + 8), n.size);
            }
            nodes.add(n);
        }
        List<Pkg> packages = new ArrayList<>();
        for (int i = 0; i < pt.length; i += 40) {
            Pkg p = new Pkg();
            p.kind = pt[i] & 255;
            p.flags = pt[i + 1] & 255;
            p.exefsDir = u32(pt, i + 4);
            p.romfsDir = u32(pt, i + 8);
            p.version = u32(pt, i + 12);
            p.titleId = u64(pt, i + 16);
            long metaSize = u32(pt, i + 32);
            p.meta = metaSize == 0 ? null : v.slice(u64(pt, i + 24), metaSize);
            Nsp.need(p.kind <= 2, "Unknown NUP package kind");
            for (long d : new long[] {p.exefsDir, p.romfsDir})
                Nsp.need(d == NONE || d < nodeCount && nodes.get((int) d).dir, "Invalid NUP package root");
            packages.add(p);
        }
        return new Nup(f, src, packages, nodes);
    }

    /** Appends a directory named name holding content (names to a View for a file or a Map for a
     *  directory) to nodes, each directory's children next to each other; returns its index. */
    static long add(List<Node> nodes, String name, Map<String, Object> content) {
        Node d = new Node();
        d.name = name;
        d.dir = true;
        int index = nodes.size();
        nodes.add(d);
        fill(nodes, d, content);
        return index;
    }

    @SuppressWarnings("unchecked")
    private static void fill(List<Node> nodes, Node d, Map<String, Object> content) {
        d.first = nodes.size();
        d.childCount = content.size();
        List<Node> dirs = new ArrayList<>();
        for (Map.Entry<String, Object> e : content.entrySet()) {
            Node n = new Node();
            n.name = e.getKey();
            n.dir = e.getValue() instanceof Map;
            if (n.dir) dirs.add(n);
            else {
                n.data = (NspCrypto.View) e.getValue();
                n.size = n.data.size;
            }
            nodes.add(n);
        }
        for (Node n : dirs) fill(nodes, n, (Map<String, Object>) content.get(n.name));
    }

    /** The other containers in the same folder that belong to the same game; none for a picked entry. */
    static List<Nup> companions(File dump) {
        try {
            return companions(dump, open(dump).family());
        } catch (IOException e) {
            return new ArrayList<>();
        }
    }

    /** The containers beside dump (not those being opened) whose packages belong to the program family. */
    static List<Nup> companions(File dump, long family) {
        List<Nup> out = new ArrayList<>();
        File dir = dump.getAbsoluteFile().getParentFile();
        if (dir == null || family == -1 || picked(dump)) return out;
        File[] files = dir.listFiles(f -> isNup(f) && !f.getName().startsWith(".") && f.isFile() && !f.getName().equals(dump.getName())
            && !OPENING.get().contains(f.getAbsolutePath()));
        if (files == null) return out;
        Arrays.sort(files);
        for (File f : files) try {
            Nup other = open(f);
            if (other.family() == family) out.add(other);
        } catch (IOException e) {
            // An unreadable neighbour is not a companion.
        }
        return out;
    }

    /** The program ID the packages belong to (an update's 0x800 and a DLC's offset taken off), or -1. */
    private long family() {
        for (Pkg p : packages) return p.kind == 0 ? p.titleId : p.kind == 1 ? p.titleId & ~0x800L : (p.titleId - 0x1000) & ~0xFFFL;
        return -1;
    }

    /** dump when it holds the selected package, else the first companion that does, else dump. */
    static File holder(File dump, String selector) {
        try {
            if (open(dump).find(selector) != null) return dump;
        } catch (IOException e) {
            return dump;
        }
        for (Nup c : companions(dump)) if (c.find(selector) != null) return c.file;
        return dump;
    }

    /** A spec naming a container, a package in it and a path inside that package. */
    static String spec(File holder, String selector, String logical) {
        return "nup:" + (selector == null ? "" : selector) + ":" + (logical == null ? "" : logical) + ":" + holder.getPath();
    }

    /** The Ref of a spec, null for text that is no spec (a plain path); IllegalArgumentException for a malformed one. */
    static Ref parse(String text) {
        if (text == null || !text.startsWith("nup:")) return null;
        String[] p = text.substring(4).split(":", 3);
        if (p.length < 3 || p[2].isEmpty()) throw new IllegalArgumentException("Malformed container spec: " + text);
        return new Ref(p[2], p[0].isEmpty() ? null : p[0], p[1].isEmpty() ? null : p[1]);
    }

    /** "base" for version 0, else "update/<version>". */
    static String versionSelector(long version) {
        return version == 0 ? "base" : "update/" + version;
    }

    static int u16(byte[] b, int at) {
        return (b[at] & 255) | (b[at + 1] & 255) << 8;
    }

    static long u32(byte[] b, int at) {
        return u16(b, at) | (long) u16(b, at + 2) << 16;
    }

    static long u64(byte[] b, int at) {
        return u32(b, at) | u32(b, at + 4) << 32;
    }

    /** The package a selector names, or null. */
    Pkg find(String selector) {
        if ("base".equals(selector)) return base();
        if (selector == null || !selector.startsWith("update/")) return null;
        for (Pkg p : packages) if (p.kind == 1 && selector.equals("update/" + p.version)) return p;
        return null;
    }

    /** The base package, or null. */
    Pkg base() {
        for (Pkg p : packages) if (p.kind == 0) return p;
        return null;
    }

    /** The game package (base or update) with the highest version, or null when only DLC is held. */
    Pkg newest() {
        Pkg best = null;
        for (Pkg p : packages) if (p.kind <= 1 && (best == null || p.version > best.version || p.version == best.version && p.kind == 1)) best = p;
        return best;
    }

    /** The packages of one kind. */
    List<Pkg> of(int kind) {
        List<Pkg> out = new ArrayList<>();
        for (Pkg p : packages) if (p.kind == kind) out.add(p);
        return out;
    }

    /** The game's program ID as 16 upper-case hex digits. */
    String programId() throws IOException {
        Pkg p = base() != null ? base() : newest();
        if (p == null) throw new IOException(file.getName() + " holds no game, only DLC");
        return String.format(Locale.ROOT, "%016X", p.kind == 0 ? p.titleId : p.titleId & ~0x800L);
    }

    /** The node at "exefs/..." or "romfs/..." of a package, or null. */
    Node lookup(Pkg pkg, String relative) throws IOException {
        String[] parts = relative.split("/");
        Node n = dir(parts[0].equals("exefs") ? pkg.exefsDir : parts[0].equals("romfs") ? pkg.romfsDir : NONE);
        for (int i = 1; i < parts.length && n != null; i++) {
            if (!n.dir) return null;
            Node next = null;
            for (Node c : children(n)) if (c.name.equals(parts[i])) next = c;
            n = next;
        }
        return n;
    }

    /** The directory at index, null for NONE. */
    Node dir(long index) throws IOException {
        if (index == NONE) return null;
        Nsp.need(index >= 0 && index < nodes.size() && nodes.get((int) index).dir, "Invalid directory index " + index);
        return nodes.get((int) index);
    }

    /** A directory's direct children. */
    List<Node> children(Node dir) throws IOException {
        Nsp.need(dir != null && dir.dir, "Not a directory");
        return nodes.subList((int) dir.first, (int) (dir.first + dir.childCount));
    }

    /** The first max bytes of a file (all of it for -1). */
    byte[] read(Node node, long max) throws IOException {
        long n = max < 0 ? node.size : Math.min(max, node.size);
        Nsp.need(!node.dir && n <= Integer.MAX_VALUE - 8, "Cannot read " + node.name + " whole");
        byte[] out = new byte[(int) n];
        synchronized (this) {
            node.data.read(0, out, 0, out.length);
        }
        return out;
    }

    /** Streams a whole file into d. */
    void hashTo(Node node, MessageDigest d) throws IOException {
        byte[] buffer = new byte[1 << 20];
        for (long at = 0; at < node.size; at += buffer.length) {
            int n = (int) Math.min(buffer.length, node.size - at);
            synchronized (this) {
                node.data.read(at, buffer, 0, n);
            }
            d.update(buffer, 0, n);
        }
    }

    /** A package's metadata block, or null. */
    byte[] metaBlock(Pkg pkg) throws IOException {
        if (pkg.meta == null) return null;
        Nsp.need(pkg.meta.size <= (16 << 20), "Metadata block too large");
        byte[] out = new byte[(int) pkg.meta.size];
        synchronized (this) {
            pkg.meta.read(0, out, 0, out.length);
        }
        return out;
    }

    /** The game's metadata: the newest game package that has a block, else the base's; never null. */
    Meta gameMeta() throws IOException {
        Pkg best = null;
        for (Pkg p : packages) if (p.kind <= 1 && p.meta != null && (best == null || p.version > best.version)) best = p;
        return Meta.parse(best == null ? null : metaBlock(best));
    }
}
