/*
 * Sends recorded showcases (title, clicks string and an optional audio file) to a remote sessions
 * endpoint, one AsyncTask per showcase. Work starts in one of three ways: onStart with a showcase
 * in the intent extras, initialize then upload from a bound client, or uploadAll for a batch. Each
 * HttpMultipartPost first gets a server showcase id through a JSON PUT if the showcase has none.
 * It then sends a multipart PUT and shows its progress in a custom notification. onPostExecute
 * marks a 200 response as uploaded in DBHelper, broadcasts completion and starts the next batch
 * task. Fields such as resultCode, httpPut and time are shared by whichever task is running.
 */
package com.lordetra.android.presentain.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpRequest;
import com.koushikdutta.async.http.AsyncHttpResponse;
import com.koushikdutta.async.http.body.JSONObjectBody;
import com.lordetra.android.presentain.db.DBHelper;
import com.lordetra.android.presentain.helpers.CustomMultiPartEntity;
import com.lordetra.android.presentain.helpers.FileUtils;
import com.lordetra.android.presentain.helpers.IUploadCallback;
import com.lordetra.android.presentain.helpers.PreferenceHelper;
import com.lordetra.android.presentain.objects.ShowcaseObject;
import com.lordetra.android.presentain.screens.DialogActivity;
import com.lordetra.android.presentainapp.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Started service that uploads either the showcase from the start intent or a list of showcases
 * one after another. It shows a progress notification, reports through IUploadCallback, and clears
 * the static uploading flag when the last upload ends or the upload is cancelled.
 */
public class UploadingService extends Service {

    /**
     * Static, so its value outlives any single service instance; this class clears it when the
     * final task ends and on cancel.
     */
    public static AtomicBoolean uploading = new AtomicBoolean(false);
    IUploadCallback callback;
    ExecutorService pool = Executors.newSingleThreadExecutor();
    /**
     * Batch tasks in list order, indexed by currentTaskIndex; only uploadAll fills it.
     */
    Vector<HttpMultipartPost> tasksList;
    Notification notificationDone;
    Notification notificationUploading;
    NotificationManager mManager;
    private Intent intent;
    private ShowcaseObject showObject;
    /**
     * The single task started by upload(); the cancel receiver uses it when no batch is running.
     */
    private HttpMultipartPost multipartPost;
    private String sTimestamp;
    /**
     * HTTP status of the latest multipart PUT, read in onPostExecute; it stays 0 when the request
     * threw or never ran.
     */
    private int resultCode;
    /**
     * The request in flight, kept so the cancel receiver can abort it from the main thread; it is
     * not cleared when a task ends.
     */
    private HttpPut httpPut;
    /**
     * Set by the cancel receiver; it stops later progress updates from reposting the notification.
     */
    private boolean bCancel = false;
    private boolean mReceiversRegistered = false;
    /**
     * Built on the thread that creates the service and passed to registerReceiver, so the cancel
     * receiver runs on that thread's looper.
     */
    private final Handler mHandler = new Handler();
    /**
     * A string resource id reused as the int notification id, shared by notify and cancel.
     */
    private final int NOTIFICATION_UPLOADING = R.string.my_presentations;
    int START_STICKY=12;
    /**
     * Time of the last notification refresh, used to limit progress updates to one per 500 ms.
     */
    long time;
    /**
     * A tasks counter.
     */
    AtomicInteger tasksLeft;
    /**
     * Index into tasksList of the running batch task; it moves up by one just before the next task
     * starts.
     */
    AtomicInteger currentTaskIndex;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Each start registers the cancel receiver, reads the showcase from the extras and uploads it;
     * with no showcase in the extras, only the receiver is registered.
     */
    @Override
    public void onStart(Intent intent, int startid) {
        this.intent = intent;
        registerCancelReceiver();
        loadData();
        upload();
    }

    @Override
    public void onDestroy() {
        // Removes the progress notification and unregisters the receiver; the registration flag
        // makes the unregister step a no-op when onStart never ran.
        if (mManager != null) {
            mManager.cancel(NOTIFICATION_UPLOADING);
        }
        unregisterCancelReceiver();
    }

    private void loadData() {
        if (intent != null && intent.getExtras() != null) {
            showObject = intent.getExtras().getParcelable("com.lordetra.android.presentain.extra_showcase");
        }
    }

