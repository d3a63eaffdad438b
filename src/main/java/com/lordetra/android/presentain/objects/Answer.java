package com.lordetra.android.presentain.objects;

import com.google.gson.annotations.SerializedName;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One predefined answer of a poll question, as listed in a poll's "answers" array and returned by
 * create_answer.
 */
public class Answer {
    private String id;
    private String answer;
    private int order;
    @SerializedName("answers_count")
    private int answersCount;

    /**
     * "id" is required; a missing answer text stays null and missing numbers stay 0.
     */
    public static Answer fromJson(JSONObject json) throws JSONException {
        Answer answer = new Answer();
        answer.setId(json.getString("id"));
        if (!json.isNull("answer"))
            answer.setAnswer(json.optString("answer"));
        answer.setOrder(json.optInt("order"));
        answer.setAnswersCount(json.optInt("answers_count"));
        return answer;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getAnswer() {
        return answer;
    }

    public void setAnswer(String answer) {
        this.answer = answer;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public int getAnswersCount() {
        return answersCount;
    }

    public void setAnswersCount(int answersCount) {
        this.answersCount = answersCount;
    }
}
