package com.dalvetra.ideliver_driver.utility;

import android.content.Context;

import java.io.File;

/**
 * Where the app keeps its pictures.
 */
public class MyImageHandler {

    private static MyImageHandler instance;

    public static MyImageHandler getInstance() {
        if (instance == null) {
            instance = new MyImageHandler();
        }
        return instance;
    }

    /**
     * The album folder under the app's external files; made when create is true.
     */
    public File getAlbumStorageDir(Context context, String albumName, boolean create) {
        File dir = new File(context.getExternalFilesDir(null), albumName);
        if (create) {
            dir.mkdirs();
        }
        return dir;
    }
}
