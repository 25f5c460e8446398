/*
 * Compresses and decompresses byte arrays in gzip format, and builds or extracts zip archives on
 * disk. Zip creation walks the source recursively through addToZip, naming each entry by its path
 * below the source, and deletes the destination when any step fails. Extraction goes through
 * unZipFiltered. It writes each entry under the target directory, skips entries that match an
 * optional filter anchored at the first entry's top-level folder, and drops entries whose
 * canonical path would leave that directory. I/O failures come back as null or false rather than
 * as thrown exceptions, and the class keeps no state between calls.
 */
package com.iflytek.util.data;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public final class ZipUtils {
    private ZipUtils() {
    }

    /**
     * Returns null for null input or on an I/O error. An empty array still yields a valid gzip
     * header and trailer. finish() must run before toByteArray so that the remaining deflate
     * output and the trailer reach bos; otherwise the bytes would be truncated.
     */
    public static byte[] gZip(byte[] data) {
        byte[] b = null;
        if (data == null)
            return b;

        ByteArrayOutputStream bos = null;
        GZIPOutputStream gzip = null;
        try {
            int len = data.length;
            bos = new ByteArrayOutputStream(len);
            gzip = new GZIPOutputStream(bos);
            gzip.write(data, 0, len);
            gzip.finish();
            b = bos.toByteArray();
        } catch (IOException e) {
        } catch (java.lang.NumberFormatException e) {

        } finally {
            if (gzip != null) {
                try {
                    gzip.close();
                } catch (IOException e) {
                }
            }

            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException e) {
                }
            }
        }

        return b;
    }

    /**
     * Reads the inflated data in 8 KB chunks until read returns -1. Input without a gzip header
     * makes the constructor throw, and corrupt or truncated input fails in read; both return null.
     * Partial output is never returned, because b is only assigned after the loop finishes.
     */
    public static byte[] unGZip(byte[] data) {
        byte[] b = null;
        if (data == null) {
            return b;
        }

        ByteArrayInputStream bis = null;
        ByteArrayOutputStream bos = null;
        GZIPInputStream gzip = null;
        try {
            bis = new ByteArrayInputStream(data);
            gzip = new GZIPInputStream(bis);
            bos = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int len = 0;
            while ((len = gzip.read(buf)) != -1) {
                bos.write(buf, 0, len);
            }
            bos.flush();
            b = bos.toByteArray();
        } catch (IOException e) {
        } finally {
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException e) {
                }
            }

            if (bis != null) {
                try {
                    bis.close();
                } catch (IOException e) {
                }
            }

            if (gzip != null) {
                try {
                    gzip.close();
                } catch (IOException e) {
                }
            }
        }

        return b;
    }

    /**
     * Extracts everything and returns the first entry's top-level name, or null.
     */
    public static String unZip(String fromZipFile, String toFileDir) {
        return unZip(fromZipFile, toFileDir, null);
    }

    /**
     * Returns true only when every file was added. A regular file becomes one entry named after
     * itself. For a directory, its children go at the archive root, so the directory's own name is
     * not a prefix: source "a" holding "b/c.txt" yields entry "b/c.txt". A missing source returns
     * false before anything is created.
     */
    public static boolean zip(String srcPath, String destZipFile) {
        boolean result = false;
        File srcFile = new File(srcPath);
        if (!srcFile.exists()) {
            return result;
        }

        OutputStream outStream = null;
        BufferedOutputStream bos = null;
        ZipOutputStream zipStream = null;
        try {
            File dstFile = new File(destZipFile);
            File parentDir = dstFile.getParentFile();
            // Parent folders are created so that a new destination path can be opened. The mkdirs
            // result is not checked; a failure shows up as an IOException when the stream opens.
            if (parentDir != null && !parentDir.exists()) {
                parentDir.mkdirs();
            }

            outStream = new FileOutputStream(destZipFile);
            bos = new BufferedOutputStream(outStream, 8192);
            zipStream = new ZipOutputStream(bos);
            if (!srcFile.isFile()) {
                File files[] = srcFile.listFiles();
                // listFiles returns null when the directory cannot be read; that, like an empty
                // directory, leaves result false, so the archive is deleted.
                for (int i = 0; files != null && i < files.length; ++i) {
                    result = addToZip(files[i], "", zipStream);
                    if (!result)
                        break;
                }
            } else {
                result = addToZip(srcFile, "", zipStream);
            }
        } catch (IOException e) {
            result = false;

        } finally {
            // Closing zipStream writes the archive's central directory and closes the streams it
            // wraps, so the two closes after it act on streams that are already closed.
            if (zipStream != null) {
                try {
                    zipStream.close();
                } catch (IOException e) {
                }
            }

            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException e) {
                }
            }

            if (outStream != null) {
                try {
                    outStream.close();
                } catch (IOException e) {
                }
            }

            // a failed archive is not left behind
            if (!result) {
                File dstFile = new File(destZipFile);
                if (dstFile.exists()) {
                    dstFile.delete();
                }
            }
        }

        return result;
    }

    /**
     * Entries use "/" as the separator, since zip names use it on every platform. A directory adds
     * its own name and "/" to the prefix: prefix "" and directory "b" holding "c.txt" give
     * "b/c.txt". The walk stops at the first child that fails.
     */
    private static boolean addToZip(File file, String relativeName, ZipOutputStream zipStream) {
        boolean result = false;
        if (file.isDirectory()) {
            File files[] = file.listFiles();
            // An empty subdirectory counts as success, but it produces no entry, so it does not
            // appear in the archive; one that cannot be read fails the zip.
            if (files == null) {
                return false;
            }
            // Starts true so that a directory with no children counts as success.
            result = true;
            for (int i = 0; i < files.length; ++i) {
                result = addToZip(files[i], relativeName + file.getName() + "/", zipStream);
                if (!result)
                    break;
            }

        } else {
            InputStream inStream = null;
            byte[] buffer = new byte[8192];
            int len;
            try {
                inStream = new FileInputStream(file);
                ZipEntry zipFile = new ZipEntry(relativeName + file.getName());
                // The entry is opened only after the source file opened, so an unreadable file
                // adds no half-written entry.
                zipStream.putNextEntry(zipFile);
                while ((len = inStream.read(buffer)) != -1) {
                    zipStream.write(buffer, 0, len);
                }
                zipStream.closeEntry();
                result = true;
            } catch (IOException e) {
                result = false;
            } finally {
                if (inStream != null) {
                    try {
                        inStream.close();
                    } catch (IOException e) {
                    }
                }

            }
        }

        return result;
    }

    /**
     * Extracts the archive, skipping entries whose path contains the filter
     * (taken relative to the first entry's top-level folder). Returns that
     * top-level name, or null on failure.
     */
    private static String unZipFiltered(String fromZipFile, String toFileDir, String filter) {
        if (fromZipFile == null || toFileDir == null)
            return null;

        // Set once from the first entry, and returned as the result.
        String firstEntryName = null;
        byte[] buffer = new byte[8192];
        int len;
        // Ensures that appending an entry name forms a child path, for example "out" and
        // "dir/a.txt" become "out/dir/a.txt".
        if (!toFileDir.endsWith(File.separator)) {
            toFileDir += File.separator;
        }

        FileInputStream fis = null;
        BufferedInputStream bis = null;
        ZipInputStream zis = null;
        try {
            fis = new FileInputStream(fromZipFile);
            bis = new BufferedInputStream(fis);
            zis = new ZipInputStream(bis);
            boolean isFirstFile = true;
            for (ZipEntry entry; (entry = zis.getNextEntry()) != null; ) {
                String entryName = entry.getName();
                // With "/" as the separator, the first entry "proj/src/A.java" gives "proj", and a
                // root-level "readme" gives "readme". A filter "build" then becomes "proj/build",
                // which is matched against every later entry name, including the first entry's
                // own.
                if (isFirstFile) {
                    int idx = entryName.indexOf(File.separator);
                    if (idx >= 0) {
                        firstEntryName = entryName.substring(0, idx);
                    } else {
                        firstEntryName = entryName;
                    }
                    isFirstFile = false;
                    if (filter != null) {
                        filter = firstEntryName + File.separator + filter;
                    }
                }

                // Plain substring test, so "proj/build" also skips "proj/buildtools/x".
                if (filter != null && entryName.contains(filter)) {
                    continue;
                }

                File outFile = new File((new StringBuilder()).append(toFileDir).append(entryName)
                        .toString());
                // Entries that resolve outside toFileDir after canonicalization, such as "../x",
                // are skipped without stopping the extraction.
                if (!isWithinDir(new File(toFileDir), outFile)) {
                    continue;
                }
                // Directory entries only create folders. Parents are also made below, for archives
                // that have no explicit directory entries.
                if (entry.isDirectory()) {
                    outFile.mkdirs();
                    continue;
                }
                if (!outFile.getParentFile().exists()) {
                    outFile.getParentFile().mkdirs();
                }

                BufferedOutputStream bos = null;
                OutputStream fos = null;
                try {
                    fos = new FileOutputStream(outFile);
                    bos = new BufferedOutputStream(fos, 8192);
                    // read returns -1 at the end of the current entry, not the end of the archive,
                    // so only this entry's bytes are copied.
                    while ((len = zis.read(buffer)) != -1) {
                        bos.write(buffer, 0, len);
                    }
                    bos.flush();
                } catch (IOException e) {
                    // A write failure returns null at once. The finally blocks still close this
                    // file and the archive streams, and files extracted earlier stay on disk.
                    return null;
                } finally {
                    if (bos != null) {
                        try {
                            bos.close();
                        } catch (IOException e) {
                        }
                    }

                    if (fos != null) {
                        try {
                            fos.close();
                        } catch (IOException e) {
                        }
                    }
                }
            }

        } catch (IOException e) {
            // A failure opening or reading the archive, or resolving a canonical path, yields
            // null. Files written before the failure remain.
            firstEntryName = null;
        } finally {
            if (zis != null) {
                try {
                    zis.close();
                } catch (IOException e) {
                }
            }

            if (bis != null) {
                try {
                    bis.close();
                } catch (IOException e) {
                }
            }

            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                }
            }
        }
        // An archive with no entries also returns null.
        return firstEntryName;
    }

    public static String unZip(String fromZipFile, String toFileDir, String filter) {
        return unZipFiltered(fromZipFile, toFileDir, filter);
    }

    /**
     * Canonical paths resolve ".", ".." and symbolic links before the prefix test. The exact match
     * accepts an entry that names the directory itself. The appended separator keeps base "/out"
     * from accepting "/outside/x".
     */
    private static boolean isWithinDir(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath();
        String path = file.getCanonicalPath();
        if (path.equals(base)) {
            return true;
        }
        if (!base.endsWith(File.separator)) {
            base += File.separator;
        }
        return path.startsWith(base);
    }

}
