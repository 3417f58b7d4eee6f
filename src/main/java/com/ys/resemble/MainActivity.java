package com.ys.resemble;

import android.app.Activity;
import android.os.Bundle;

import com.ys.resemble.ui.mine.AppUpdater;

/**
 * The launcher: sets the update check going as soon as the app opens.
 */
public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new AppUpdater().checkUpdate(this, this, true);
    }
}
