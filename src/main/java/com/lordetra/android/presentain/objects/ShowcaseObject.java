/*
 * Describes one showcase recorded against a seminar: its title, server and local IDs, slides text,
 * clicks, questions, audio, poll IDs, upload state and duration. The two-argument constructor
 * builds one from a SeminarObject, giving it a random local ID, the seminar's slides text and the
 * seminar link. setSeminar keeps seminarID in step with that object. Parceling carries every
 * stored field except seminar and allQuestions, so a rebuilt copy knows its seminar only by ID.
 */
package com.lordetra.android.presentain.objects;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

public class ShowcaseObject implements Parcelable {
    protected String title;
    protected String seminarID;
    protected String showcaseID;
    /**
     * Generated on the device as a random UUID, separate from the server-assigned showcaseID.
     */
    protected String localID;
    protected boolean presentcastReady;
    protected SeminarObject seminar;
    protected String clicks;
    protected String showcaseSlidesArray;
    protected String showcaseQuestions;
    protected String showcaseAudioOgg;
    protected boolean showcaseUploaded;
    protected long showcaseDuration;
    protected String allQuestions;

    protected String pollsIds;



    public ShowcaseObject() {
    }

    public ShowcaseObject(String id) {
        showcaseID = id;
    }

    public String getShowcaseAudioOgg() {
        return showcaseAudioOgg;
    }

    public void setShowcaseAudioOgg(String showcaseAudioOgg) {
        this.showcaseAudioOgg = showcaseAudioOgg;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getId() {
        return showcaseID;
    }

    public void setId(String id) {
        this.showcaseID = id;
    }

    public String getSeminarId() {
        return seminarID;
    }

    public void setSeminarId(String id) {
        this.seminarID = id;
    }

    public String getLocalId() {
        return localID;
    }

    public void setLocalId(String id) {
        this.localID = id;
    }

    public String getClicks() {
        return clicks;
    }

    public void setClicks(String clicks) {
        this.clicks = clicks;
    }

    public boolean getPresentcastReady() {
        return presentcastReady;
    }

    public void setPresentcastReady(boolean presentcastReady) {
        this.presentcastReady = presentcastReady;
    }

    public SeminarObject getSeminar() {
        return seminar;
    }

    /**
     * seminar must be non-null because its ID is read immediately. The ID is copied only once, so
     * later changes to the seminar's ID are not reflected here.
     */
    public void setSeminar(SeminarObject seminar) {
        this.seminar = seminar;
        this.setSeminarId(seminar.getId());
    }

    public String getSlides() {
        return showcaseSlidesArray;
    }

    public void setSlides(String slides) {
        this.showcaseSlidesArray = slides;
    }

    public String getQuestions() {
        return showcaseQuestions;
    }

    public void setQuestions(String questions) {
        this.showcaseQuestions = questions;
    }

    public boolean isUploaded() {
        return showcaseUploaded;
    }

    public void setUploaded(boolean uploaded) {
        this.showcaseUploaded = uploaded;
    }

    public long getShowcaseDuration() {
        return showcaseDuration;
    }

    public void setShowcaseDuration(long showcaseDuration) {
        this.showcaseDuration = showcaseDuration;
    }

    /**
     * Needs a seminar to be set; after unparceling only seminarID is present. The result is the
     * seminar name, an underscore, then the current local time as month-day-year_hour:minute.
     */
    public String generateDefaultTitle() {
        SimpleDateFormat format = new SimpleDateFormat("MM-dd-yyyy_HH:mm");
        return getSeminar().getName() + "_" + format.format(new Date());
    }

    public String getAllQuestions() {
        return allQuestions;
    }

    public void setAllQuestions(String allQuestions) {
        this.allQuestions = allQuestions;
    }


    public String getPollsIds() {
        return pollsIds;
    }

    public void setPollsIds(String pollsIds) {
        this.pollsIds = pollsIds;
    }


    /**
     * Copies the seminar's current slides string; the title comes from seminarName, not from the
     * seminar itself.
     */
    public ShowcaseObject(SeminarObject seminar, String seminarName) {
        setLocalId(UUID.randomUUID().toString());
        setSlides(seminar.getSlides());
        setTitle(seminarName);
        setSeminar(seminar);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(seminarID);
        dest.writeString(showcaseID);
        dest.writeString(localID);
        dest.writeByte((byte) (presentcastReady ? 1 : 0));
        dest.writeString(clicks);
        dest.writeString(showcaseSlidesArray);
        dest.writeString(showcaseQuestions);
        dest.writeString(showcaseAudioOgg);
        dest.writeByte((byte) (showcaseUploaded ? 1 : 0));
        dest.writeLong(showcaseDuration);
        dest.writeString(pollsIds);
    }
    public static final Creator<ShowcaseObject> CREATOR = new Creator<ShowcaseObject>() {
        @Override
        public ShowcaseObject createFromParcel(Parcel in) {
            return new ShowcaseObject(in);
        }

        @Override
        public ShowcaseObject[] newArray(int size) {
            return new ShowcaseObject[size];
        }
    };

    /**
     * Leaves seminar and allQuestions null.
     */
    private ShowcaseObject(Parcel in) {
        title = in.readString();
        seminarID = in.readString();
        showcaseID = in.readString();
        localID = in.readString();
        presentcastReady = in.readByte() == 1;
        clicks = in.readString();
        showcaseSlidesArray = in.readString();
        showcaseQuestions = in.readString();
        showcaseAudioOgg = in.readString();
        showcaseUploaded = in.readByte() == 1;
        showcaseDuration = in.readLong();
        pollsIds = in.readString();
    }
}
