/*
 * Holds one seminar as it arrives from the server and moves between Android components. fromJson
 * creates an empty object and fills it one key at a time. The slides_json array is then turned
 * into one image link per slide by getAllSlidesFromJson. updateWithSeminarObject refreshes an
 * existing instance from a newer one and refills its collections in place. writeToParcel and the
 * Parcel constructor must handle the same fields in the same order, and only some fields cross
 * that boundary. The predicates at the end derive flags from status, viewStatus, start source and
 * recording session ID.
 */
package com.lordetra.android.presentain.objects;

import android.os.Parcel;
import android.os.Parcelable;

import com.lordetra.android.presentain.entities.PollEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SeminarObject implements Parcelable {
    /**
     * These are the values stored in status; isOpenStatus treats only STATUS_READY (3) as open.
     */
    public static final int STATUS_QUEUED = 1;
    public static final int STATUS_PROCESSING = 2;
    public static final int STATUS_READY = 3;
    public static final int STATUS_DELETED = 4;
    public static final int STATUS_PROCESSING_FAILED = 5;


    /**
     * slides keeps the raw slides JSON text, while imgPresentain collects one image link per slide
     * in array order.
     */
    protected String id, name, thumbnail, imagePreview, updated, lastUpdate, slides, username;
    protected int uploaded, slideCount, showcasesCount, status, viewStatus, progress;
    protected Vector<String> imgPresentain = new Vector<>();
    /**
     * Maps a slide key to a video link; addVideoThumbnail fills it and getVideoUrl reads it.
     */
    protected HashMap<Integer, String> videoMap = new HashMap<>();

    /**
     * Holds slide entries as strings; when it is non-null, convertSlidesFromJson rebuilds slides
     * and the image list from it.
     */
    protected List<String > slides_json;

    protected List<PollEntity> polls;

    protected boolean blocked, delete;

    protected int mStartSource;
    private String mRecordingSessionID;

    /**
     * Cleared at the start of every getAllSlidesFromJson call and copied wholesale by
     * updateWithSeminarObject.
     */
    protected Map<Integer, String> map = new HashMap<>();


    public SeminarObject() {
    }

    /**
     * Copies slide data only. The target's own slides_json list and imgPresentain vector are
     * cleared and refilled rather than replaced, so holders of those references see the new
     * entries. A null source list sets slides_json to null.
     */
    public void updateSlidesDataWithSeminarObject(SeminarObject seminar)
    {
        this.slides = seminar.slides;

        if(seminar.slides_json != null) {
            if (this.slides_json == null) {
                this.slides_json = new ArrayList<>();
            } else {
                this.slides_json.clear();
            }
            this.slides_json.addAll(seminar.slides_json);
        }
        else
        {
            this.slides_json = null;
        }

        this.imgPresentain.clear();
        this.imgPresentain.addAll(seminar.imgPresentain);

    }

    /**
     * Refreshes this instance from a newer copy. Scalar fields are overwritten, while videoMap,
     * imgPresentain, slides_json, polls and map keep their identity and receive the source's
     * contents. Start source and recording session ID are left as they are.
     */
    public void updateWithSeminarObject(SeminarObject seminar)
    {
        this.id = seminar.id;
        this.name = seminar.name;
        this.username = seminar.username;
        this.slideCount = seminar.slideCount;
        this.thumbnail = seminar.thumbnail;
        this.imagePreview = seminar.imagePreview;
        this.uploaded = seminar.uploaded;
        this.status = seminar.status;
        this.updated = seminar.updated;
        this.showcasesCount = seminar.showcasesCount;
        this.lastUpdate = seminar.lastUpdate;
        this.blocked = seminar.blocked;
        this.delete = seminar.delete;
        this.viewStatus = seminar.viewStatus;
        this.progress = seminar.progress;

        this.videoMap.clear();
        this.videoMap.putAll(seminar.videoMap);

        updateSlidesDataWithSeminarObject(seminar);


        // When the source has null polls, the reference here is also set to null, so callers of
        // getPolls must handle a null list.
        if(seminar.polls != null) {
            if (this.polls == null) {
                this.polls = new ArrayList<>();
            }
            this.polls.clear();
            this.polls.addAll(seminar.polls);
        }
        else {
            this.polls = null;
        }
        this.map.clear();
        this.map.putAll(seminar.map);
    }

    /**
     * Starts from defaults and fills in only the keys that carry values in jsonObject.
     */
    public static SeminarObject fromJson(JSONObject jsonObject) throws JSONException {
        SeminarObject seminarObject = new SeminarObject();
        seminarObject.unloadJson(jsonObject);
        return seminarObject;
    }

    /**
     * org.json isNull is true both for absent keys and for JSON null, so each field keeps its
     * default unless its key has a value. Only a malformed slides_json or polls payload throws.
     */
    private void unloadJson(JSONObject jsonObject) throws JSONException {
        if (!jsonObject.isNull("id")) {
            setId(jsonObject.optString("id"));
        }
        if (!jsonObject.isNull("name")) {
            setName(jsonObject.optString("name"));
        }
        if (!jsonObject.isNull("slide_count")) {
            setSlideCount(jsonObject.optInt("slide_count"));
        }
        if (!jsonObject.isNull("showcases_count")) {
            setShowcasesCount(jsonObject.optInt("showcases_count"));
        }
        if (!jsonObject.isNull("status")) {
            setStatus(jsonObject.optInt("status"));
        }
        // Relative image paths are resolved against the server host
        if (!jsonObject.isNull("thumbnail")) {
            String thumb = jsonObject.optString("thumbnail");
            // A value that does not start with http gets the fixed host prefix, so /thumbs/a.png
            // becomes that host followed by /thumbs/a.png; absolute links pass through unchanged.
            if (!thumb.startsWith("http")) {
                thumb = "https://slides-server.example" + thumb;
            }
            setThumbnail(thumb);
        }
        if (!jsonObject.isNull("img_preview")) {
            String imgPreview = jsonObject.optString("img_preview");
            if (!imgPreview.startsWith("http")) {
                imgPreview = "https://slides-server.example" + imgPreview;
            }
            setImagePreview(imgPreview);
        }
        if (!jsonObject.isNull("slides_json")) {
            // The raw text is kept in slides and then parsed again as an array. Because parsing
            // appends to imgPresentain, an already filled list grows rather than being replaced.
            slides = jsonObject.getString("slides_json");
            JSONArray slides = new JSONArray(jsonObject.optString("slides_json"));
            getAllSlidesFromJson(slides);
        }
        if (!jsonObject.isNull("updated")) {
            setUpdated(jsonObject.optString("updated"));
        }
        if (!jsonObject.isNull("polls")) {
            // optString turns an array value back into text, which is parsed again. Each element
            // must be an object with id and name; otherwise the cast or getString throws and
            // parsing stops.
            JSONArray jsonPollsArray = new JSONArray(jsonObject.optString("polls"));
            polls = new ArrayList<>(jsonPollsArray.length());
            for (int i = 0; i < jsonPollsArray.length(); ++i) {
                JSONObject pollJson = (JSONObject) jsonPollsArray.get(i);
                String pollID = pollJson.getString("id");
                String pollName = pollJson.getString("name");
                polls.add(new PollEntity(pollID, pollName));
            }
        }
        if (!jsonObject.isNull("blocked")) {
            setBlocked(jsonObject.optBoolean("blocked"));
        }
        if (!jsonObject.isNull("delete")) {
            setDelete(jsonObject.optBoolean("delete"));
        }
        if (!jsonObject.isNull("view_status")) {
            setViewStatus(jsonObject.optInt("view_status"));
        }
        if (!jsonObject.isNull("start_source")) {
            setStartSource(jsonObject.optInt("start_source"));
        }
        if (!jsonObject.isNull("recording_session_id")) {
            setRecordingSessionID(jsonObject.optString("recording_session_id"));
        }
    }

    /**
     * Rebuilds slides from the list's toString form and parses that as a JSON array. A parse
     * failure is printed and swallowed, and slides stays overwritten. Nothing happens when
     * slides_json is null.
     */
    public void convertSlidesFromJson()
    {
        if(slides_json != null)
        {
            slides = slides_json.toString();
            try {
                JSONArray slides = new JSONArray(this.slides);
                getAllSlidesFromJson(slides);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sets slideCount to the array length. For element i it reads the value stored under the key
     * equal to i, so element 2 is read by key "2", and a missing key adds an empty string.
     * imgPresentain is appended to, not cleared, and a null array only clears map.
     */
    public void getAllSlidesFromJson(JSONArray slides){

        map.clear();

        if (slides != null) {
            setSlideCount(slides.length());
            for (int i = 0; i < slides.length(); i++) {
                JSONObject slideJson = slides.optJSONObject(i);
                addElementsImgPresentain(slideJson.optString(String.valueOf(i)));
            }
        }
    }



    /**
     * Must read fields in exactly the order writeToParcel writes them; any mismatch shifts every
     * later value.
     */
    private SeminarObject(Parcel in) {
        id = in.readString();
        name = in.readString();
        slideCount = in.readInt();
        status = in.readInt();
        progress = in.readInt();
        thumbnail = in.readString();
        imagePreview = in.readString();
        updated = in.readString();
        // Reads into the vector created by the field initializer.
        in.readStringList(imgPresentain);
        setBlocked(in.readByte() != 0);
        setDelete(in.readByte() != 0);
        setViewStatus(in.readInt());
        mStartSource = in.readInt();
        mRecordingSessionID = in.readString();
        slides = in.readString();
        slides_json = in.createStringArrayList();
    }
    public static final Creator<SeminarObject> CREATOR = new Creator<SeminarObject>() {
        @Override
        public SeminarObject createFromParcel(Parcel in) {
            return new SeminarObject(in);
        }

        @Override
        public SeminarObject[] newArray(int size) {
            return new SeminarObject[size];
        }
    };

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getSlideCount() {
        return slideCount;
    }

    public void setSlideCount(int slideCount) {
        this.slideCount = slideCount;
    }

    public int getShowcasesCount() {
        return showcasesCount;
    }

    public void setShowcasesCount(int showcasesCount) {
        this.showcasesCount = showcasesCount;
    }

    public void incShowcasesCount() {
        this.showcasesCount++;
    }

    /**
     * Never goes below zero: a decrement at 0 gives -1, which is reset to 0.
     */
    public void decShowcasesCount() {
        this.showcasesCount--;
        if (this.showcasesCount < 0) {
            this.showcasesCount = 0;
        }
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getImagePreview() {
        return imagePreview;
    }

    public void setImagePreview(String imagePreview) {
        this.imagePreview = imagePreview;
    }

    public int getUploaded() {
        return uploaded;
    }

    public void setUploaded(int uploaded) {
        this.uploaded = uploaded;
    }

    public String getUpdated() {
        return updated;
    }

    public void setUpdated(String updated) {
        this.updated = updated;
    }

    /**
     * Returns the live vector, not a copy; updates replace its contents in place.
     */
    public Vector<String> getImgPresentain() {
        return imgPresentain;
    }

    public void setImgPresentain(Vector<String> imgPresentain) {
        this.imgPresentain = imgPresentain;
    }

    public void addElementsImgPresentain(String imgLink){
        this.imgPresentain.add(imgLink);

    }

    public void addVideoThumbnail(int key, String videoThumb){
        this.videoMap.put(key, videoThumb);
    }

    /**
     * Returns null for any key that was never added.
     */
    public String getVideoUrl(int key){
        if (videoMap.containsKey(key))
            return videoMap.get(key);
        return null;
    }

    public String getSlides() {
        return slides;
    }

    public void setSlides(String slides) {
        this.slides = slides;
    }

    public String getLastUpdate() {
        return lastUpdate;
    }

    public void setLastUpdate(String lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    public List<PollEntity> getPolls() {
        return polls;
    }

    public boolean isBlocked() {
        return blocked;
    }

    public void setBlocked(boolean blocked) {
        this.blocked = blocked;
    }

    public int getViewStatus() {
        return viewStatus;
    }

    public void setViewStatus(int viewStatus) {
        this.viewStatus = viewStatus;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public boolean isDelete() {
        return delete;
    }

    public void setDelete(boolean delete) {
        this.delete = delete;
    }

    public boolean isOpenStatus(){
        return status == SeminarObject.STATUS_READY;
    };

    public String getRecordingSessionID() {
        return mRecordingSessionID;
    }

    public void setRecordingSessionID(final String id) {
        mRecordingSessionID = id;
    }

    public int getStartSource() {
        return mStartSource;
    }

    public void setStartSource(int startSource) {
        mStartSource = startSource;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes only these fields. After unparceling, username, showcasesCount, uploaded, lastUpdate,
     * videoMap, polls and map have their defaults. Keep the order in step with the Parcel
     * constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeInt(slideCount);
        dest.writeInt(status);
        dest.writeInt(progress);
        dest.writeString(thumbnail);
        dest.writeString(imagePreview);
        dest.writeString(updated);
        dest.writeStringList(imgPresentain);
        // Each boolean is written as one byte, 1 or 0, and read back as non-zero.
        dest.writeByte((byte) (isBlocked() ? 1 : 0));
        dest.writeByte((byte) (isDelete() ? 1 : 0));
        dest.writeInt(getViewStatus());
        dest.writeInt(mStartSource);
        dest.writeString(mRecordingSessionID);
        dest.writeString(slides);
        dest.writeStringList(slides_json);
    }

    public boolean isOnAir() {
        return getViewStatus() == 1;
    }

    public boolean isStartedFromDevice() {
        return getStartSource() == 2;
    }

    /**
     * True only when viewStatus is 1 and a recording session ID was set, either from JSON or from
     * the parcel.
     */
    public boolean canReconnect() {
        return isOnAir() && getRecordingSessionID() != null;
    }
}
