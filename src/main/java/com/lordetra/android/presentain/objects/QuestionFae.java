package com.lordetra.android.presentain.objects;

/**
 * Audience question as it arrives over Faye: its id and text.
 */
public class QuestionFae {
    private String id;
    private String text;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return "QuestionFae {id: " + id + ", text: " + text + "}";
    }
}
