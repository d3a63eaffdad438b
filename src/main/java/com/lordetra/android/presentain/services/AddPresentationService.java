/*
 * Uploads one presentation file, chosen by URI, from a bound service. A client binds, gets this
 * instance through LocalBinder, registers an IUploadPresentationCallback with addCallback and then
 * calls upload. prepareRequestFile works out a readable local path, MIME type, extension and
 * display name for the URI. When no readable file exists under the resolved name, a background
 * AsyncTask first copies the content into the cache. validateFileAndSend then fills in a missing
 * MIME type, and sendRequest posts a multipart request through Retrofit. The static
 * VarConst.isUploading flag is set when upload starts and is cleared by callbackFailed,
 * callbackSuccess and onDestroy.
 */
package com.lordetra.android.presentain.services;

import android.app.Service;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.lordetra.android.presentain.api.RequestManager;
import com.lordetra.android.presentain.constants.VarConst;
import com.lordetra.android.presentain.helpers.ConnectionHelper;
import com.lordetra.android.presentain.helpers.FileUtils;
import com.lordetra.android.presentain.helpers.IUploadPresentationCallback;
import com.lordetra.android.presentain.helpers.PreferenceHelper;
import com.lordetra.android.presentain.helpers.Util;
import com.lordetra.android.presentain.objects.SeminarObject;
import com.lordetra.android.presentainapp.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AddPresentationService extends Service {
    /**
     * Receives the outcome; until addCallback sets it, success and failure reports are skipped,
     * though the upload flag is still cleared.
     */
    private IUploadPresentationCallback callback;

    private final IBinder mBinder = new LocalBinder();
    /**
     * Gives clients in the same process this service instance, so they can call addCallback and
     * upload directly.
     */
    public class LocalBinder extends Binder {
        public AddPresentationService getService() {
            return AddPresentationService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.i("Presentain", "AddPresentations onBind()");
        return mBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i("Presentain", "AddPresentations onCreate()");
    }

    @Override
    public void onDestroy() {
        Log.i("Presentain", "AddPresentations onDestroy()");
        // Clears the shared flag, so a service destroyed in the middle of an upload does not leave
        // the flag reporting one in progress.
        VarConst.isUploading = false;
    }

    /**
     * A null URI does nothing, and no callback fires for it; otherwise the flag is raised before
     * any checks run, and callbackFailed or callbackSuccess lowers it again.
     */
    public void upload(Uri fileUri) {
        if (fileUri != null) {
            VarConst.isUploading = true;
            prepareRequestFile(fileUri);
        }
    }

    /**
     * uriFile is kept only when the path exists and is readable. The MIME type comes from the
     * content resolver. Extension and type are each derived from the other when missing, and the
     * URI's own extension is the last fallback for the extension.
     */
    private void prepareRequestFile(Uri fileUri) {
        String uriFileDataPath = FileUtils.getPath(this, fileUri);
        File uriFile = null;
        if (uriFileDataPath != null) {
            uriFile = new File(uriFileDataPath);
            if (!uriFile.exists() || !uriFile.canRead()) {
                uriFile = null;
            }
        }

        ContentResolver contentResolver = getContentResolver();
        String fileMimeType = contentResolver.getType(fileUri);
        String fileExtension = null;
        if (!TextUtils.isEmpty(fileMimeType)) {
            fileExtension = FileUtils.getExtensionFromMimeType(fileMimeType);
        }
        if (fileExtension == null) {
            fileExtension = FileUtils.getFileExtension(fileUri);
        }
        if (fileMimeType == null && fileExtension != null) {
            fileMimeType = FileUtils.getMimeTypeFromExtension(fileExtension);
        }

        // The name the provider reports takes priority; the local file's name is used only when
        // the provider gives none.
        String fileName = FileUtils.getFileNameFromASFUri(this, fileUri);
        if (fileName == null && uriFile != null) {
            fileName = uriFile.getName();
        }

        // A missing name with a valid extension becomes e.g. "Unknown.pdf". A name ending in .pdf,
        // .ppt or .pptx is kept as is. Any other name gets a valid extension appended, e.g.
        // "slides" plus "pdf" gives "slides.pdf"; otherwise the name is discarded and the upload
        // fails.
        if (fileName == null) {
            if (fileExtension != null && FileUtils.isValidExtension(fileExtension)) {
                fileName = "Unknown." + fileExtension;
            }
        } else {
            // The check is case-sensitive, so with extension "pdf" a name like "Slides.PDF" goes
            // to the else branch and becomes "Slides.PDF.pdf" if isValidExtension accepts "pdf".
            if (fileName.endsWith(".pdf")
                    || fileName.endsWith(".ppt")
                    || fileName.endsWith(".pptx")) {
                if (fileMimeType == null) {
                    if(fileExtension == null){
                        // The substring starts at the dot and keeps it, so "deck.pptx" gives
                        // ".pptx", not "pptx". The dot is always found, because the name passed
                        // the endsWith check above.
                        fileExtension = fileName.substring(fileName.lastIndexOf("."));
                        if(TextUtils.isEmpty(fileExtension)){
                            fileExtension = null;
                        }

                    }
                    fileMimeType = FileUtils.getMimeTypeFromExtension(fileExtension);
                }
            } else {
                if (fileExtension != null && FileUtils.isValidExtension(fileExtension)) {
                    fileName += "." + fileExtension;
                } else {
                    fileName = null;
                }
            }
        }


        // fileName is null here in two cases: no name and no valid extension, or a name without a
        // pdf/ppt/pptx ending and no valid extension to append.
        if (fileName == null) {
            callbackFailed("Wrong FileType or FileName, please choose one of pdf/ppt/pptx files");
        } else {
            if (uriFile == null || !fileName.equals(uriFile.getName())) {
                // no readable local file, or one under another name than the resolved one: copy
                // the content into the cache under the resolved name first
                CacheFile cacheFileTask = new CacheFile(fileMimeType, fileExtension, fileName);
                // The task keeps the resolved type, extension and name. It reads the URI on a
                // background thread and passes the copy to validateFileAndSend on the main thread.
                cacheFileTask.execute(fileUri);
            } else {
                // A readable local file already has the resolved name, so it is uploaded in place
                // without copying.
                validateFileAndSend(uriFile, fileMimeType, fileExtension);
            }
        }
    }

    /**
     * This is the last place a MIME type gets filled in. If both type and extension are missing,
     * the extension is cut from the file name, dot included. A null file is reported as a failure
     * and nothing is sent.
     */
    private void validateFileAndSend(File file, String fileMimeType, String fileExtension) {
        if (file == null) {
            callbackFailed("Something went wrong with file validation, please try again later.");
        } else {
            if (fileMimeType == null) {
                if(fileExtension == null){
                    fileExtension = file.getName().substring(file.getName().lastIndexOf("."));
                }
                fileMimeType = FileUtils.getMimeTypeFromExtension(fileExtension);
            }
            sendRequest(file, fileMimeType);
        }
    }

    /**
     * Fails at once when offline. The request carries the file under "slides_source" plus
     * plain-text parts for file name, user type and auth token. An empty type falls back to
     * application/pdf, so a .ppt whose type was not resolved is still labelled application/pdf.
     */
    private void sendRequest(File file, String fileMimeType) {
        if (!ConnectionHelper.isOnline()) {
            callbackFailed(getString(R.string.no_internet_connection));
            return;
        }
        String mimeType = "application/pdf";
        if (!TextUtils.isEmpty(fileMimeType)) {
            mimeType = fileMimeType;
        }
        RequestBody requestFile = RequestBody.create(MediaType.parse(mimeType), file);
        RequestBody tokenPart = RequestBody.create(MediaType.parse("text/plain"), PreferenceHelper.getAuthToken());
        RequestBody ownerPart = RequestBody.create(MediaType.parse("text/plain"), PreferenceHelper.getCurrentUserType());
        RequestBody fileNamePart = RequestBody.create(MediaType.parse("text/plain"), file.getName());

        MultipartBody.Part body = MultipartBody.Part.createFormData("slides_source", file.getName(), requestFile);
        Log.i("Presentain", "Started uploading file");
        Call<SeminarObject> task = RequestManager.getDefault().uploadPresentation(body, fileNamePart, ownerPart, tokenPart);
        task.enqueue(new Callback<SeminarObject>() {
            @Override
            public void onResponse(Call<SeminarObject> call, Response<SeminarObject> response) {
                Log.i("Presentain", "Uploading onResponse is = " + response.isSuccessful());
                if (response.isSuccessful()) {
                    callbackSuccess(response.body());
                } else {
                    // A non-successful response is reported with the error body text joined
                    // directly after the prefix, with no separator.
                    String error = "Request error";
                    if (response.errorBody() != null) {
                        try {
                            error = "Request Error" + response.errorBody().string();
                        } catch (IOException e) {
                            // If the error body cannot be read as text, its toString is used
                            // instead.
                            error = "Request Error" + response.errorBody().toString();
                        }
                    }
                    callbackFailed(error);
                }
            }

            @Override
            public void onFailure(Call<SeminarObject> call, Throwable t) {
                Log.i("Presentain", "Uploading onFailure details = " + t.toString());
                callbackFailed("Request onFailure. Something went wrong with file uploading, please try again later." + " Error Details: " + t.toString());
            }
        });
    }

    public void addCallback(IUploadPresentationCallback callback) {
        this.callback = callback;
    }

    /**
     * Both reporters clear the shared flag before notifying, so the flag drops even when no
     * callback is registered.
     */
    private void callbackFailed(String message) {
        VarConst.isUploading = false;
        if (callback != null) {
            callback.onFailed(message);
        }
    }

    private void callbackSuccess(SeminarObject seminar) {
        VarConst.isUploading = false;
        if (callback != null) {
            callback.onUploadedSuccess(seminar);
        }
    }

    /**
     * Copies content-URI data into the app cache under the resolved name, so it can be sent as a
     * File; the stored type and extension are passed on unchanged.
     */
    private class CacheFile extends AsyncTask<Uri, Void, File> {
        String mimeType;
        String extension;
        String name;

        public CacheFile(String fileMimeType, String fileExtension, String fileName) {
            mimeType = fileMimeType;
            extension = fileExtension;
            name = fileName;
        }

        @Override
        protected File doInBackground(Uri... uri) {
            InputStream inputStream;
            File cachedFile = null;
            try {
                inputStream = getContentResolver().openInputStream(uri[0]);
                // new File(name).getName() removes any directory part, so a name like "a/b.pdf" is
                // saved as "b.pdf" directly in the cache directory.
                cachedFile = new File(getCacheDir(), new File(name).getName());
                Util.copy(inputStream, cachedFile);
            } catch (FileNotFoundException fnfe1) {
                // checked below: a missing cache file fails the upload
            }

            // If opening the stream fails, cachedFile stays null; if a path was set but the copy
            // never created the file, this check turns it into null.
            if (cachedFile != null && !cachedFile.exists()) {
                cachedFile = null;
            }
            return cachedFile;
        }

        @Override
        protected void onPostExecute(File cachedFile) {
            // Runs on the main thread, so validation and the request enqueue start there.
            if (cachedFile != null) {
                validateFileAndSend(cachedFile, mimeType, extension);
            } else {
                callbackFailed("Something went wrong with caching file, please try again later.");
            }
        }
    }
}
