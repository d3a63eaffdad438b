/*
 * Holds one poll: its id, title, type, flags, counts and list of Answer objects. It can be filled
 * three ways: by fromJson from a JSON object, by Gson using the serialized names on its fields, or
 * from a Parcel. writeToParcel and the Parcel constructor must handle the same fields in the same
 * order. Equality and hash codes depend on id alone, and the poll type decides whether predefined
 * answers apply.
 */
package com.lordetra.android.presentain.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.lordetra.android.presentain.objects.Answer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PollEntity implements Parcelable {
	
	private String id;
	private String title;
	private String updated;
	private String pollResultId;
	/**
	 * Starts as an empty list so answers can be added without a null check. setAnswers can still
	 * replace it with null, and addAnswer, hasAnswers and clearAnswers all allow for that.
	 */
	private List<Answer> answers = new ArrayList<Answer>();
	/**
	 * Gson maps the JSON key named in the annotation onto the field, e.g. "answers_count" onto
	 * answersCount.
	 */
	@SerializedName("answers_count")
	private int answersCount;
	private boolean blocked;
	@SerializedName("poll_started")
	private int pollStarted;
	@SerializedName("total_answers")
	private int totalAnswers;
	@SerializedName("is_other")
	private boolean isOther;
    // one of the POLL_TYPE_ constants
    private int type;

    public static final int POLL_TYPE_SINGLE = 1;
    public static final int POLL_TYPE_MULTIPLE = 3;
    public static final int POLL_TYPE_SHORT_TEXT = 5;
    public static final int POLL_TYPE_LONG_TEXT = 6;

	public PollEntity() {
	};

	/**
	 * Reads fields in exactly the order writeToParcel writes them, with booleans carried as 1 or
	 * 0. answers, pollStarted and totalAnswers are not parcelled, so after unparcelling the list
	 * is empty and both counts are 0.
	 */
	public PollEntity(Parcel in) {
		id = in.readString();
		title = in.readString();
		updated = in.readString();
		pollResultId = in.readString();
		blocked = in.readInt() == 1;
		isOther = in.readInt() == 1;
		answersCount = in.readInt();
		type = in.readInt();
	}

	public PollEntity(String pollId, String pollTitle) {
		this.id = pollId;
		this.title = pollTitle;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(title);
		dest.writeString(updated);
		dest.writeString(pollResultId);
		dest.writeInt(blocked ? 1 : 0);
		dest.writeInt(isOther ? 1 : 0);
		dest.writeInt(answersCount);
		dest.writeInt(type);
	}

	/**
	 * Lets Parcel rebuild single PollEntity instances and arrays of them.
	 */
	public static final Parcelable.Creator<PollEntity> CREATOR = new Parcelable.Creator<PollEntity>() {
		@Override
		public PollEntity createFromParcel(Parcel in) {
			return new PollEntity(in);
		}

		@Override
		public PollEntity[] newArray(int size) {
			return new PollEntity[size];
		}
	};
	
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * A null pollObj yields an empty poll. A missing id, title, blocked or answers key makes the
	 * matching get call throw JSONException. Answer entries that are not objects, or that have no
	 * "id", are skipped. type and the counts are not read here and stay 0.
	 */
	public static PollEntity fromJson(JSONObject pollObj) throws JSONException {
		PollEntity poll = new PollEntity();
        if (pollObj != null) {
        
        	String id = pollObj.getString("id");
        	String title = pollObj.getString("title");

            poll.setId(id);
            poll.setTitle(title);
			poll.setBlocked(pollObj.getBoolean("blocked"));
            JSONArray answersJson = pollObj.getJSONArray("answers");
            if (answersJson != null) {
            	for (int i=0; i<answersJson.length(); i++) {
            		JSONObject obj = answersJson.optJSONObject(i);
            		if(obj != null && obj.has("id")){
            			poll.getAnswers().add(Answer.fromJson(obj));
            		}
            	}
            }
        }

        return poll;
    }
	

	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getId() {
		return id;
	}
	public void setId(String pollId) {
		this.id = pollId;
	}
	public int getAnswersCount() {
		return answersCount;
	}
	
	public void setAnswersCount(int answersCount) {
		this.answersCount = answersCount;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public boolean isBlocked() {
		return blocked;
	}

	public void setBlocked(boolean isBlocked) {
		this.blocked = isBlocked;
	}

	public String getPollResultId() {
		return pollResultId;
	}

	public void setPollResultId(String pollResultId) {
		this.pollResultId = pollResultId;
	}
	
	public String getUpdated() {
		return updated;
	}

	public void setUpdated(String updated) {
		this.updated = updated;
	}

	public List<Answer> getAnswers() {
		return answers;
	}

	public void setAnswers(List<Answer> answers) {
		this.answers = answers;
	}

    /**
     * Recreates the list if setAnswers left it null, so adding never fails on a missing list.
     */
    public void addAnswer(Answer answer) {
        if(this.answers == null) {
            this.answers = new ArrayList<Answer>();
        }
        this.answers.add(answer);
    }
    public boolean isOther() {
        return isOther;
    }

    public void setOther(boolean other) {
        isOther = other;
    }

	/**
	 * Two polls are equal when their ids are equal, whatever their other fields hold. hashCode
	 * uses the same id, so the two stay consistent in hash-based collections.
	 */
	@Override
	public boolean equals(Object that) {
		if (this == that)
			return true;
		else if (that == null || getClass() != that.getClass())
			return false;
		PollEntity p = (PollEntity) that;
		return getId().equals(p.getId());
	}

	@Override
	public int hashCode() {
		return getId().hashCode();
	}
	
	public int getPollStarted() {
		return pollStarted;
	}
	
	public void setPollStarted(int pollStarted) {
		this.pollStarted = pollStarted;
	}

	public int getTotalAnswers() {
		return totalAnswers;
	}

	public void setTotalAnswers(int totalAnswers) {
		this.totalAnswers = totalAnswers;
	}

	public boolean hasAnswers() {
		return this.answers != null && this.answers.size() > 0;
	}

	public void clearAnswers() {
		if (this.answers != null) {
			answers.clear();
		}
	}

    public boolean supportsPredefinedAnswers() {
        return typeSupportsPredefinedAnswers(type);
    }

    /**
     * Only the two text types return false. Every other value, including the default 0, counts as
     * supporting predefined answers. Example: type 3 gives true, type 5 gives false.
     */
    public static boolean typeSupportsPredefinedAnswers(int type) {
        return type != POLL_TYPE_SHORT_TEXT && type != POLL_TYPE_LONG_TEXT;
    }
}
