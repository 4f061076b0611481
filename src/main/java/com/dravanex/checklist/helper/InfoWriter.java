package com.dravanex.checklist.helper;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * The info file ("info." + FileStorage.infoExtension) that goes into an export zip: lines of
 * key=value naming the app package and the database version of the export, followed by the
 * edition's settings text. An import reads it back with {@link #read(InputStream)} and refuses a
 * zip of another package or of a newer database.
 */
public class InfoWriter {
    public static final String KEY_PACKAGE = "package";
    public static final String KEY_VERSION = "version";

    /** The edition's settings (AppSettings.getSettingsInfo), written after the two keys. */
    public String settings;

    /** The database version the exported data was written with. */
    public int version;

    public String build(Context context) {
        StringBuilder sb = new StringBuilder();
        sb.append(KEY_PACKAGE).append('=').append(context.getPackageName()).append('\n');
        sb.append(KEY_VERSION).append('=').append(version).append('\n');
        if (settings != null) {
            sb.append(settings);
        }
        return sb.toString();
    }

    /** The keys of an info file; the stream is not closed. */
    public static Properties read(InputStream in) throws IOException {
        Properties properties = new Properties();
        properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        return properties;
    }
}
