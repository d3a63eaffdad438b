/*
 * Holds one forum's id, name, welcome text, private flag and suggestion count, and builds an
 * instance from a JSON object through the static unloadJSON, which reads each key on its own so a
 * partial object still yields a usable forum.
 */
package com.lordetra.android.presentain.objects;

import org.json.JSONObject;

public class ForumObject {
    private int id;
    private String name;
    private String welcome;
    /**
     * Read from the JSON key private; stays false when that key is absent or null.
     */
    private boolean isPrivate;
    private int suggestionsCount;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getWelcome() {
        return welcome;
    }

    public void setWelcome(String welcome) {
        this.welcome = welcome;
    }

    public boolean isPrivate() {
        return isPrivate;
    }

    public void setPrivate(boolean aPrivate) {
        isPrivate = aPrivate;
    }

    public int getSuggestionsCount() {
        return suggestionsCount;
    }

    public void setSuggestionsCount(int suggestionsCount) {
        this.suggestionsCount = suggestionsCount;
    }

    /**
     * Keys that are missing or hold JSON null leave their field at its default: 0 for numbers,
     * null for the name and welcome, and false for private.
     */
    public static ForumObject unloadJSON(JSONObject obj) {
        ForumObject forum = new ForumObject();

        // The -1 fallback applies only when id is present but cannot be read as a number, because
        // missing or null ids are filtered out by the isNull check and leave id at 0.
        if (!obj.isNull("id"))
            forum.setId(obj.optInt("id", -1));

        if (!obj.isNull("name"))
            forum.setName(obj.optString("name", "noname"));

        if (!obj.isNull("welcome"))
            forum.setWelcome(obj.optString("welcome"));

        if (!obj.isNull("private"))
            forum.setPrivate(obj.optBoolean("private", false));

        if (!obj.isNull("suggestions_count"))
            forum.setSuggestionsCount(obj.optInt("suggestions_count", 0));

        return forum;
    }
}
