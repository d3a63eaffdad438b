package com.lordetra.android.presentain.objects;

import java.util.ArrayList;
import java.util.List;

/**
 * The assets owners list, first entry first.
 */
public class ProfilesCollection {
    private ArrayList<Profile> profiles;

    public ProfilesCollection(ArrayList<Profile> profiles) {
        this.profiles = profiles;
    }

    public List<Profile> getProfiles() {
        return profiles;
    }

    /**
     * An index outside 0..size-1 throws IndexOutOfBoundsException.
     */
    public Profile getItem(int index) {
        return profiles.get(index);
    }
}
