/*
 * Builds a page of polls from a server response, either from an org.json object via fromJson or
 * from a Gson tree via fromGson, and exposes them with a hasNext paging flag. Both parsers take
 * each array element's nested poll object. fromGson also raises blocked_questions when any parsed
 * poll reports itself blocked, while fromJson never sets that flag.
 */
package com.lordetra.android.presentain.objects;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lordetra.android.presentain.entities.PollEntity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * PollsCollection object
 */
public class PollsCollection {
    private boolean hasNext;
    private boolean blocked_questions;
    ArrayList<PollEntity> polls = new ArrayList<PollEntity>();


    public static PollsCollection fromJson(JSONObject json) throws JSONException {
        PollsCollection collection = null;

        collection = new PollsCollection();
        collection.setHasNext(json.optBoolean("hasNext"));
        JSONArray jsonArray = json.optJSONArray("polls");

        // A missing polls key, or one that is not an array, makes the whole result null rather
        // than an empty collection, even though hasNext was already read.
        if (jsonArray == null)
            collection = null;
        else {
            for (int i = 0; i < jsonArray.length(); i++) {
                if (jsonArray.opt(i) != null) {
                    // The cast assumes each non-null element is an object; any other element type
                    // throws ClassCastException.
                    JSONObject obj = (JSONObject) jsonArray.opt(i);
                    if (obj != null && obj.has("poll"))
                        collection.add(PollEntity.fromJson(obj.optJSONObject("poll")));
                }
            }
        }
        return collection;
    }

    public static PollsCollection fromGson(JsonElement element) {
        PollsCollection collection = new PollsCollection();
        JsonObject object = element.getAsJsonObject();
        // Expects the polls under a response object; without that key the collection comes back
        // empty with hasNext false.
        if (object != null && object.has("response")) {
            object = object.get("response").getAsJsonObject();
            if (object != null) {
                // hasNext and polls are required here: a missing key makes get return null and the
                // chained call throws.
                collection.setHasNext(object.get("hasNext").getAsBoolean());
                JsonArray pollsGson = object.get("polls").getAsJsonArray();
                JsonElement pollElement;
                PollEntity poll;
                Gson gson = new Gson();
                for (int i = 0; i < pollsGson.size(); i++) {
                    pollElement = pollsGson.get(i);
                    if (pollElement.isJsonObject()) {
                        pollElement = pollElement.getAsJsonObject().get("poll");
                        // An element lacking a poll key gives a null element, which Gson turns
                        // into a null poll, so it is skipped below.
                        poll = gson.fromJson(pollElement, PollEntity.class);
                        if (poll != null) {
                            collection.getItems().add(poll);
                            if (poll.isBlocked()) {
                                collection.setBlocked_questions(true);
                            }
                        }
                    }
                }
            }
        }
        return collection;
    }

    public void add(PollEntity poll) {
        polls.add(poll);
    }


    public ArrayList<PollEntity> getItems() {
        return polls;
    }

    public boolean isHasNext() {
        return hasNext;
    }

    public void setHasNext(boolean hasNext) {
        this.hasNext = hasNext;
    }

    public int size() {
        return polls != null ? polls.size() : 0;
    }

    public PollEntity get(int index) {
        return polls.get(index);
    }

    public boolean isBlocked_questions() {
        return blocked_questions;
    }

    public void setBlocked_questions(boolean blocked_questions) {
        this.blocked_questions = blocked_questions;
    }
}
