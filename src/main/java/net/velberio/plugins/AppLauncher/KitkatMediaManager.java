package net.velberio.plugins.AppLauncher;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

public class KitkatMediaManager {

    /**
     * Returns the file-system path of an image: the path of a plain path or a file: Uri, and the
     * _data column that the content resolver gives for a content: Uri
     */
    public static String getPath(Context context, Uri uri) {
        // A plain path has a null scheme, which equalsIgnoreCase rejects, so it falls through to
        // getPath().
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            String[] projection = {MediaStore.MediaColumns.DATA};
            try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    // Throws IllegalArgumentException if the provider's cursor has no _data
                    // column.
                    return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
                }
            }
            // Reached when the provider returns no cursor or an empty one.
            return null;
        }
        return uri.getPath();
    }
}
