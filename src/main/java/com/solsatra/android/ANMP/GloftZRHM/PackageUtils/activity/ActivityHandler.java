package com.solsatra.android.ANMP.GloftZRHM.PackageUtils.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;

/**
 * Declares the lifecycle hooks an implementer supplies: attaching to an activity's view group,
 * pause and resume, activity-result handling, and release and dispose.
 */
public interface ActivityHandler {

    public void dispose();
    
    public void release();

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data);

    public void attachView(Activity activity, ViewGroup view);

    public void pause();

    public void resume();

}
