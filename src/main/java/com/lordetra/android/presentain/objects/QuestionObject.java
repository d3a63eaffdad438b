/*
 * Represents a timed question with a start and stop time, an answered flag and an id, and converts
 * lists of them to and from a JSON array string. fromJSONArrayString calls fromJSON for each
 * element and createJSONFromArray calls createJSON, so the keys start, stop, text, answered and
 * question_id must match on both sides. The two convert methods shift both times by one offset,
 * moving between relative and absolute values.
 */
package com.lordetra.android.presentain.objects;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Question object
 */
public class QuestionObject {


    private long start;
    private long stop;
    private String text;
    private boolean answered;
    private String questionId;

    public QuestionObject() {
    }

    /**
     * stop is left at 0, so isVisible is false for any positive time until setStop is called.
     */
    public QuestionObject(String text, long startTime) {
        this.text = text;
        this.start = startTime;
    }

    public QuestionObject(String text, long startTime, long stopTime) {
        this.text = text;
        this.start = startTime;
        stop = stopTime;
    }

    public long getStart() {
        return start;
    }

    public void setStart(long start) {
        this.start = start;
    }

    public long getStop() {
        return stop;
    }

    public void setStop(long stop) {
        this.stop = stop;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public boolean isAnswered() {
        return answered;
    }

    public void setAnswered(boolean answered) {
        this.answered = answered;
    }

    public String getQuestionId() {
        return questionId;
    }

    public void setQuestionId(String questionId) {
        this.questionId = questionId;
    }

    /**
     * Both ends are inclusive: with start 1000 and stop 2000, times 1000 and 2000 are visible and
     * 2001 is not.
     */
    public boolean isVisible(long curTime) {
        return (start <= curTime) && (curTime <= stop);
    }


    /**
     * Adds the offset to both ends, so start 1500 with startTime 100000 becomes 101500;
     * convertFromLongValue with the same offset restores 1500, and calling either one twice shifts
     * twice.
     */
    public void convertToLongValue(long startTime) {
        start += startTime;
        stop += startTime;
    }

    public void convertFromLongValue(long startTime) {
        start -= startTime;
        stop -= startTime;
    }

    public static JSONObject createJSON(QuestionObject object) {
        JSONObject qJson = new JSONObject();
        try {
            qJson.put("start", object.getStart());
            qJson.put("stop", object.getStop());
            qJson.put("text", object.getText());
            qJson.put("answered", object.isAnswered());
            // org.json removes a key whose value is null, so a null id or text is left out, and
            // fromJSON later rejects that entry.
            qJson.put("question_id", object.getQuestionId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return qJson;
    }

    public static String createJSONFromArray(List<QuestionObject> objects){
        JSONArray array = new JSONArray();
        for (QuestionObject object :objects) {
            array.put(createJSON(object));
        }
        return array.toString();
    }

    public static List<QuestionObject> fromJSONArrayString(String jsonString){
        List<QuestionObject> questions = new ArrayList<QuestionObject>();
        try {
            // Malformed input yields an empty list; a failure partway through keeps the questions
            // already added and drops the rest.
            JSONArray array = new JSONArray(jsonString);
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                QuestionObject question = fromJSON(o);
                if(question != null){
                    questions.add(question);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return questions;

    }

    public static QuestionObject fromJSON(JSONObject object){
        QuestionObject question  = null;
        try {
            long start = object.getLong("start");
            long stop = object.getLong("stop");
            String text = object.getString("text");
            boolean answered = false;
            // answered is the only optional key and defaults to false; start, stop, text and
            // question_id are required, and any missing one makes this return null.
            if(object.has("answered")) {
                answered = object.getBoolean("answered");
            }
            String id = object.getString("question_id");
            question = new QuestionObject(text, start, stop);
            question.setAnswered(answered);
            question.setQuestionId(id);
        } catch (JSONException e) {
            e.printStackTrace();
            question = null;
        }
        return question;
    }
}
