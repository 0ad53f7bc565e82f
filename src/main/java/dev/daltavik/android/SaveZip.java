/*
 * Save backups as zip files: whether a backups folder can be written, a save folder written as a
 * zip (staged under a .part name and renamed when whole, file times kept), and the entries of a
 * folder or a zip with their sizes and CRCs, to tell whether a save changed since its last backup;
 * and a save folder made to hold just the files of a backup zip or of another save folder.
 */
package dev.daltavik.android;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

final class SaveZip {
    private SaveZip() {}

    /** Whether files can be made in dir, which is created when missing. */
    static boolean writable(File dir) {
        if (dir == null || !dir.isDirectory() && !dir.mkdirs()) return false;
        // canWrite is not to be trusted on shared storage: make a file and remove it.
        try {
            File probe = File.createTempFile(".probe", null, dir);
            probe.delete();
            return true;
        } catch (IOException | SecurityException e) {
            return false;
        }
    }

    /**
     * The files below dir, by path relative to it, each as "size:crc"; folders in skip are left
     * out. Linked folders are not followed.
     */
    static Map<String, String> entries(File dir, List<File> skip) throws IOException {
        Map<String, String> out = new TreeMap<>();
        walk(dir, "", skip, (f, rel) -> out.put(rel, f.length() + ":" + crc(f)));
        return out;
    }

    /** The file entries of a zip, as {@link #entries(File, List)} gives them. */
    static Map<String, String> entries(File zip) throws IOException {
        Map<String, String> out = new TreeMap<>();
        try (ZipFile z = new ZipFile(zip)) {
            for (Enumeration<? extends ZipEntry> e = z.entries(); e.hasMoreElements(); ) {
                ZipEntry en = e.nextElement();
                if (!en.isDirectory()) out.put(en.getName(), en.getSize() + ":" + en.getCrc());
            }
        }
        return out;
    }

    /** Writes the files below dir, less the folders in skip, to zip. */
    static void write(File dir, List<File> skip, File zip) throws IOException {
        File part = new File(zip.getPath() + ".part");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(part))) {
            byte[] buf = new byte[64 * 1024];
            walk(dir, "", skip, (f, rel) -> {
                ZipEntry en = new ZipEntry(rel);
                en.setTime(f.lastModified());
                out.putNextEntry(en);
                try (InputStream in = new FileInputStream(f)) {
                    for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
                }
                out.closeEntry();
            });
        } catch (IOException e) {
            part.delete();
            throw e;
        }
        if (!part.renameTo(zip)) {
            part.delete();
            throw new IOException("cannot rename " + part + " to " + zip.getName());
        }
    }

    /**
     * Makes dir, less the folders in skip, hold just the files of from, a save zip or a save
     * folder: files from lacks go, the others are written over. Returns how many files it wrote.
     */
    static int restore(File from, File dir, List<File> skip) throws IOException {
        boolean zip = from.isFile();
        Map<String, String> want = zip ? entries(from) : entries(from, List.of());
        String inside = dir.getCanonicalPath() + File.separator;
        try (ZipFile z = zip ? new ZipFile(from) : null) {
            for (String rel : entries(dir, skip).keySet())
                if (!want.containsKey(rel)) Files.delete(new File(dir, rel).toPath());
            for (String rel : want.keySet()) {
                File to = new File(dir, rel);
                if (!to.getCanonicalPath().startsWith(inside)) throw new IOException("no save file: " + rel);
                to.getParentFile().mkdirs();
                try (InputStream in = zip ? z.getInputStream(z.getEntry(rel))
                        : new FileInputStream(new File(from, rel))) {
                    Files.copy(in, to.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        return want.size();
    }

    private interface Visit {
        void file(File f, String rel) throws IOException;
    }

    private static void walk(File dir, String prefix, List<File> skip, Visit visit) throws IOException {
        File[] children = dir.listFiles();
        if (children == null) return;
        java.util.Arrays.sort(children);
        for (File f : children) {
            if (skip.contains(f) || Files.isSymbolicLink(f.toPath())) continue;
            String rel = prefix + f.getName();
            if (f.isDirectory()) walk(f, rel + "/", skip, visit);
            else if (f.isFile()) visit.file(f, rel);
        }
    }

    private static long crc(File f) throws IOException {
        CRC32 crc = new CRC32();
        byte[] buf = new byte[64 * 1024];
        try (InputStream in = new FileInputStream(f)) {
            for (int n; (n = in.read(buf)) > 0; ) crc.update(buf, 0, n);
        }
        return crc.getValue();
    }
}
