/*
 * Warms the image cache for a seminar's slides and refreshes the list adapter as images arrive.
 * doInBackground walks the seminar's image entries, turns video ids into thumbnail URLs, and
 * starts an asynchronous download for each one not already cached. Each download response calls
 * refreshData, which notifies the adapter after every batch of responses and after the last one.
 * onPostExecute notifies once when the loop ends, so images that were already cached show at once.
 * Either a BaseAdapter or a RecyclerView adapter is notified, depending on which factory built the
 * task.
 */
package com.lordetra.android.presentain.tasks;

import android.app.Activity;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.widget.BaseAdapter;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.lordetra.android.presentain.helpers.InternetUtil;
import com.lordetra.android.presentain.objects.SeminarObject;
import com.lordetra.android.presentainapp.PresentainApp;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

public class CacheImagesTask extends AsyncTask<Void, Void, Void> {
    public static final long CACHE_TIMEOUT = 604800000;
    private AQuery aq = PresentainApp.getInstance().getAQ();
    private Activity activity;
    private SeminarObject seminarObject;
    private BaseAdapter baseAdapter;
    private RecyclerView.Adapter recyclerAdapter;
    /**
     * Responses still awaited. Cached images are counted off as they are found, since they bring
     * no response; atomic, since that happens off the thread the responses arrive on.
     */
    AtomicInteger count;
    int update_counter = 0;
    /**
     * Number of responses between adapter refreshes; update_counter counts responses since the
     * last refresh.
     */
    int update_after = 10;

    public CacheImagesTask(Activity activity, SeminarObject seminarObject, BaseAdapter baseAdapter, RecyclerView.Adapter recyclerAdapter) {
        this.activity = activity;
        this.seminarObject = seminarObject;
        this.baseAdapter = baseAdapter;
        this.recyclerAdapter = recyclerAdapter;
    }


    public static CacheImagesTask withBaseAdapter(Activity activity, SeminarObject seminarObject, BaseAdapter baseAdapter){
        return new CacheImagesTask(activity,seminarObject,baseAdapter,null);
    }

    public static CacheImagesTask withRecyclerAdapter(Activity activity, SeminarObject seminarObject, RecyclerView.Adapter recyclerAdapter){
        return new CacheImagesTask(activity,seminarObject,null,recyclerAdapter);
    }

    @Override
    protected Void doInBackground(Void... voids) {
        int objectsCount = seminarObject.getImgPresentain().size();
        count = new AtomicInteger(objectsCount);
        // Caps the batch size at the number of images, so 4 images give update_after 4 and one
        // refresh after the fourth response.
        if (objectsCount < update_after) {
            update_after = objectsCount;
        }

        for (int i = 0; i < objectsCount; i++) {
            String imgUrl = seminarObject.getImgPresentain().get(i);
            boolean isVideo = false;
            if(!imgUrl.contains(".")){
                //if there is no "." - it's youtube id and we need thumbnail
                imgUrl=InternetUtil.getInstance(activity)
                        .getUrlVideoThumbnail("http://www.youtube.com/watch?v=" + seminarObject.getImgPresentain().get(i));
                // Stores the thumbnail URL against the slide index, so the video entry can be
                // shown by its thumbnail.
                seminarObject.addVideoThumbnail(i,imgUrl);
                isVideo = true;
            }

            File file = aq.getCachedFile(imgUrl);
            if (file == null) {
                AjaxCallback<byte[]> cb = new AjaxCallback<byte[]>();
                // weakHandler calls refreshData by name with the URL, the bytes and the status
                // when the response arrives, and fileCache(true) keeps the downloaded file for
                // later getCachedFile lookups.
                cb.type(byte[].class)
                        .weakHandler(this, "refreshData")
                        .fileCache(true)
                        .expire(0L);

                // A video entry is downloaded from getVideoUrl(i); any other entry is downloaded
                // from its own URL.
                aq.ajax((isVideo)?seminarObject.getVideoUrl(i) : seminarObject.getImgPresentain().get(i), byte[].class, cb);

            } else {
                count.decrementAndGet();
            }
        }
        return null;
    }

    private void notifyAdapters() {
        if (baseAdapter != null) baseAdapter.notifyDataSetChanged();
        if (recyclerAdapter != null) recyclerAdapter.notifyDataSetChanged();
    }

    @Override
    public void onPostExecute(Void result) {
        super.onPostExecute(result);
        notifyAdapters();
    }

    public void refreshData(String url, byte[] img, AjaxStatus status) {
        update_counter++;
        count.decrementAndGet();
        // Refreshes when a batch is full or no responses remain; with 25 downloads and batches of
        // 10, that is after 10, 20 and 25.
        if (update_counter >= update_after || count.get() == 0) {
            update_counter = 0;
            // Adapters must be notified on the UI thread, so the call is posted to the activity.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    notifyAdapters();
                }
            });

        }
    }
}
