/*
 * Snapshot of a seminar's slide-processing progress, built from a key-value map together with the
 * id of the seminar it belongs to.
 */
package com.lordetra.android.presentain.objects;

import java.util.Map;

/**
 * Seminar progress data object
 */
public class ProcessingProgress {
    private String status;
    private int slidesProcessed;
    private int slidesCount;
    private String thumbnail;
    private String seminarId;

    public ProcessingProgress(Map<String, Object> data, String seminarId) {
        this.seminarId = seminarId;
        // status is required; a missing entry throws NullPointerException.
        status = data.get("status").toString();
        // The counts must arrive as boxed Long values: an Integer or other type throws
        // ClassCastException on the cast, and a missing key throws NullPointerException on
        // unboxing.
        slidesProcessed = (int) ((long) data.get("slidesProcessed"));
        slidesCount = (int) ((long) data.get("slidesCount"));
        // Thumbnail is optional: a missing value and one whose text is null both leave the field
        // null.
        if (data.get("thumbnail") != null) {
            thumbnail = data.get("thumbnail").toString();
            if ("null".equals(thumbnail)) {
                thumbnail = null;
            }
        }
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public int getSlidesProcessed() {
        return slidesProcessed;
    }

    public void setSlidesProcessed(int slidesProcessed) {
        this.slidesProcessed = slidesProcessed;
    }

    public int getSlidesCount() {
        return slidesCount;
    }

    public void setSlidesCount(int slidesCount) {
        this.slidesCount = slidesCount;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getSeminarId() {
        return seminarId;
    }

    public void setSeminarId(String seminarId) {
        this.seminarId = seminarId;
    }
}
