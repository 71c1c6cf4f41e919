/*
 * Checks that a recovered file in the deep-recovery folder can be reached through both content URI
 * authorities the app uses: one for opening a found document in another app and the library's one
 * for sharing. For each URI, a query must answer with the file's name and size. A second test
 * reports the SDK level as Android 9 and checks that the shared URI is a content URI. setUp
 * empties FileProvider's static root cache so that each test's new storage root is read again.
 */
package com.melbenex.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.OpenableColumns;

import androidx.core.content.FileProvider;
import androidx.test.core.app.ApplicationProvider;

import com.melbenex.data.bean.Document;
import com.melbenex.util.PathHelper;
import com.melbenex.util.RecoveryFileUtils;
import com.welvelix.common.util.AndroidUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FRFileProviderTest {

    private final Application app = ApplicationProvider.getApplicationContext();

    @Before
    public void setUp() {
        // FileProvider keeps each authority's roots for the process; every test here has a new
        // storage root
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    @Test
    public void aRecoveredFileIsServedUnderBothAuthorities() throws IOException {
        // The file must exist with real bytes, because the provider's query reads its size from
        // disk and the test compares that size with content.length.
        File dir = PathHelper.INSTANCE.getRecoveredDeepRecoveryDir();
        dir.mkdirs();
        File recovered = new File(dir, "report.pdf");
        byte[] content = "%PDF-1.4 recovered".getBytes();
        Files.write(recovered.toPath(), content);

        // Opening a found document in another app: <application id>.frfileprovider
        RecoveryFileUtils.INSTANCE.startFileWithMimeType(app, new Document(3, "PDF", recovered.getName(),
                recovered.getPath(), content.length, recovered.lastModified()));
        Intent view = shadowOf(app).getNextStartedActivity();
        Uri documentUri = view.getData();
        // The expected URI puts the file's path under the external_storage root name, so the
        // recovered folder is DCIM/MelbeNex on external storage.
        assertEquals(Uri.parse("content://" + app.getPackageName() + ".frfileprovider/external_storage/DCIM/MelbeNex/report.pdf"), documentUri);
        assertEquals("application/pdf", view.getType());

        // Sharing a file from the library: <application id>.core.fileProvider
        Uri sharedUri = AndroidUtils.getFileUri(app, recovered);
        assertEquals(app.getPackageName() + ".core.fileProvider", sharedUri.getAuthority());

        // Each authority resolves its URI to the recovered file.
        for (Uri uri : new Uri[]{documentUri, sharedUri}) {
            // A null projection makes FileProvider return its default columns, the display name
            // and the size, in a single row.
            try (Cursor cursor = app.getContentResolver().query(uri, null, null, null, null)) {
                assertTrue(cursor.moveToFirst());
                assertEquals("report.pdf", cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
                assertEquals(content.length, cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
            }
        }
    }

    @Test
    public void aFileSharedOnAndroid7To9IsAContentUri() {
        File recovered = new File(PathHelper.INSTANCE.getRecoveredDeepRecoveryDir(), "photo.jpg");
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is read at run time by the code under test, so it is changed by reflection and
        // restored in finally. Without that, later tests in the same JVM would see API 28.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        try {
            // A file:// Uri handed to another app throws FileUriExposedException from Android 7.0.
            assertEquals("content", AndroidUtils.getFileUri(app, recovered).getScheme());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
