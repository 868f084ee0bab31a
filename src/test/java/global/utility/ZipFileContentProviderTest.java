/*
 * Checks, under Robolectric, that the content provider at authority
 * com.my.evolution.zipfilecontentprovider serves entries from the zips in the app's OBB folder.
 * The zip helper writes test archives, and read opens a content URI through the ContentResolver
 * and returns its bytes as text. The single test writes a main zip and a patch zip, then expects
 * each path to give its text or a FileNotFoundException.
 */
package global.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ZipFileContentProviderTest {
    /**
     * entries alternates entry name and entry text, so it must have an even length; for example
     * ("a.txt", "hi") writes one entry, a.txt, holding hi.
     */
    static void zip(File file, String... entries) throws Exception {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (int i = 0; i < entries.length; i += 2) {
                out.putNextEntry(new ZipEntry(entries[i]));
                out.write(entries[i + 1].getBytes());
            }
        }
    }

    private static String read(ContentResolver resolver, String path) throws Exception {
        try (InputStream in = resolver.openInputStream(Uri.parse("content://com.my.evolution.zipfilecontentprovider/" + path))) {
            return new String(in.readAllBytes());
        }
    }

    /** Every zip in the OBB folder is read; a patch file's entry replaces main's. */
    @Test
    public void servesEntriesOfTheExpansionZips() throws Exception {
        ShadowEnvironment.addExternalDir("sdcard");
        Context context = RuntimeEnvironment.getApplication();
        zip(new File(context.getObbDir(), "main.1.com.my.evolution.zip"), "video/intro.mp4", "main intro", "video/end.mp4", "end");
        // intro.mp4 is in both zips with different text, while end.mp4 is only in main, so the
        // asserts below expect the patch zip's copy to win without hiding main's other entries.
        zip(new File(context.getObbDir(), "patch.2.com.my.evolution.zip"), "video/intro.mp4", "patched intro");
        ContentResolver resolver = context.getContentResolver();
        assertEquals("end", read(resolver, "video/end.mp4"));
        assertEquals("patched intro", read(resolver, "video/intro.mp4"));
        // A path that is in neither zip is expected to make openInputStream throw
        // FileNotFoundException.
        assertThrows(FileNotFoundException.class, () -> read(resolver, "video/none.mp4"));
    }
}