    /**
     * Builds a fresh custom-layout notification at 0% with the showcase title appended to the
     * uploading label. It is kept in notificationUploading, which onProgressUpdate and
     * onPostExecute update. Tapping it opens DialogActivity.
     */
    private void showNotification(ShowcaseObject showcase){
        mManager = (NotificationManager) this
                .getSystemService(Context.NOTIFICATION_SERVICE);

        // Set the icon, scrolling text and timestamp
        notificationUploading =  new Notification(R.drawable.ic_launcher_small,getString(R.string.publishing_session),System.currentTimeMillis());

        RemoteViews contentView = new RemoteViews(this.getPackageName(), R.layout.progress_dialog_notification);
        contentView.setProgressBar(R.id.progressBar, 100, 0, false);
        contentView.setTextViewText(R.id.text,getString(R.string.uploading_presentation)+showcase.getTitle());

        notificationUploading.contentView = contentView;
        Intent notificationIntent = new Intent(this, DialogActivity.class);
        notificationUploading.contentIntent = PendingIntent.getActivity(this, 0,notificationIntent, 0);
        mManager.notify(NOTIFICATION_UPLOADING, notificationUploading);
    }

    /**
     * Marks the showcase as uploaded in the local database; called only after a 200 response.
     */
    private void saveUploaded(ShowcaseObject showcase){

        DBHelper.getInstance(this).updateShowcaseUploadedStatus(showcase, true);
    }

