/*
 * Moves whole packs: export zips a pack folder (pack.tsv at the zip's root), stage brings an
 * exported zip or a pack folder into a new hidden folder beside the app's packs and checks that it
 * reads as a pack of the right game, and swapIn replaces a live pack by a staged one in two
 * renames, keeping the old one as <pack>.old until the new one stands. recover settles a swap that
 * an ended process left half done, before anything reads the pack.
 */
package dev.daltavik.android;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

final class PackZip {
    private PackZip() {}

    /**
     * Zips pack into destDir/<title>-pack-<time>.zip, written under a temporary name and renamed
     * when whole. Linked folders inside the pack are not followed.
     */
    static File export(File pack, File destDir) throws IOException {
        Pack p = Pack.read(pack);
        if (!destDir.isDirectory())
            throw new IOException(destDir + " is not a folder");
        String name = p.titleId + "-pack-"
                + new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT).format(new Date()) + ".zip";
        File zip = new File(destDir, name);
        File tmp = new File(destDir, "." + name + ".tmp");
        Path root = pack.toPath();
        List<Path> files;
        try (Stream<Path> walk = Files.walk(root)) {
            files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        }
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(tmp.toPath()))) {
            for (Path file : files) {
                out.putNextEntry(new ZipEntry(root.relativize(file).toString().replace('\\', '/')));
                Files.copy(file, out);
                out.closeEntry();
            }
        } catch (IOException e) {
            Files.deleteIfExists(tmp.toPath());
            throw e;
        }
        Files.move(tmp.toPath(), zip.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return zip;
    }

    /**
     * Copies an exported zip, or a pack folder, into a new hidden folder under packs and reads it
     * as a pack of titleId. A zip whose files all sit in one top folder is taken from inside it.
     * On any failure the staged folder is deleted and the reason thrown.
     */
    static Pack stage(File src, File packs, String titleId) throws IOException {
        File staged = new File(packs, ".import-" + UUID.randomUUID());
        try {
            Files.createDirectories(staged.toPath());
            if (src.isDirectory())
                copyTree(src.toPath(), staged.toPath());
            else
                unzip(src, staged);
            Pack pack = Pack.read(staged);
            if (!pack.titleId.equalsIgnoreCase(titleId))
                throw new IOException("this pack is for another game: " + pack.name + " ("
                        + pack.titleId + "), not " + titleId);
            return pack;
        } catch (IOException | RuntimeException e) {
            SaveStore.deleteTree(staged);
            throw e;
        }
    }

    // Copies the files below from into to; linked folders are not followed.
    private static void copyTree(Path from, Path to) throws IOException {
        List<Path> all;
        try (Stream<Path> walk = Files.walk(from)) {
            all = walk.collect(Collectors.toList());
        }
        for (Path p : all) {
            Path target = to.resolve(from.relativize(p).toString());
            if (Files.isDirectory(p))
                Files.createDirectories(target);
            else if (Files.isRegularFile(p))
                Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    // Unzips src into to, refusing entries that would land outside it.
    private static void unzip(File src, File to) throws IOException {
        try (ZipFile zip = new ZipFile(src)) {
            // One common top folder without a pack.tsv at the root is stripped.
            String top = null;
            boolean rootPack = zip.getEntry("pack.tsv") != null;
            for (ZipEntry e : zip.stream().collect(Collectors.toList())) {
                int slash = e.getName().indexOf('/');
                String head = slash < 0 ? "" : e.getName().substring(0, slash + 1);
                top = top == null ? head : top.equals(head) ? top : "";
            }
            String strip = rootPack || top == null ? "" : top;
            Path base = to.toPath().toAbsolutePath().normalize();
            for (ZipEntry e : zip.stream().collect(Collectors.toList())) {
                String name = e.getName().substring(strip.length());
                if (name.isEmpty())
                    continue;
                Path target = base.resolve(name).normalize();
                if (!target.startsWith(base) || target.equals(base))
                    throw new IOException("the zip has an entry outside its folder: " + e.getName());
                if (e.isDirectory()) {
                    Files.createDirectories(target);
                    continue;
                }
                Files.createDirectories(target.getParent());
                try (InputStream in = zip.getInputStream(e);
                     OutputStream out = Files.newOutputStream(target)) {
                    in.transferTo(out);
                }
            }
        } catch (java.util.zip.ZipException e) {
            throw new IOException(src + " is not a pack zip: " + e.getMessage());
        }
    }

    /**
     * Replaces live by staged: live becomes <live>.old, staged becomes live, then the old one is
     * deleted. If staged cannot take its place, the old pack is put back.
     */
    static void swapIn(File staged, File live) throws IOException {
        File old = new File(live.getPath() + ".old");
        SaveStore.deleteTree(old);
        Files.createDirectories(live.getAbsoluteFile().getParentFile().toPath());
        boolean had = live.exists();
        if (had)
            Files.move(live.toPath(), old.toPath());
        try {
            Files.move(staged.toPath(), live.toPath());
        } catch (IOException e) {
            if (had)
                Files.move(old.toPath(), live.toPath());
            throw e;
        }
        SaveStore.deleteTree(old);
    }

    /**
     * Settles a swap an ended process left half done: a missing pack with an .old gets it back;
     * with both, the .old goes.
     */
    static void recover(File pack) {
        File old = new File(pack.getPath() + ".old");
        if (!old.exists())
            return;
        try {
            if (pack.exists())
                SaveStore.deleteTree(old);
            else
                Files.move(old.toPath(), pack.toPath());
        } catch (IOException ignored) {
            // tried again at the next lookup
        }
    }
}
