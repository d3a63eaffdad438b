/*
 * Collects a page of seminars parsed from a JSON object holding a presentations array, along with
 * hasNext paging and blocked_presentations flags. Each array element's nested seminar object goes
 * through SeminarObject.fromJson, and more seminars can be appended later with addAll.
 */
package com.lordetra.android.presentain.objects;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * SeminarCollection object
 */

public class SeminarCollection {
    /**
     * A Vector, so single add and get calls are synchronized; getItems hands out this same
     * instance rather than a copy.
     */
    final Vector<SeminarObject> _seminarObjects = new Vector<SeminarObject>();
    public static final String BANNER = "Banner";

    private boolean hasNext;
    private boolean blocked_presentations;

    public static SeminarCollection fromJson(JSONObject json) throws JSONException {
        SeminarCollection seminarCollection = new SeminarCollection();

        // A null json yields an empty collection with both flags false rather than null.
        if (json != null) {

            seminarCollection.setHasNext(json.optBoolean("hasNext"));
            seminarCollection.setBlocked_presentations(json.optBoolean("blocked_presentations"));
            JSONArray jsonArray = json.optJSONArray("presentations");

            if( null != jsonArray) {


                for (int i = 0; i < jsonArray.length(); i++) {
                    if (jsonArray.opt(i) != null) {
                        // Each non-null element must be an object holding a seminar object; a
                        // missing seminar key makes the status lookup throw NullPointerException.
                        JSONObject obj = (JSONObject) jsonArray.opt(i);
                        // deleted seminars are skipped
                        if (obj.optJSONObject("seminar").optInt("status") != SeminarObject.STATUS_DELETED) {
                            final SeminarObject seminarObject = SeminarObject.fromJson(obj.optJSONObject("seminar"));
                            seminarCollection.addSeminar(seminarObject);
                        }
                    }
                }
            }

        }

        return seminarCollection;
    }

    public Vector<SeminarObject> getItems() {
        return _seminarObjects;
    }

    public void addSeminar(SeminarObject s) {
        _seminarObjects.addElement(s);
    }

    /**
     * Appends without removing duplicates, so merging an overlapping page repeats seminars.
     */
    public void addAll(final Vector<SeminarObject> collection) {
        _seminarObjects.addAll(collection);
    }

    public boolean isHasNext() {
        return hasNext;
    }

    public void setHasNext(boolean hasNext) {
        this.hasNext = hasNext;
    }

    public boolean isBlocked_presentations() {
        return blocked_presentations;
    }

    public void setBlocked_presentations(boolean blocked_presentations) {
        this.blocked_presentations = blocked_presentations;
    }
}
