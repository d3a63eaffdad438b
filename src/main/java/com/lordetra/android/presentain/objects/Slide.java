/*
 * Records when a slide is shown: its position, start time and duration. The end time is derived as
 * start plus duration, so a start of 1000 and a duration of 500 give 1500.
 */
package com.lordetra.android.presentain.objects;

public class Slide {
    private int index;
    private long startTime;
    private long endTime;
    private long duration;

    private String imgUrl;

    public Slide(int index, long startTime) {
        this.index = index;
        this.startTime = startTime;
    }

    public int getIndex() {
        return index;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public long getDuration() {
        return duration;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public long getEndTime() {
        return startTime + duration;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Slide && ((Slide)o).index == index;
    }

    @Override
    public int hashCode() {
        return index;
    }
}
