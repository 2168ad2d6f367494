package com.dradania.move.video_editor.video.videoeditor.utils;

import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads when a photo or a video was taken, as the file records it.
 */
public class MediaMetadataUtil {

    private MediaMetadataUtil() {
    }

    /**
     * An image gives its EXIF date ("yyyy:MM:dd HH:mm:ss", the original date first), a video its
     * container date (for example "20240102T030405.000Z"). The result is "" when the file has none.
     */
    public static String getCreationTime(String path, boolean isImage) throws IOException {
        String time;
        if (isImage) {
            ExifInterface exif = new ExifInterface(path);
            time = exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL);
            if (time == null) {
                time = exif.getAttribute(ExifInterface.TAG_DATETIME);
            }
        } else {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(path);
                time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
            } finally {
                retriever.release();
            }
        }
        return time == null ? "" : time;
    }
}
