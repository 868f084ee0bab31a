/*
 * Static helpers for the downloader. They format sizes and durations for display, report the free
 * space on a filesystem, and pick the base server URL by timing a connection to each candidate.
 */
package custom.downloader;

import android.content.Context;
import android.os.StatFs;
import android.os.SystemClock;

import global.utility.AppUtility;

import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

public class Helper {
    /**
     * Uses 1024-based units with at most two decimals, e.g. 1536 gives "1.5 KB" and 500 gives "500
     * byte".
     */
    public static String bytesToHuman (long size)
    {
        long Kb = 1  * 1024;
        long Mb = Kb * 1024;
        long Gb = Mb * 1024;
        String text = "";

        if (size < Kb)                  text = new DecimalFormat("#.##").format((double) size) + " byte";
        if (size >= Kb && size < Mb)    text = new DecimalFormat("#.##").format((double) size / Kb) + " KB";
        if (size >= Mb && size < Gb)    text = new DecimalFormat("#.##").format((double) size / Mb) + " MB";
        if (size >= Gb)                 text = new DecimalFormat("#.##").format((double) size / Gb) + " GB";

        return text;
    }

    public static long getAvailableBytes(String path) {
        StatFs stat = new StatFs(path);
        // Both values are widened before multiplying, so the product of block count and block size
        // on a large volume cannot overflow int.
        return (long) stat.getAvailableBlocks() * (long) stat.getBlockSize();
    }

    /**
     * Returns the milliseconds needed to open a connection, with a 2 s connect timeout.
     */
    private static long getConnectionLatency(String url) {
        try {
            long time = SystemClock.uptimeMillis();
            URL u = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) u.openConnection();
            connection.setConnectTimeout(2 * 1000);
            connection.connect();
            time = SystemClock.uptimeMillis() - time;
            connection.disconnect();
            return time;

        } catch (Exception e) {
            e.printStackTrace();
            // An unreachable server ranks last.
            return Integer.MAX_VALUE;
        }
    }

    public static String getServerUrl(Context context) {
        String bestUrl          = "";
        int bestServerIndex     = -1;
        long bestServerLatency  = 0;
        long serverLatency      = 0;
        ArrayList<String> servers = AppUtility.getServerList(context);

        if (servers.size() == 1)
            bestUrl = servers.get(0);
        else if (servers.size() > 1) {
            // pick the server with the lowest connection latency
            for (int i = 0; i < servers.size(); i++) {
                serverLatency = getConnectionLatency(servers.get(i));

                // The first server is always taken, a tie keeps the earlier one, and a reachable
                // server always beats an unreachable one. An empty list yields "".
                if (bestServerIndex < 0 || serverLatency < bestServerLatency) {
                    bestServerIndex     = i;
                    bestServerLatency   = serverLatency;
                }
            }

            bestUrl = servers.get(bestServerIndex);
        }

        return bestUrl;
    }

    public static String timeToHuman(long millis) {
        long second = 1000L;
        long minute = second * 60L;
        long hour   = minute * 60L;
        String text = "";
        // Less the zone offset, so the fields read as a duration.
        Date date   = new Date(millis - TimeZone.getDefault().getOffset(millis));

        // Shows only the largest unit: seconds and minutes taken from Date fields, hours counted
        // whole, so 25 hours give "25 h". Example: 45,000 ms gives "45 s".
        if (millis < minute)                  text = new SimpleDateFormat("ss").format(date) + " s";
        // Shows only the minutes field, so 90,000 ms gives "01 m" and the seconds are dropped.
        if (millis >= minute && millis < hour)          text = new SimpleDateFormat("mm").format(date) + " m";
        // Hours are padded to at least two digits, e.g. 3 hours gives "03 h".
        if (millis >= hour)                           text = new DecimalFormat("00").format(millis / hour) + " h";

        return text;
    }
}
