package com.lordetra.android.presentain.helpers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Connection check and YouTube helpers, shared through one instance bound to the application
 * context.
 */
public class InternetUtil {
    private static final String LOG_TAG = "InternetUtil";

    private static final Pattern RTSP_URL = Pattern.compile("url=['\"](rtsp://[^'\"]+)['\"]");

    private static InternetUtil instance;

    private final Context mContext;

    private InternetUtil(Context context) {
        mContext = context;
    }

    public static synchronized InternetUtil getInstance(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.mContext != app) {
            instance = new InternetUtil(app);
        }
        return instance;
    }

    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Thumbnail image of the video named by the "v" parameter of a watch URL.
     */
    public String getUrlVideoThumbnail(String youtubeUrl) {
        return "http://img.youtube.com/vi/" + getVideoId(youtubeUrl) + "/0.jpg";
    }

    /**
     * Blocking: reads the video's entry from the YouTube data feed and returns its first RTSP
     * stream URL. On any failure the watch URL itself is returned; it contains no "rtsp", which
     * callers take as "video unavailable".
     */
    public String getUrlVideoRTSP(String youtubeUrl) {
        try {
            URL url = new URL("http://gdata.youtube.com/feeds/api/videos/" + getVideoId(youtubeUrl) + "?v=2");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                StringBuilder body = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    body.append(line);
                }
                reader.close();
                Matcher matcher = RTSP_URL.matcher(body);
                if (matcher.find()) {
                    return matcher.group(1).replace("&amp;", "&");
                }
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "rtsp url not resolved: " + e.getMessage());
        }
        return youtubeUrl;
    }

    private String getVideoId(String youtubeUrl) {
        return Uri.parse(youtubeUrl).getQueryParameter("v");
    }
}
