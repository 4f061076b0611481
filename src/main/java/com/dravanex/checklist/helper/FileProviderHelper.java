package com.dravanex.checklist.helper;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * Content URIs for the app's own files (the FileProvider of the manifest, paths in
 * res/xml/file_paths.xml), so that other apps may open them.
 */
public class FileProviderHelper {

    /** The authority of the provider entry in AndroidManifest.xml. */
    public static final String AUTHORITY = "com.dravanex.checklist.fileprovider";

    /**
     * The content URI of the file, or null when the file lies outside the shared folders. The
     * intent, when given, gets read and write permission on that URI.
     */
    public static Uri toUri(Context context, File file, Intent intent) {
        try {
            Uri uri = FileProvider.getUriForFile(context, AUTHORITY, file);
            if (intent != null) {
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
            return uri;
        } catch (IllegalArgumentException e) {
            new Logger(FileProviderHelper.class).error("toUri " + file, e);
            return null;
        }
    }
}
