/*
 * An activity whose window is shrunk to a single pixel in the top-left corner and which registers
 * itself with ScreenManager, so that manager can later finish it.
 */
package com.obretor.zhwy.task.keepalive.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import com.obretor.zhwy.task.keepalive.utils.ScreenManager;

/**
 * A 1x1 pixel window at the top left, shown while the screen is off.
 */
public class SinglePixelActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        // Gravity START|TOP together with x and y at 0 pins the window to the corner, and a width
        // and height of 1 make it one pixel.
        window.setGravity(Gravity.START | Gravity.TOP);
        WindowManager.LayoutParams params = window.getAttributes();
        params.x = 0;
        params.y = 0;
        params.width = 1;
        params.height = 1;
        window.setAttributes(params);
        // Hands this instance to ScreenManager, whose finishActivity later closes it.
        ScreenManager.getScreenManagerInstance(this).setSingleActivity(this);
    }
}
