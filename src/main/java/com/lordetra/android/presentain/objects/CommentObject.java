package com.lordetra.android.presentain.objects;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One comment on a feedback suggestion.
 */
public class CommentObject {
    /** Format of updated_at, e.g. "2014/03/21 17:05:09 +0000". */
    public static final String DATE_FORMAT = "yyyy/MM/dd HH:mm:ss Z";

    private String name;
    private String avatarURL;
    private int karma;
    private String text;
    private Date updatedAt;

    public String getName() {
        return name;
    }

    public String getAvatarURL() {
        return avatarURL;
    }

    public int getKarma() {
        return karma;
    }

    public String getText() {
        return text;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    /**
     * Keys that are missing or hold JSON null leave their field at its default. updated_at is
     * required, so a comment without a readable date throws.
     */
    public static CommentObject unloadJSON(JSONObject obj) throws JSONException, ParseException {
        CommentObject comment = new CommentObject();

        if (!obj.isNull("name"))
            comment.name = obj.optString("name");

        if (!obj.isNull("avatar_url"))
            comment.avatarURL = obj.optString("avatar_url");

        if (!obj.isNull("karma"))
            comment.karma = obj.optInt("karma", 0);

        if (!obj.isNull("text"))
            comment.text = obj.optString("text");

        comment.updatedAt = new SimpleDateFormat(DATE_FORMAT, Locale.US).parse(obj.getString("updated_at"));

        return comment;
    }
}
