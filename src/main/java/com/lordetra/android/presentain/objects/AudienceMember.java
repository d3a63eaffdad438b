/*
 * Read-only holder with no setters or constructor, so Gson fills its fields through reflection and
 * the getters only return them.
 */
package com.lordetra.android.presentain.objects;

import com.google.gson.annotations.SerializedName;

/**
 * One member of a presentation's audience.
 */
public class AudienceMember {
    private String name;
    private String description;
    /**
     * Gson maps the snake_case JSON keys photo_url and profile_link to these camelCase fields.
     */
    @SerializedName("photo_url")
    private String photoUrl;
    @SerializedName("profile_link")
    private String profileLink;

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public String getProfileLink() {
        return profileLink;
    }
}
