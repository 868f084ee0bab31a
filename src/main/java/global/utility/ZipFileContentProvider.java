/*
 * Serves files packed inside the expansion zips to any component that opens a content URI, such as
 * a video player. Only openFile does real work: it looks the entry up in every zip, extracts it to
 * the cache, and hands back a read-only descriptor. The query, insert, update and delete methods
 * answer null or 0.
 */
package global.utility;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Read-only provider of the entries in the app's expansion zip files (the .zip files in its OBB
 * folder). The URI's path names the entry, e.g. content://&lt;authority&gt;/video/intro.mp4.
 */
public class ZipFileContentProvider extends ContentProvider {
    private static final String AUTHORITY = "com.my.evolution.zipfilecontentprovider";

    public String getAuthority() {
        return AUTHORITY;
    }

    @Override
    public boolean onCreate() {
        // No setup is needed, since openFile lists the OBB folder afresh on every call.
        return true;
    }

    /**
     * Copies the entry to a cache file, so that a player can seek in it, and opens that file.
     * Files are read in name order, so an entry in a patch file replaces the one in main.
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // For /video/intro.mp4 the entry is video/intro.mp4 and the cache file is video_intro.mp4,
        // flattened so no subfolder has to exist.
        String name = uri.getPath().substring(1);
        File out = new File(getContext().getCacheDir(), name.replace('/', '_'));
        boolean found = false;
        File[] files = getContext().getObbDir().listFiles();
        // A missing OBB folder leaves files null, which ends in the not-found exception below.
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) {
                if (!file.getName().endsWith(".zip")) continue;
                try (ZipFile zip = new ZipFile(file)) {
                    ZipEntry entry = zip.getEntry(name);
                    if (entry == null) continue;
                    InputStream input = zip.getInputStream(entry);
                    // Each later zip that holds the entry truncates and rewrites the same cache
                    // file, so the last one in sort order wins.
                    OutputStream output = new FileOutputStream(out);
                    byte[] data = new byte[8192];
                    for (int count; (count = input.read(data)) != -1; ) output.write(data, 0, count);
                    output.close();
                    found = true;
                } catch (IOException e) {
                    // A zip that cannot be read fails the whole open, even if another zip holds
                    // the entry.
                    throw new FileNotFoundException(file + ": " + e);
                }
            }
        }
        if (!found) throw new FileNotFoundException(name);
        // The mode argument is ignored; the descriptor is always read-only.
        ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(out, ParcelFileDescriptor.MODE_READ_ONLY);
        // The open descriptor keeps the data readable after the file is gone.
        out.delete();
        return descriptor;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
