package app.checklist.core.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import app.resources.StringIds;

import com.dravanex.checklist.helper.FileProviderHelper;

import java.io.File;
import java.util.Locale;

/**
 * Offers a file of the app to other apps (mail, messengers, file managers) through the system's
 * share chooser; the file goes out as a content URI of the app's FileProvider.
 */
public final class FileShare {

    private FileShare() {
    }

    /** The share intent for the file, or null when the file cannot be handed out. */
    public static Intent buildIntent(Activity activity, File file) {
        if (file == null || !file.exists()) {
            return null;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        Uri uri = FileProviderHelper.toUri(activity, file, intent);
        if (uri == null) {
            return null;
        }
        intent.setType(mimeType(file));
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.putExtra(Intent.EXTRA_SUBJECT, file.getName());
        return intent;
    }

    public static void share(Activity activity, File file) {
        Intent intent = buildIntent(activity, file);
        if (intent == null) {
            Toast.makeText(activity, activity.getString(StringIds.android_meldet) + " " + activity.getString(StringIds.cannot_write_file), Toast.LENGTH_LONG).show();
            return;
        }
        activity.startActivity(Intent.createChooser(intent, activity.getString(StringIds.senden_an)));
    }

    private static String mimeType(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        String type = null;
        if (dot >= 0) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase(Locale.ROOT));
        }
        if (type == null && name.toLowerCase(Locale.ROOT).endsWith(".xml")) {
            type = "text/xml";
        }
        return type != null ? type : "application/octet-stream";
    }
}
