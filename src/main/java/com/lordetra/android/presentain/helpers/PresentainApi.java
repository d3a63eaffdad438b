package com.lordetra.android.presentain.helpers;

import android.content.Context;

import com.lordetra.android.presentain.api.RequestManager;
import com.lordetra.android.presentain.constants.VarConst;
import com.lordetra.android.presentain.db.DBHelper;
import com.lordetra.android.presentain.entities.ShowcaseEntity;
import com.lordetra.android.presentain.objects.Profile;
import com.lordetra.android.presentain.objects.ProfilesCollection;
import com.lordetra.android.presentain.objects.SeminarCollection;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;

/**
 * Blocking calls, made from worker threads: the device link (validate, unlink), the profiles, the
 * presentations list page by page, and the showcases saved on the device. Not the Retrofit
 * interface api.PresentainApi, which the profiles call goes through.
 */
public class PresentainApi {
    private static final String API_URL = "https://service.example/api/v2/";

    /**
     * True only when the server still knows the stored token, that is the device is still linked.
     * A network failure also gives false.
     */
    public static boolean validate() {
        JSONObject json = request(new HttpGet(String.format(API_URL + "users/validate.json?auth_token=%1$s",
                PreferenceHelper.getAuthToken())));
        return json != null && json.optBoolean("response");
    }

    /**
     * Unlinks this device from the account; the stored token stops working. The result is not
     * checked, the caller clears the local authentication anyway.
     */
    public static void unlink() {
        request(new HttpPost(String.format(API_URL + "users/unlink.json?auth_token=%1$s&device_token=%2$s",
                PreferenceHelper.getAuthToken(), PreferenceHelper.getDeviceToken())));
    }

    /**
     * The profiles (assets owners) of the signed-in user, the user's own first. Null on failure.
     */
    public static ProfilesCollection getProfiles() {
        try {
            Response<ArrayList<Profile>> response =
                    RequestManager.getDefault().getProfiles(PreferenceHelper.getAuthToken()).execute();
            if (response.isSuccessful() && response.body() != null) {
                return new ProfilesCollection(response.body());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static SeminarCollection getSeminarItems(Context context) {
        return updateSeminarItems(context, 1);
    }

    /**
     * One page of the presentations list. Never null: a failed request gives an empty collection
     * without a next page.
     */
    public static SeminarCollection updateSeminarItems(Context context, int page) {
        JSONObject json = request(new HttpGet(String.format(API_URL + "presentations.json?auth_token=%1$s&page=%2$d",
                PreferenceHelper.getAuthToken(), page)));
        try {
            return SeminarCollection.fromJson(json == null ? null : json.optJSONObject("response"));
        } catch (JSONException e) {
            e.printStackTrace();
            return new SeminarCollection();
        }
    }

    public static List<ShowcaseEntity> getShowcaseEntitiesFromDB(Context context, String username) {
        return DBHelper.getInstance(context).getShowcasesByUsername(username);
    }

    /**
     * Keeps the result in VarConst._dbShowECollection, where the caller reads it.
     */
    public static void getShowcasesFromDB(Context context, String username) {
        VarConst._dbShowECollection = DBHelper.getInstance(context).getShowcasesByUsername(username);
    }

    /**
     * Sends the request and reads the body as a JSON object, whatever the status. Null when the
     * request fails or the body is not a JSON object.
     */
    private static JSONObject request(HttpUriRequest request) {
        DefaultHttpClient httpClient = new DefaultHttpClient();
        httpClient.getParams().setParameter("http.protocol.version", HttpVersion.HTTP_1_1);
        try {
            HttpResponse response = httpClient.execute(request);
            InputStream inputStream = response.getEntity().getContent();
            String jsonString = RestJsonClient.convertStreamToString(inputStream);
            inputStream.close();
            return new JSONObject(jsonString);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
}
