/*
 * Decides whether a path names an audio file by comparing its extension, ignoring case, with a
 * fixed list.
 */
package com.iflytek.util.io;

import java.util.Locale;

/**
 * Tells audio files apart by their extension.
 */
public final class AudioUtils {
    private static final String[] AUDIO_EXTENSIONS = {"pcm", "spx", "wav", "amr", "mp3", "aac", "ogg", "m4a"};

    public static boolean isAudio(String filePath) {
        String ext = FileUtils.getFileExtension(filePath);
        if (ext == null) {
            return false;
        }
        // Locale.US keeps the lowering independent of the device locale, so "MP3" matches "mp3".
        ext = ext.toLowerCase(Locale.US);
        for (String audio : AUDIO_EXTENSIONS) {
            if (audio.equals(ext)) {
                return true;
            }
        }
        return false;
    }
}
