package com.lordetra.android.presentain.helpers;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.lordetra.android.presentain.constants.Constants;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * File helpers: where a showcase's recorded audio lives, and what a picked presentation Uri points
 * at.
 *
 * A showcase's audio is recorded in parts, one per recording run, in the seminar's directory:
 * part 0 is <localId>.mp4 (or .3gp without AAC), part n is <localId>_<n>.mp4. Merging joins all
 * parts into part 0.
 */
public final class FileUtils {
    private static final String TAG = "FileUtils";

    private FileUtils() {
    }

    public static String getSeminarDirectoryPath(String seminarId) {
        return Constants.OUTPUT_DIR + seminarId;
    }

    public static String getShowcaseAudioPath(String seminarId, String localId, int index) {
        String extension = Constants.AAC_SUPPORTED ? ".mp4" : ".3gp";
        String name = index > 0 ? localId + "_" + index : localId;
        return getSeminarDirectoryPath(seminarId) + "/" + name + extension;
    }

    /**
     * The parts that exist on disk, in recording order, counting from part 0 up to the first
     * missing one.
     */
    public static List<String> getAudioPathsForShowcase(String seminarId, String localId) {
        List<String> paths = new ArrayList<String>();
        String path = getShowcaseAudioPath(seminarId, localId, 0);
        while (new File(path).exists()) {
            paths.add(path);
            path = getShowcaseAudioPath(seminarId, localId, paths.size());
        }
        return paths;
    }

    /**
     * Total size in bytes of all parts; 0 when nothing was recorded.
     */
    public static long calculateShowcaseAudioSize(String seminarId, String localId) {
        long size = 0;
        for (String path : getAudioPathsForShowcase(seminarId, localId)) {
            size += new File(path).length();
        }
        return size;
    }

    /**
     * Local file path of a file:// Uri, or of a content:// Uri whose provider tells it; null when
     * there is none.
     */
    public static String getPath(Context context, Uri uri) {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            return queryColumn(context, uri, MediaStore.MediaColumns.DATA);
        }
        return null;
    }

    /**
     * Display name a content:// Uri's provider gives for it, e.g. "Slides.pdf"; null otherwise.
     */
    public static String getFileNameFromASFUri(Context context, Uri uri) {
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            return queryColumn(context, uri, OpenableColumns.DISPLAY_NAME);
        }
        return null;
    }

    /**
     * Extension (without the dot) of the Uri's last path segment, e.g. "pdf"; null if it has none.
     */
    public static String getFileExtension(Uri uri) {
        String name = uri.getLastPathSegment();
        if (name == null) {
            return null;
        }
        int dot = name.lastIndexOf('.');
        if (dot < 0 || dot == name.length() - 1) {
            return null;
        }
        return name.substring(dot + 1);
    }

    /**
     * E.g. "application/pdf" gives "pdf"; null for an unknown type.
     */
    public static String getExtensionFromMimeType(String mimeType) {
        return MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
    }

    /**
     * Takes the extension with or without its dot ("pdf" or ".pdf"); null for an unknown one.
     */
    public static String getMimeTypeFromExtension(String extension) {
        if (extension == null) {
            return null;
        }
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(withoutDot(extension));
    }

    /**
     * The presentation formats the server accepts: pdf, ppt and pptx.
     */
    public static boolean isValidExtension(String extension) {
        String ext = withoutDot(extension);
        return ext.equals("pdf") || ext.equals("ppt") || ext.equals("pptx");
    }

    private static String withoutDot(String extension) {
        return extension.startsWith(".") ? extension.substring(1) : extension;
    }

    /**
     * A provider that does not know the column answers null or throws; both give null here.
     */
    private static String queryColumn(Context context, Uri uri, String column) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{column}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(column);
                if (index >= 0) {
                    return cursor.getString(index);
                }
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "query of " + column + " failed: " + e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }
}
