package com.lordetra.android.presentain.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Joins the audio parts of a showcase, recorded by MediaRecorder in one part per recording run, into
 * the first part's file, then deletes the other parts. The parts are MPEG-4 (AAC) or 3GP (AMR)
 * files with one audio track: mp4parser appends the tracks' samples one after the other into one
 * movie.
 *
 * A part that is missing, empty or not a finished recording (no moov) is left out. If the join
 * fails, all parts stay as they are. The callback runs on the UI thread in every case.
 */
public class MergeShowcaseAudioTask extends AsyncTask<Void, Void, Void> {

    public interface MergeShowcaseAudioCallback {
        void onMergeShowcaseAudioComplete();
    }

    private static final String TAG = "MergeShowcaseAudioTask";

    private final List<String> files;
    private final MergeShowcaseAudioCallback callback;

    /**
     * files are the part paths in recording order; the result is written to the first. The join
     * needs nothing from the context.
     */
    public MergeShowcaseAudioTask(List<String> files, Context context, MergeShowcaseAudioCallback callback) {
        this.files = new ArrayList<String>(files);
        this.callback = callback;
    }

    @Override
    protected Void doInBackground(Void... params) {
        if (files.size() < 2) {
            return null;
        }
        List<Track> tracks = new ArrayList<Track>();
        File target = new File(files.get(0));
        File tmp = new File(target.getPath() + ".merge");
        try {
            for (String path : files) {
                File file = new File(path);
                if (!file.isFile() || file.length() == 0) {
                    Log.w(TAG, "skipping missing audio part " + path);
                    continue;
                }
                try {
                    tracks.add(MovieCreator.build(path).getTracks().get(0));
                } catch (IOException | RuntimeException e) {
                    Log.w(TAG, "skipping unreadable audio part " + path + ": " + e.toString());
                }
            }
            if (tracks.isEmpty()) {
                return null;
            }
            Movie movie = new Movie();
            movie.addTrack(new AppendTrack(tracks.toArray(new Track[tracks.size()])));
            Container joined = new DefaultMp4Builder().build(movie);
            FileOutputStream out = new FileOutputStream(tmp);
            try {
                joined.writeContainer(out.getChannel());
            } finally {
                out.close();
            }
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "merging audio failed: " + e.toString());
            tmp.delete();
            return null;
        } finally {
            for (Track track : tracks) {
                try {
                    track.close();
                } catch (IOException e) {
                    Log.w(TAG, "closing an audio part failed: " + e.toString());
                }
            }
        }
        if (!tmp.renameTo(target)) {
            Log.e(TAG, "merging audio failed: could not replace " + target);
            tmp.delete();
            return null;
        }
        for (int i = 1; i < files.size(); i++) {
            new File(files.get(i)).delete();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        if (callback != null) {
            callback.onMergeShowcaseAudioComplete();
        }
    }
}