    public void addCallback(IUploadCallback callback) {
        this.callback = callback;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Sets the showcase that the next upload() sends, so a bound client calls initialize before
     * upload.
     */
    public void initialize(ShowcaseObject showcase) {
        this.showObject = showcase;
    }

    public void upload() {
        // Does nothing when no showcase has been set, either by initialize or by the start intent.
        if (showObject != null) {
            multipartPost = new HttpMultipartPost(showObject);
            multipartPost.execute();
        }
    }

    /**
     * Uploads run one at a time. Only the first task starts here, and each task's onPostExecute
     * starts the next. tasksLeft counts tasks not yet finished. The list must be non-empty,
     * since the first task is started unconditionally.
     */
    public void uploadAll(ArrayList<ShowcaseObject> showcase) {
          // Switches the cancel receiver and onPostExecute to the batch list and counters instead
          // of multipartPost.
          poolUsed = true;
          tasksLeft = new AtomicInteger(showcase.size());
          currentTaskIndex = new AtomicInteger(0);
          tasksList = new Vector<HttpMultipartPost>(showcase.size());
         for (ShowcaseObject cast: showcase){
            tasksList.add(new HttpMultipartPost(cast));
         }

          tasksList.get(currentTaskIndex.get()).execute();
    }

    /**
     * Handles the cancel-uploading broadcast.
     */
    private final BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if(intent.getAction().equals("com.lordetra.android.presentain.CANCEL_UPLOADING")){
                bCancel = true;
                // No PUT exists yet while the server id is being fetched.
                if (httpPut != null)
                    httpPut.abort();
                // A batch cancels its running task, so that no further task starts.
                (poolUsed ? tasksList.get(currentTaskIndex.get()) : multipartPost).cancel(true);
                mManager.cancel(NOTIFICATION_UPLOADING);
                // Reports onFinish(false) and stops the service here, because a task cancelled
                // with cancel(true) gets onCancelled instead of onPostExecute and never reaches
                // the finish code.
                uploading.set(false);

                if(callback != null)
                    callback.onFinish(false);
                stopSelf();
            }
        }
    };

    /**
     * Registers the receiver for cancel-uploading broadcasts.
     */
    protected void registerCancelReceiver() {
        IntentFilter intentToReceiveFilter = new IntentFilter();
        intentToReceiveFilter.addAction("com.lordetra.android.presentain.CANCEL_UPLOADING");
        registerReceiver(mIntentReceiver, intentToReceiveFilter, null, mHandler);
        // The flag lets unregisterCancelReceiver skip a receiver that was never registered, which
        // unregisterReceiver would reject with an exception.
        mReceiversRegistered = true;
    }

    public void unregisterCancelReceiver() {

        if (mReceiversRegistered) {
            unregisterReceiver(mIntentReceiver);
            mReceiversRegistered = false;
        }
    }

    public class LocalBinder extends Binder {
        public UploadingService getService() {
            // Return this instance so clients can call public methods
            return UploadingService.this;
        }
    }

    private final IBinder mBinder = new LocalBinder();

    /**
     * Uploads one showcase. onPreExecute and onPostExecute run on the main thread, doInBackground
     * on a background thread, and the id callback on the async HTTP client's own thread. totalSize
     * is set just before the body is sent and is read by the progress listener.
     */
    private class HttpMultipartPost extends AsyncTask<HttpResponse, Integer, Void> {
        long totalSize;
        ShowcaseObject showcaseObject;
        /**
         * Tells doInBackground that the id request has ended, whether or not the upload ran.
         */
        volatile boolean completedGetId;

        public HttpMultipartPost(ShowcaseObject showcaseObject) {
            this.showcaseObject = showcaseObject;
            this.completedGetId = false;
        }

        @Override
        protected void onPreExecute() {
            showNotification(showcaseObject);
            // Each task starts without a status, so that a failed upload is not read as an
            // earlier task's 200.
            resultCode = 0;
            sTimestamp = DBHelper.getInstance(UploadingService.this).getTimestampById(showcaseObject.getLocalId());
            time = System.currentTimeMillis();
        }

        @Override
        protected Void doInBackground(HttpResponse... params) {
            // A showcase without a server id first asks the presentation's update_last_showcase
            // endpoint for one; a showcase that has one goes straight to the multipart PUT.
            if (TextUtils.isEmpty(showcaseObject.getId())) {
                String url = String.format("https://slides-service.example/api/v2/presentations/%1$s/update_last_showcase.json?auth_token=%2$s", showcaseObject.getSeminarId(), PreferenceHelper.getAuthToken());

                AsyncHttpClient.JSONObjectCallback callback = new AsyncHttpClient.JSONObjectCallback() {
                    @Override
                    public void onCompleted(Exception e, AsyncHttpResponse source, JSONObject response) {
                        // A null response gives a null responseObject, which is handled as a
                        // failure like an exception.
                        JSONObject responseObject = response == null ? null : response.optJSONObject("response");
                        if (e != null || responseObject == null) {
                            // release the waiting task; the upload is reported as failed
                            completedGetId = true;
                            return;
                        }
                        String id = responseObject.optString("showcase_id");
                        showcaseObject.setId(id);
                        // Saves the new id through DBHelper before the upload starts.
                        DBHelper.getInstance(getApplicationContext()).updateShowcase(showcaseObject);
                        // The upload runs on the async client's callback thread. completedGetId is
                        // set only after it returns, so doInBackground waits for the whole upload;
                        // volatile makes the change visible across threads. A task cancelled
                        // while the id was fetched sends nothing.
                        if (!isCancelled())
                            uploadShowcase();
                        completedGetId = true;
                    }
                };

                // The JSON body holds the title, a privacy flag ("0" when private, "1" otherwise)
                // and the auth token, which is also in the query string.
                AsyncHttpRequest request = new AsyncHttpRequest(Uri.parse(url), "PUT");
                JSONObject body = new JSONObject();
                JSONObject showcaseObj = new JSONObject();
                try {
                    showcaseObj.put("name", showcaseObject.getTitle());
                    showcaseObj.put("privacy_type", PreferenceHelper.isPrivateSlidecast()? "0":"1");
                    body.put("auth_token", PreferenceHelper.getAuthToken());
                    body.put("showcase", showcaseObj);

                    JSONObjectBody jsonBodyRequest = new JSONObjectBody(body);
                    request.setBody(jsonBodyRequest);
                    AsyncHttpClient.getDefaultInstance().executeJSONObject(request, callback);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // wait until the showcase id has been fetched and the upload finished
                while (!completedGetId){}
            } else {
                uploadShowcase();
            }

            return null;
        }

        /**
         * Sends the showcase as a multipart PUT to the sessions endpoint for its id, with a
         * _method=put form part as well. Any exception is only logged, and resultCode keeps the 0
         * set in onPreExecute, so onPostExecute reports a failure.
         */
        private void uploadShowcase() {
            HttpClient httpclient = new DefaultHttpClient();
            httpclient.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
            HttpContext localContext = new BasicHttpContext();
            String sURL = "https://slides-service.example/api/v2/sessions/" + showcaseObject.getId();

            httpPut = new HttpPut(sURL);
            // Turns off Expect: 100-continue, so the body is sent without waiting for an interim
            // reply from the server.
            httpPut.getParams().setBooleanParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false);
            try {
                CustomMultiPartEntity entity = new CustomMultiPartEntity(HttpMultipartMode.BROWSER_COMPATIBLE,
                        new CustomMultiPartEntity.ProgressListener() {

                            @Override
                            public void transferred(long num) {
                                // Converts bytes sent to a percentage; the float cast avoids
                                // integer division, so 2,500 of 10,000 bytes gives 25 and not 0.
                                publishProgress((int) ((num / (float) totalSize) * 100));
                            }
                        });

                // The audio path comes from the seminar and local ids with index 0. The audio part
                // is added only when that file exists, so a showcase can be sent with clicks only.
                String sFileName = FileUtils.getShowcaseAudioPath(showcaseObject.getSeminarId(), showcaseObject.getLocalId(), 0);

                String sClicks = showcaseObject.getClicks();
                // The clicks part is always sent, and it is empty when the showcase has no clicks.
                if(TextUtils.isEmpty(sClicks)) {
                    sClicks = "";
                }

                entity.addPart("auth_token", new StringBody(PreferenceHelper.getAuthToken()));
                entity.addPart("_method", new StringBody("put"));
                entity.addPart("device", new StringBody("Android"));
                entity.addPart("showcase[name]", new StringBody(showcaseObject.getTitle()));
                entity.addPart("showcase[_id]", new StringBody(showcaseObject.getId()));
                entity.addPart("showcase[seminar_id]", new StringBody(showcaseObject.getSeminarId()));
                entity.addPart("showcase[clicks_json]", new StringBody(sClicks));
                File file = new File(sFileName);
                if (file.exists()) {
                    entity.addPart("showcase[showcase_audio]", new FileBody(new File(sFileName)));
                }
                entity.addPart("showcase[privacy_type]", new StringBody(PreferenceHelper.isPrivateSlidecast() ? "0" : "1"));

                // Taken before sending, so the progress listener has the total to divide by.
                totalSize = entity.getContentLength();
                httpPut.setEntity(entity);

                // Blocks this background thread until the server answers with a status.
                HttpResponse response = httpclient.execute(httpPut, localContext);
                resultCode = response.getStatusLine().getStatusCode();
            } catch (Exception e) {
                Log.e("Uploading ERROR", e.toString());
            } finally {
                // Closes the client's connections, the response's among them.
                httpclient.getConnectionManager().shutdown();
            }
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            // Each notify redraws the notification, so updates are limited to one per 500 ms.
            // After a cancel, updates stop so the removed notification is not posted again.
            if(System.currentTimeMillis() - time > 500 && !bCancel) {
                notificationUploading.contentView.setProgressBar(R.id.progressBar, 100, progress[0], false);
                mManager.notify(NOTIFICATION_UPLOADING, notificationUploading);
                time = System.currentTimeMillis();
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            // Shows 100% and then removes the notification straight away.
            notificationUploading.contentView.setProgressBar(R.id.progressBar, 100, 100, false);
            mManager.notify(NOTIFICATION_UPLOADING, notificationUploading);
            mManager.cancel(NOTIFICATION_UPLOADING);

            boolean success = false;
            if (resultCode == 200) {
                saveUploaded(showcaseObject);
                success = true;
                Intent intent = new Intent();
                intent.setAction("com.lordetra.android.presentain.DONE_UPLOADING");
                sendBroadcast(intent);
            } else {
                // A failure shows the status, e.g. "Error:0" when the request threw or no id was
                // obtained.
                Toast.makeText(UploadingService.this, "Something goes wrong. Error:" + resultCode, Toast.LENGTH_SHORT).show();
            }

            // While more than one batch task is unfinished, the next one starts before this one is
            // counted down. With three tasks: the first sees 3 and starts index 1, the second sees
            // 2 and starts index 2, and the third sees 1 and starts none.
            if(poolUsed && tasksLeft.get() > 1){
                tasksList.get(currentTaskIndex.addAndGet(1)).execute();
            }

            // For a single upload, or when the batch count reaches zero, the callback gets only
            // this last task's success and the service stops; earlier batch results are not passed
            // on.
            if (!poolUsed || tasksLeft.decrementAndGet() == 0) {
                if(callback != null)
                    callback.onFinish(success);
                uploading.set(false);
                stopSelf();
            }
        }
    }

    /**
     * Selects batch mode for the cancel receiver and onPostExecute; only uploadAll sets it.
     */
    boolean poolUsed = false;
}
