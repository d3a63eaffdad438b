package com.lordetra.android.presentain.api;

import android.os.Handler;
import android.os.Looper;

import java.lang.annotation.Annotation;
import java.util.concurrent.Executor;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;
import retrofit2.Converter;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Holds the one Retrofit instance of the app. Relative paths of PresentainApi resolve against the
 * v2 API; its absolute URLs are used as they are.
 */
public class RequestManager {
    private static final String BASE_URL = "https://service.example/api/v2/";

    private static Retrofit sRetrofit;
    private static PresentainApi sApi;

    private static synchronized Retrofit getRetrofit() {
        if (sRetrofit == null) {
            sRetrofit = new Retrofit.Builder()
                    .baseUrl(BASE_URL)
                    .client(new OkHttpClient())
                    .addConverterFactory(GsonConverterFactory.create())
                    // the callbacks touch views: on the main thread, wherever the JVM runs
                    .callbackExecutor(new Executor() {
                        @Override
                        public void execute(Runnable command) {
                            new Handler(Looper.getMainLooper()).post(command);
                        }
                    })
                    .build();
        }
        return sRetrofit;
    }

    public static synchronized PresentainApi getDefault() {
        if (sApi == null) {
            sApi = getRetrofit().create(PresentainApi.class);
        }
        return sApi;
    }

    /**
     * Reads the server's error body, {"response": "message"}. Returns null when there is no body
     * or it can't be parsed.
     */
    public static ErrorResponse parseError(Response<?> response) {
        ResponseBody errorBody = response.errorBody();
        if (errorBody == null) {
            return null;
        }
        try {
            Converter<ResponseBody, ErrorResponse> converter =
                    getRetrofit().responseBodyConverter(ErrorResponse.class, new Annotation[0]);
            return converter.convert(errorBody);
        } catch (Exception e) {
            return null;
        }
    }

    public static class ErrorResponse {
        private String response;

        public String getResponse() {
            return response;
        }
    }
}
