/*
 * unloadJSON builds each instance, copying a key into its field only when the key holds a non-null
 * value. With no setters, an instance does not change once built. Two keys differ from their
 * fields: "text" fills mainText and "vote_count" fills votesCount.
 */
package com.lordetra.android.presentain.objects;

import org.json.JSONObject;

/**
 * One feedback suggestion (idea) of a forum.
 */
public class SuggestionObject {
    private int id;
    private int forumId;
    private String title;
    private String mainText;
    private String status;
    private String state;
    private String category;
    private int votesCount;
    private int commentsCount;

    public int getId() {
        return id;
    }

    public int getForumId() {
        return forumId;
    }

    public String getTitle() {
        return title;
    }

    public String getMainText() {
        return mainText;
    }

    public String getStatus() {
        return status;
    }

    public String getState() {
        return state;
    }

    public String getCategory() {
        return category;
    }

    public int getVotesCount() {
        return votesCount;
    }

    public int getCommentsCount() {
        return commentsCount;
    }

    /**
     * Keys that are missing or hold JSON null leave their field at its default: 0 for numbers and
     * null for texts.
     */
    public static SuggestionObject unloadJSON(JSONObject obj) {
        SuggestionObject suggestion = new SuggestionObject();

        // isNull is also true for a missing key, so optInt's -1 fallback applies only when "id" is
        // present but not numeric. {"id":"abc"} gives -1, {"id":"12"} gives 12, and a missing id
        // leaves 0.
        if (!obj.isNull("id"))
            suggestion.id = obj.optInt("id", -1);

        if (!obj.isNull("forum_id"))
            suggestion.forumId = obj.optInt("forum_id", -1);

        if (!obj.isNull("title"))
            suggestion.title = obj.optString("title");

        if (!obj.isNull("text"))
            suggestion.mainText = obj.optString("text");

        if (!obj.isNull("status"))
            suggestion.status = obj.optString("status");

        if (!obj.isNull("state"))
            suggestion.state = obj.optString("state");

        if (!obj.isNull("category"))
            suggestion.category = obj.optString("category");

        // The singular key "vote_count" feeds the plural field. A non-numeric value gives 0, the
        // same as a missing key.
        if (!obj.isNull("vote_count"))
            suggestion.votesCount = obj.optInt("vote_count", 0);

        if (!obj.isNull("comments_count"))
            suggestion.commentsCount = obj.optInt("comments_count", 0);

        return suggestion;
    }
}
