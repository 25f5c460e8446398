package com.iflytek.util.io;

import android.content.Context;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * File, asset and byte-array helpers. Readers return null on any failure.
 */
public final class FileUtils {

    /**
     * Opens a UTF-8 writer on the file, creating its parent folders; null if it cannot be opened.
     */
    public static PrintWriter openPrintWriter(File file, boolean append) {
        try {
            File parent = file.getParentFile();
            if (parent != null && !parent.exists()) {
                // A failed mkdirs shows up as the open below throwing, which gives null.
                parent.mkdirs();
            }
            // With append false an existing file is truncated.
            return new PrintWriter(new OutputStreamWriter(new FileOutputStream(file, append),
                    StandardCharsets.UTF_8));
        } catch (IOException e) {
            return null;
        }
    }

    public static String readAsset(Context context, String name) {
        try {
            byte[] data = readStream(context.getAssets().open(name));
            return new String(data, StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    public static String readTextAt(String path) {
        byte[] data = readFileBytesAt(path);
        return data == null ? null : new String(data, StandardCharsets.UTF_8);
    }

    public static byte[] readFileBytesAt(String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        try {
            // readStream closes the stream; a missing file throws FileNotFoundException, so null.
            return readStream(new FileInputStream(path));
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * All bytes of the stream, which is closed afterwards.
     */
    public static byte[] readStream(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            // Closed even when a read throws; the read's exception still reaches the caller.
            in.close();
        }
    }

    /**
     * Overwrites the file with data, creating its parent folders.
     */
    public static boolean saveBytes(byte[] data, String path) {
        // An empty array is still written, leaving an empty file.
        if (data == null || TextUtils.isEmpty(path)) {
            return false;
        }
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        try (FileOutputStream out = new FileOutputStream(file, false)) {
            out.write(data);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Creates the folder and an empty file named name in it, unless they already exist.
     */
    public static boolean ensureFileInDir(String dir, String name) {
        if (TextUtils.isEmpty(dir) || TextUtils.isEmpty(name)) {
            return false;
        }
        File folder = new File(dir);
        if (!folder.exists() && !folder.mkdirs()) {
            return false;
        }
        File file = new File(folder, name);
        try {
            // true when the file was already there; nothing is overwritten.
            return file.exists() || file.createNewFile();
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean fileExists(String path) {
        return !TextUtils.isEmpty(path) && new File(path).exists();
    }

    /**
     * A new array holding len bytes of src from offset from.
     */
    public static byte[] copyRange(byte[] src, int from, int len) {
        // len is not checked against src: past the end the copy is padded with zeros, e.g. 4
        // bytes, from 2, len 5 gives 2 bytes then 3 zeros.
        return Arrays.copyOfRange(src, from, from + len);
    }

    /**
     * a followed by b; either may be null (a is null on the first of a run of calls).
     */
    public static byte[] concat(byte[] a, byte[] b) {
        if (a == null) {
            // Copied, so the result never shares b.
            return b == null ? null : b.clone();
        }
        if (b == null) {
            // Here the result is a itself, not a copy.
            return a;
        }
        // e.g. 3 + 2 bytes give a 5-byte array with b starting at index 3.
        byte[] result = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }

    /**
     * The extension after the name's last dot, without the dot; "" when there is none.
     */
    public static String getFileExtension(String name) {
        if (name == null) {
            return null;
        }
        int dot = name.lastIndexOf('.');
        // A dot before the last separator belongs to a folder: "/a.b/c" gives "", "song.MP3" gives
        // "MP3", ".rc" gives "rc".
        if (dot < 0 || dot < name.lastIndexOf(File.separatorChar)) {
            return "";
        }
        return name.substring(dot + 1);
    }

    public static String removeExtension(String name) {
        if (name == null) {
            return null;
        }
        int dot = name.lastIndexOf('.');
        // Same rule: "/d/song.mp3" gives "/d/song", "/a.b/c" stays as it is.
        if (dot < 0 || dot < name.lastIndexOf(File.separatorChar)) {
            return name;
        }
        return name.substring(0, dot);
    }

    /**
     * A path without extension for which neither path.ext nor path + dotTempExt exists:
     * "/d/song", then "/d/song-1", "/d/song-2", ...
     */
    public static String findAvailableName(String pathNoExt, String ext, String dotTempExt) {
        // ext comes without its dot, dotTempExt with it.
        String suffix = TextUtils.isEmpty(ext) ? "" : "." + ext;
        String temp = dotTempExt == null ? "" : dotTempExt;
        String candidate = pathNoExt;
        // Tries pathNoExt itself first; i has no upper bound.
        for (int i = 1; new File(candidate + suffix).exists()
                || new File(candidate + temp).exists(); i++) {
            candidate = pathNoExt + "-" + i;
        }
        return candidate;
    }
}
