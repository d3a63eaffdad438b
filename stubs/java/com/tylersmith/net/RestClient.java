// Stand-in for RestClient of com.tylersmith.net (a snippet never published to a registry): one
// HTTP request over HttpURLConnection, keeping the response code and body.
package com.tylersmith.net;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class RestClient {

    private final String mUrl;
    private int mResponseCode;
    private String mResponse;

    public RestClient(String url) {
        mUrl = url;
    }

    public void execute(RequestMethod method) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(mUrl).openConnection();
        try {
            connection.setRequestMethod(method.name());
            mResponseCode = connection.getResponseCode();
            InputStream in = mResponseCode < 400 ? connection.getInputStream() : connection.getErrorStream();
            mResponse = in == null ? null : read(in);
        } finally {
            connection.disconnect();
        }
    }

    public int getResponseCode() {
        return mResponseCode;
    }

    public String getResponse() {
        return mResponse;
    }

    private static String read(InputStream in) throws Exception {
        StringBuilder sb = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null)
                sb.append(line).append('\n');
        }
        return sb.toString();
    }
}
