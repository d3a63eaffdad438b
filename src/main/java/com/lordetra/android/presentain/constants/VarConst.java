package com.lordetra.android.presentain.constants;

import com.lordetra.android.presentain.entities.SeminarEntity;
import com.lordetra.android.presentain.entities.ShowcaseEntity;
import com.lordetra.android.presentain.helpers.ProcessingConnector;
import com.lordetra.android.presentain.objects.SeminarObject;
import com.lordetra.android.presentain.objects.ShowcaseObject;

import java.util.List;

/**
 * Process-wide state shared between screens and services. It is lost when the process ends.
 */
public class VarConst {

    /**
     * Set by the sign-in screen; false in a process that was restarted on another screen.
     */
    public static boolean appIsRunning = false;

    /**
     * The part of the user's e-mail before '@'.
     */
    public static String _curUser;

    /**
     * The seminar opened last from a list.
     */
    public static SeminarObject _Seminar;

    public static ShowcaseObject _Showcase;

    public static String _showcaseName;

    /**
     * True while AddPresentationService uploads a file.
     */
    public static boolean isUploading = false;

    /**
     * Follows the processing of the uploaded presentation.
     */
    public static ProcessingConnector _Processing_Connector;

    public static List<SeminarEntity> _dbSemECollection;

    public static List<ShowcaseEntity> _dbShowECollection;
}
