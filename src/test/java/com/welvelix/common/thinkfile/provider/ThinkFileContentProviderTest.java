/*
 * Checks that a query on the provider's authority, the package name plus ".thinkfile", makes
 * Android create the provider from its manifest entry. The query itself returns null, and
 * afterwards ContextHolder holds the application context.
 */
package com.welvelix.common.thinkfile.provider;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.net.Uri;

import androidx.test.core.app.ApplicationProvider;

import com.welvelix.common.thinkfile.ContextHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ThinkFileContentProviderTest {

    @Test
    public void theProviderDeclaredInTheManifestKeepsTheApplicationContextAndServesNoData() {
        Application app = ApplicationProvider.getApplicationContext();
        // The first use of its authority creates the provider from its manifest entry.
        assertNull(app.getContentResolver().query(
                Uri.parse("content://" + app.getPackageName() + ".thinkfile/any"), null, null, null, null));
        // assertSame requires the very same application object, not merely an equal context.
        assertSame(app, ContextHolder.Companion.getInstance().getContext());
    }
}
