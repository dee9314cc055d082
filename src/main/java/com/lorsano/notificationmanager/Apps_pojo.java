/*
 * Holds one listed app's label and icon as a fixed pair, returned unchanged by getName and getImg.
 */
package com.lorsano.notificationmanager;

import android.graphics.drawable.Drawable;

public class Apps_pojo {
    private String app_name;
    private Drawable img;

    public Apps_pojo(String app_name, Drawable img) {
        this.app_name = app_name;
        this.img = img;
    }

    public String getName() {
        return app_name;
    }

    public Drawable getImg() {
        return img;
    }
}
