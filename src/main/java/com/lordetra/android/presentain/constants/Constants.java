package com.lordetra.android.presentain.constants;

import android.os.Build;
import android.os.Environment;

public final class Constants {

    /**
     * In milliseconds; the fade of the tutorial hints.
     */
    public static final int TUTORIAL_ANIM_DURATION = 500;

    /**
     * Root of the recorded audio, one folder per seminar: OUTPUT_DIR + seminarId + "/" + file.
     * It ends with a separator.
     */
    public static final String OUTPUT_DIR = Environment.getExternalStorageDirectory().getAbsolutePath()
            + "/.presentain/showcases/";

    /**
     * The AAC encoder exists from API 10 on; older devices record AMR-NB in 3GP.
     */
    public static final boolean AAC_SUPPORTED = Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1;

    private Constants() {
    }
}
