package com.lordetra.android.presentain.objects;

import com.google.gson.annotations.SerializedName;

/**
 * An assets owner the signed-in account may act for: the user itself (owner type "User") or an
 * organisation it belongs to. The id and owner type go out as owner_id and owner_type.
 */
public class Profile {
    private String id;
    @SerializedName("owner_type")
    private String ownerType;
    private String name;
    @SerializedName("short_name")
    private String shortName;
    private String email;

    public String getId() {
        return id;
    }

    public String getOwnerType() {
        return ownerType;
    }

    public String getName() {
        return name;
    }

    public String getShortName() {
        return shortName;
    }

    public String getEmail() {
        return email;
    }
}
