/*
 * Plain Gson-mapped holder pairing a pin string with its short name; both fields start as null
 * until set or filled from JSON.
 */
package com.lordetra.android.presentain.objects;

import com.google.gson.annotations.SerializedName;

/**
 * Pin objects
 */
public class PinCode {

    private String pin = null;

    /**
     * Gson fills this from the JSON key short_name, while pin maps by its field name.
     */
    @SerializedName("short_name")
    private String shortName = null;

    public String getShortName() {
        return shortName;
    }

    public void setShortName(String name) {
        shortName = name;
    }

    public String getPin() {
        return pin;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    @Override
    public String toString() {
        // Debug text in which a null field prints as the word null.
        StringBuilder sb = new StringBuilder();
        sb.append("class PinCode {\n");

        sb.append("  pin: ").append(pin).append("\n");
        sb.append("  shortName: ").append(shortName).append("\n");
        sb.append("}\n");
        return sb.toString();
    }
}
