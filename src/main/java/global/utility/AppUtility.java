/*
 * Looks up app resources by name at runtime instead of through generated R constants.
 */
package global.utility;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Resource look-ups by name in the app's package.
 */
public class AppUtility {
    public static int getResourceIdentifier(Context context, String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    /**
     * The download servers, from the string-array resource download_servers.
     */
    public static ArrayList<String> getServerList(Context context) {
        // getIdentifier yields 0 when no such array exists, and getStringArray then throws
        // Resources.NotFoundException; copying into an ArrayList makes the fixed-size asList
        // result growable.
        int id = getResourceIdentifier(context, "download_servers", "array");
        return new ArrayList<String>(Arrays.asList(context.getResources().getStringArray(id)));
    }
}
