package com.lordetra.android.presentain.db;

import android.content.Context;

import com.lordetra.android.presentain.entities.SeminarEntity;
import com.lordetra.android.presentain.entities.ShowcaseEntity;
import com.lordetra.android.presentain.objects.ShowcaseObject;
import com.lordetra.android.presentainapp.PresentainApp;

import org.kroz.activerecord.ActiveRecordBase;

import java.util.List;

/**
 * Reads and writes the locally stored seminars and showcases (recorded sessions) in the app
 * database that PresentainApp opens. Showcases are found by their local id, their server id, their
 * seminar id or the database user name they were saved under. Lists come oldest first and may be
 * changed by the caller.
 */
public class DBHelper {
    private static DBHelper sInstance;

    private final PresentainApp mApp;

    private DBHelper(PresentainApp app) {
        mApp = app;
    }

    public static synchronized DBHelper getInstance(Context context) {
        PresentainApp app = (PresentainApp) context.getApplicationContext();
        if (sInstance == null || sInstance.mApp != app) {
            sInstance = new DBHelper(app);
        }
        return sInstance;
    }

    private ActiveRecordBase db() {
        return mApp.getDatabase();
    }

    private <T extends ActiveRecordBase> List<T> findBy(Class<T> type, String column, String value) {
        // A null value can't be bound; it matches the rows where the column is NULL.
        if (value == null) {
            return db().find(type, column + " IS NULL");
        }
        return db().find(type, column + "=?", value);
    }

    private void deleteBy(Class<? extends ActiveRecordBase> type, String column, String value) {
        if (value == null) {
            db().delete(type, column + " IS NULL");
        } else {
            db().delete(type, column + "=?", value);
        }
    }

    public List<ShowcaseEntity> getShowcasesBySeminarId(String seminarId) {
        return findBy(ShowcaseEntity.class, "SEMINAR_ID", seminarId);
    }

    public List<ShowcaseEntity> getShowcasesByUsername(String username) {
        return findBy(ShowcaseEntity.class, "USERNAME", username);
    }

    /**
     * The showcase saved last under this server id, or null if there is none.
     */
    public ShowcaseEntity findLastLocalShowcaseByShowcaseID(String showcaseId) {
        List<ShowcaseEntity> list = findBy(ShowcaseEntity.class, "SHOWCASE_ID", showcaseId);
        return list.isEmpty() ? null : list.get(list.size() - 1);
    }

    /**
     * Stores a new showcase row for the object, under the current database user name, and returns
     * it.
     */
    public ShowcaseEntity createShowcase(ShowcaseObject showcase) {
        ShowcaseEntity entity = new ShowcaseEntity();
        entity.generateUsername();
        entity.updateWithObject(showcase, true);
        entity.setUploaded(showcase.isUploaded());
        db().save(entity);
        return entity;
    }

    /**
     * Copies the object into the stored row with the same local id. Nothing happens if that row
     * has been deleted.
     */
    public void updateShowcase(ShowcaseObject showcase) {
        for (ShowcaseEntity entity : findBy(ShowcaseEntity.class, "LOCAL_ID", showcase.getLocalId())) {
            entity.updateWithObject(showcase, false);
            db().save(entity);
        }
    }

    public void updateShowcaseUploadedStatus(ShowcaseObject showcase, boolean uploaded) {
        for (ShowcaseEntity entity : findBy(ShowcaseEntity.class, "LOCAL_ID", showcase.getLocalId())) {
            entity.setUploaded(uploaded);
            db().save(entity);
        }
    }

    /**
     * Writes an entity that was read from, or created in, the database back to its row.
     */
    public void updateShowcaseEntity(ShowcaseEntity entity) {
        db().save(entity);
    }

    /**
     * Inserts the entity if it has no row yet, else writes it to its row.
     */
    public void saveEntity(ActiveRecordBase entity) {
        db().save(entity);
    }

    /**
     * The click timeline saved with the showcase of this local id, or null if there is none.
     */
    public String getTimestampById(String localId) {
        List<ShowcaseEntity> list = findBy(ShowcaseEntity.class, "LOCAL_ID", localId);
        return list.isEmpty() ? null : list.get(0).getTimestamp();
    }

    public void deleteShowcaseById(String localId) {
        deleteBy(ShowcaseEntity.class, "LOCAL_ID", localId);
    }

    public void deleteShowcaseBySeminarId(String seminarId) {
        deleteBy(ShowcaseEntity.class, "SEMINAR_ID", seminarId);
    }

    public List<SeminarEntity> getSeminarsByUsername(String username) {
        return findBy(SeminarEntity.class, "USERNAME", username);
    }

    public void deleteSeminarByUsername(String username) {
        deleteBy(SeminarEntity.class, "USERNAME", username);
    }
}
