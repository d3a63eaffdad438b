/*
 * Retrofit declaration of the app's HTTP endpoints: each method returns a Call that the caller
 * executes or enqueues, and annotations decide the HTTP verb, URL and where every argument goes.
 * Most methods use absolute URLs, which override the Retrofit base URL, while getPinCode and
 * getProfiles use relative paths resolved against that base URL and authenticate with auth_token
 * instead of access_token. Most other calls carry an access_token and an owner_type; responses are
 * converted into entity types, Booleans or raw JsonElement trees that callers parse themselves.
 */
package com.lordetra.android.presentain.api;

import com.google.gson.JsonElement;
import com.lordetra.android.presentain.entities.PollEntity;
import com.lordetra.android.presentain.objects.Answer;
import com.lordetra.android.presentain.objects.AuthenticatedUser;
import com.lordetra.android.presentain.objects.PinCode;
import com.lordetra.android.presentain.objects.PlanSubscription;
import com.lordetra.android.presentain.objects.PollsCollection;
import com.lordetra.android.presentain.objects.Profile;
import com.lordetra.android.presentain.objects.SeminarObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface PresentainApi {

    @FormUrlEncoded
    @POST("https://api.example/api/v3/users/login")
    Call<AuthenticatedUser> signInEmail(@Field("email") String email,
                                        @Field("password") String password,
                                        @Field("device_name") String deviceName,
                                        @Field("device_token") String deviceToken);

    /**
     * Social sign-in posts the provider's access token under social_access_token and returns the
     * same AuthenticatedUser type as email sign-in.
     */
    @FormUrlEncoded
    @POST("https://api.example/api/v3/users/login/facebook")
    Call<AuthenticatedUser> signInFacebook(@Field("social_access_token") String accessToken,
                                           @Field("device_name") String deviceName,
                                           @Field("device_token") String deviceToken);

    @FormUrlEncoded
    @POST("https://api.example/api/v3/users/login/google")
    Call<AuthenticatedUser> signInGoogle(@Field("social_access_token") String accessToken,
                                         @Field("device_name") String deviceName,
                                         @Field("device_token") String deviceToken);

    /**
     * Each map entry becomes one form field, so the caller decides which keys the sign-up request
     * holds.
     */
    @FormUrlEncoded
    @POST("https://api.example/api/v3/users")
    Call<AuthenticatedUser> signUp(@FieldMap Map<String, String> fields);

    @Multipart
    @POST("https://upload.example/")
    Call<SeminarObject> uploadPresentation(@Part MultipartBody.Part filePartBody,
                                           @Part("name") RequestBody presentationName,
                                           @Part("owner_type") RequestBody ownerType,
                                           @Part("access_token") RequestBody accessToken);

    /**
     * A POST with no body; every argument travels in the query string.
     */
    @POST("https://api.example/api/v3/seminars/start")
    Call<JsonElement> startSeminarDirectly(@Query("seminar_id") String seminarId,
                                           @Query("access_token") String accessToken,
                                           @Query("owner_type") String ownerType);

    /**
     * owner_type comes before access_token here, the reverse of startSeminarDirectly; since both
     * are Strings, swapped arguments would still compile.
     */
    @POST("https://api.example/api/v3/seminars/start_with_poll")
    Call<JsonElement> startPollAsSeminar(@Query("poll_id") String pollId,
                                         @Query("owner_type") String ownerType,
                                         @Query("access_token") String accessToken);

    /**
     * Relative path, resolved against the base URL; the seminar id fills the {seminar_id} segment.
     */
    @GET("presentations/{seminar_id}/access_pin")
    Call<PinCode> getPinCode(@Path("seminar_id") String seminarId,
                             @Query("auth_token") String authToken);

    /**
     * The seminar id is sent twice, once in the path and once as the id query parameter, so
     * callers pass it in both arguments.
     */
    @GET("https://api.example/api/v3/seminars/{id}.json")
    Call<SeminarObject> getSeminarById(@Path("id") String seminarId,
                                       @Query("id") String id,
                                       @Query("access_token") String accessToken);

    /**
     * Paged listing; page and count are ints, so both are always sent.
     */
    @GET("https://api.example/api/v3/questions/list.json?")
    Call<PollsCollection> getQuestions(@Query("access_token") String authToken,
                                       @Query("owner_type") String ownerType,
                                       @Query("owner_id") String ownerId,
                                       @Query("page") int page,
                                       @Query("count") int count);

    @GET("https://api.example/api/v3/polls/{id}.json")
    Call<PollEntity> getPollById(@Path("id") String id,
                                 @Query("access_token") String accessToken,
                                 @Query("owner_type") String ownerType);

    /**
     * Returns raw JSON that the caller must interpret.
     */
    @GET("https://api.example/api/v3/seminars/audiences")
    Call<JsonElement> getAudiences(@Query("access_token") String authToken,
                                   @Query("owner_type") String ownerType,
                                   @Query("page") int page,
                                   @Query("count") int count);

    /**
     * The whole id list goes in one ids query value, with no token.
     */
    @GET("https://api.example/api/v3/polls")
    Call<List<PollEntity>> getPollsByIds(@Query("ids") String idsJson);

    /**
     * Uses the v2 path, unlike the v3 paths used elsewhere, and returns raw JSON.
     */
    @GET("https://api.example/api/v2/polls/list.json")
    Call<JsonElement> getPolls(@Query("access_token") String authToken,
                                     @Query("owner_type") String ownerType,
                                     @Query("owner_id") String ownerId,
                                     @Query("page") int page,
                                     @Query("count") int count);

    /**
     * Delete and update calls return Call<Boolean>, so the response body is converted into a
     * Boolean.
     */
    @DELETE("https://api.example/api/v3/showcases/{id}.json")
    Call<Boolean> deleteShowcase(@Path("id") String showcaseId,
                                 @Query("access_token") String accessToken,
                                 @Query("owner_type") String ownerType);

    /**
     * As with getSeminarById, the poll id appears both in the path and as the id query parameter.
     */
    @DELETE("https://api.example/api/v3/polls/{id}.json")
    Call<Boolean> deleteQuestion(@Path("id") String pollId,
                                 @Query("id") String id,
                                 @Query("owner_type") String ownerType,
                                 @Query("access_token") String accessToken);
    @DELETE("https://api.example/api/v3/seminars/{id}.json")
    Call<Boolean> deletePresentation(@Path("id") String presentationId,
                                     @Query("id") String id,
                                     @Query("owner_type") String ownerType,
                                     @Query("access_token") String accessToken);

    /**
     * Removes one answer, chosen by answer_id, from the poll named in the path.
     */
    @DELETE("https://api.example/api/v3/polls/{id}/answer.json")
    Call<Boolean> deleteAnswer(@Path("id") String pollId,
                               @Query("answer_id") String answerId,
                               @Query("access_token") String accessToken,
                               @Query("owner_type") String ownerType);

    /**
     * Question fields go as query parameters of the POST; Retrofit URL-encodes the title and
     * writes the int and boolean through toString, giving for example type=2&other=false.
     */
    @POST("https://api.example/api/v3/polls.json")
    Call<PollEntity> createQuestion(@Query("owner_type") String ownerType,
                                    @Query("access_token") String accessToken,
                                    @Query("title") String title,
                                    @Query("type") int type,
                                    @Query("other") boolean isOther);

    /**
     * Takes the same fields as createQuestion plus the poll id, in both path and query.
     */
    @PATCH("https://api.example/api/v3/polls/{id}.json")
    Call<Boolean> updateQuestion(@Path("id") String pollId,
                                 @Query("id") String id,
                                 @Query("owner_type") String ownerType,
                                 @Query("access_token") String accessToken,
                                 @Query("title") String title,
                                 @Query("type") int type,
                                 @Query("other") boolean isOther);

    /**
     * The new title is sent under the "name" key.
     */
    @PATCH("https://api.example/api/v3/seminars/{id}.json")
    Call<Boolean> updatePresentation(@Path("id") String presentationId,
                                     @Query("id") String id,
                                     @Query("owner_type") String ownerType,
                                     @Query("access_token") String accessToken,
                                     @Query("name") String title);

    /**
     * The answer's id goes in the id query parameter while the poll id fills the path.
     */
    @PATCH("https://api.example/api/v3/polls/{id}/answer.json")
    Call<Boolean> updateAnswer(@Path("id") String pollId,
                               @Query("id") String answerId,
                               @Query("answer") String title,
                               @Query("order") int order,
                               @Query("access_token") String accessToken,
                               @Query("owner_type") String ownerType);

    /**
     * The poll id is sent as the id query parameter; the response is the newly created Answer.
     */
    @POST("https://api.example/api/v3/polls/create_answer.json")
    Call<Answer> addAnswer(@Query("id") String pollId,
                           @Query("answer") String answerText,
                           @Query("order") int order,
                           @Query("access_token") String accessToken,
                           @Query("owner_type") String ownerType);

    /**
     * Relative path with auth_token, like getPinCode.
     */
    @GET("users/assets_owners_list")
    Call<ArrayList<Profile>> getProfiles(@Query("auth_token") String authToken);

    /**
     * Fetches the plan subscription for the given owner type.
     */
    @GET("https://api.example/api/v3/payments")
    Call<PlanSubscription> getPlans(@Query("access_token") String authToken,
                                    @Query("owner_type") String ownerType);

    /**
     * The purchase token is sent under store_id, alongside the purchase time, and the server
     * replies with the resulting PlanSubscription.
     */
    @POST("https://api.example/api/v3/payments")
    Call<PlanSubscription> consumePurchase(@Query("store_id") String purchaseToken,
                                           @Query("purchase_time") String purchaseTime,
                                           @Query("access_token") String authToken,
                                           @Query("owner_type") String ownerType);
}
