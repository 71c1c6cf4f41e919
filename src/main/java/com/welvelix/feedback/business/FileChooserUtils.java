package com.welvelix.feedback.business;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import java.io.File;

/**
 * Opens the system chooser for an image and turns the Uri it returns into a local file.
 */
public class FileChooserUtils {

    private static final String AUTHORITY_MEDIA_DOCUMENTS = "com.android.providers.media.documents";

    public static Intent createGetImageContentIntent() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        return intent;
    }

    /**
     * Handles file Uris, media store Uris and the media documents provider's image Uris ("image:"
     * plus the media store id). Returns null for any other Uri, or when the media store has no
     * file path for it.
     */
    public static File getFile(Context context, Uri uri) {
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return new File(uri.getPath());
        }
        if (!"content".equalsIgnoreCase(uri.getScheme())) {
            return null;
        }

        Uri mediaUri = uri;
        if (DocumentsContract.isDocumentUri(context, uri) && AUTHORITY_MEDIA_DOCUMENTS.equals(uri.getAuthority())) {
            String mediaId = DocumentsContract.getDocumentId(uri).split(":")[1];
            mediaUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Long.parseLong(mediaId));
        }

        String path = null;
        try (Cursor cursor = context.getContentResolver().query(mediaUri,
                new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                path = cursor.getString(0);
            }
        } catch (Exception e) {
            // A provider without a data column, or one that refuses the query, gives no file.
        }
        return path != null ? new File(path) : null;
    }
}
