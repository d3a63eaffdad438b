/*
 * Stores one recorded showcase of a seminar as an active-record row. The row holds ids, owner,
 * title, slides, timestamps, duration, an uploaded flag, and strings for questions and poll ids.
 * createShowcaseObject copies a row into a ShowcaseObject, and updateWithObject copies an edited
 * ShowcaseObject back into the row. Together these two conversions decide which fields round-trip
 * between the stored row and the object.
 */
package com.lordetra.android.presentain.entities;

import android.text.TextUtils;

import com.lordetra.android.presentain.helpers.PreferenceHelper;
import com.lordetra.android.presentain.objects.SeminarObject;
import com.lordetra.android.presentain.objects.ShowcaseObject;

import org.kroz.activerecord.ActiveRecordBase;

public class ShowcaseEntity extends ActiveRecordBase {
	public String seminarID;
	public String showcaseID;
	public String username;
	public String localID;
	public String showcaseTimestamp;
	public String title;

	public String showcaseSlidesArray;
	public String showcaseQuestions;
	public boolean showcaseUploaded;
	public String savedTime;
	public long duration;
	public String allQuestions;
    public String pollsIds;
	
    /**
     * Takes the preference user name with no fallback, so username can end up null here, unlike in
     * SeminarEntity.
     */
    public void generateUsername(){
        this.username = PreferenceHelper.getCurrentDBUserName();
    }
	
	/**
	 * username is not set here; it stays null until generateUsername is called.
	 */
	public ShowcaseEntity(String seminarId, String showcaseId,
			String localId, boolean showcaseUploaded,
			String showcaseTimestamp) {
		super();
		this.seminarID = seminarId;
		this.showcaseID = showcaseId;
		this.localID = localId;
		this.showcaseUploaded = showcaseUploaded;
		this.showcaseTimestamp = showcaseTimestamp;
	}
	public ShowcaseEntity() {
		
	}

    public String getUsername(){
        return this.username;
    }
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getSeminarId() {
		return seminarID;
	}
	public void setSeminarID(String seminarId) {
		this.seminarID = seminarId;
	}
	public String getShowcaseId() {
		return showcaseID;
	}
	public void setShowcaseId(String showcaseId) {
		this.showcaseID = showcaseId;
	}
	public String getLocalId() {
		return localID;
	}
	public void setLocalId(String localId) {
		this.localID = localId;
	}
	public boolean isUploaded() {
		return showcaseUploaded;
	}
	public void setUploaded(boolean uploaded) {
		this.showcaseUploaded = uploaded;
	}
	public String getTimestamp() {
		return showcaseTimestamp;
	}
	/**
	 * The stored timestamp is what ShowcaseObject calls clicks. createShowcaseObject passes it
	 * through setClicks, and updateWithObject reads it back through getClicks.
	 */
	public void setTimestamp(String clicks) {
		this.showcaseTimestamp = clicks;
	}

	public String getQuestions() {
		return showcaseQuestions;
	}

	public void setQuestions(String questions) {
		this.showcaseQuestions = questions;
	}

	public void setSavedTime(String savedTime){
		this.savedTime = savedTime;
	}

	public String getSavedTime() {
		return savedTime;
	}
	
	public String getSlides() {
		return showcaseSlidesArray;
	}

	public void setSlides(String slides) {
		this.showcaseSlidesArray = slides;
	}
	
	public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }
    
    public String getAllQuestions() {
		return allQuestions;
	}
    
    public String getPollsIds() {
        return pollsIds;
    }

    public void setPollsIds(String pollsIds) {
        this.pollsIds = pollsIds;
    }
    
    public void setAllQuestions(String allQuestions) {
		this.allQuestions = allQuestions;
	}

	/**
	 * username and savedTime are not copied into the object, so they do not round-trip through it.
	 */
	public static ShowcaseObject createShowcaseObject(ShowcaseEntity showcase) {
		ShowcaseObject object = new ShowcaseObject();
		object.setTitle(showcase.getTitle());
		object.setId(showcase.getShowcaseId());
		object.setSeminarId(showcase.getSeminarId());
		object.setLocalId(showcase.getLocalId());
		object.setClicks(showcase.getTimestamp());
		object.setSlides(showcase.getSlides());
		object.setUploaded(showcase.isUploaded());
		object.setShowcaseDuration(showcase.getDuration());
		object.setQuestions(showcase.getQuestions());
		object.setAllQuestions(showcase.getAllQuestions());
		object.setPollsIds(showcase.getPollsIds());
		return object;
	}
	
	/**
	 * Overwrites the row's fields from the object. A null or empty title is replaced by the
	 * object's generated default title. savedTime changes only when the object has a seminar, and
	 * localId only when updateLocalId is true, so a row can keep its local id while its server id
	 * changes.
	 */
	public void updateWithObject(ShowcaseObject object, boolean updateLocalId){
		setShowcaseId(object.getId());
		setTimestamp(object.getClicks());
        setDuration(object.getShowcaseDuration());
		setSeminarID(object.getSeminarId());
		setQuestions(object.getQuestions());
		
		if(object.getTitle() != null && !TextUtils.isEmpty(object.getTitle())){
			setTitle(object.getTitle());
		} else {
			setTitle(object.generateDefaultTitle());
		}
		setSlides(object.getSlides());
		final SeminarObject seminar = object.getSeminar();
		if (seminar != null) {
			setSavedTime(object.getSeminar().getLastUpdate());
		}
		if (updateLocalId) {
			setLocalId(object.getLocalId());
		}
		setAllQuestions(object.getAllQuestions());
		setPollsIds(object.getPollsIds());
	}
}
