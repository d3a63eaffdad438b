/*
 * Stores one seminar as an active-record row whose public fields hold its id, title, slides,
 * counts, owner and thumbnail. When the seminar is created with an id and title, the owning user
 * name is taken from a stored preference, with a constant fallback. createSeminarObject turns a
 * row into a SeminarObject by copying its fields and parsing the slides string as a JSON array.
 */
package com.lordetra.android.presentain.entities;

import com.lordetra.android.presentain.constants.VarConst;
import com.lordetra.android.presentain.helpers.PreferenceHelper;
import com.lordetra.android.presentain.objects.SeminarObject;

import org.json.JSONArray;
import org.json.JSONException;
import org.kroz.activerecord.ActiveRecordBase;

public class SeminarEntity extends ActiveRecordBase {

	public String seminarID;
	public String title;
	public int slidesCount;
	public String slides;
	public String username;
	public String lastUpdate;
	public int showcasesCount;
	public String thumbnail;
	public String recordingSessionID;
	public int startSource;
	
    /**
     * Prefers the current database user name from PreferenceHelper and falls back to
     * VarConst._curUser only when that value is null.
     */
    public void generateUsername(){
    	String currentUserName = PreferenceHelper.getCurrentDBUserName();
    	if(currentUserName == null){
    		currentUserName = VarConst._curUser;
    	}
        this.username = currentUserName;
    }
    
    /**
     * Unlike the no-argument constructor, this one fills in username immediately.
     */
    public SeminarEntity(String seminarID, String title)
    {
        this.seminarID = seminarID;
        this.title = title;
        generateUsername();
    }
    
    /**
     * Leaves every field at its default, so username stays null until generateUsername is called.
     */
    public SeminarEntity() {
        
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
    public void setSeminarID(String seminarID) {
		this.seminarID = seminarID;
	}
    public String getUsername() {
		return username;
	}
    public int getSlidesCount() {
		return slidesCount;
	}
    public void setSlidesCount(int slidesCount) {
		this.slidesCount = slidesCount;
	}
    public int getShowcasesCount() {
		return showcasesCount;
	}
    public void setShowcasesCount(int showcasesCount) {
		this.showcasesCount = showcasesCount;
	}
    public String getSlides() {
		return slides;
	}
    public void setSlides(String slides) {
		this.slides = slides;
	}
    public String getLastUpdate() {
		return lastUpdate;
	}
    public void setLastUpdate(String lastUpdate) {
		this.lastUpdate = lastUpdate;
	}
    public void incShowcasesCount(){
    	this.showcasesCount++;
    }
    /**
     * Clamps at zero: a count of 0 stays 0 after a decrement instead of becoming -1.
     */
    public void decShowcasesCount(){
    	this.showcasesCount--;
    	if(this.showcasesCount < 0)
    		this.showcasesCount = 0;
    }
    public String getThumbnail() {
		return thumbnail;
	}
    public void setThumbnail(String thumbnail) {
		this.thumbnail = thumbnail;
	}
    public String getRecordingSessionID() {
		return recordingSessionID;
	}
    public void setRecordingSessionID(String recordingSessionID) {
		this.recordingSessionID = recordingSessionID;
	}
    public int getStartSource() {
        return startSource;
    }
    public void setStartSource(int startSource) {
        this.startSource = startSource;
    }

    /**
     * recordingSessionID and startSource are not copied into the object. If the slides text is not
     * a valid JSON array, the exception is swallowed and the object keeps the raw slides string
     * without parsed slides.
     */
    public static SeminarObject createSeminarObject(SeminarEntity entity) {

        SeminarObject object = new SeminarObject();
        object.setId(entity.getSeminarId());
        object.setName(entity.getTitle());
        object.setSlideCount(entity.getSlidesCount());
        object.setSlides(entity.getSlides());
        object.setShowcasesCount(entity.getShowcasesCount());
        object.setLastUpdate(entity.getLastUpdate());
        object.setUsername(entity.getUsername());
        object.setImagePreview(entity.getThumbnail());
        try {
            JSONArray jsonArray = new JSONArray(object.getSlides());
            object.getAllSlidesFromJson(jsonArray);
        } catch (JSONException e) {
        }
        return object;
    }

}
