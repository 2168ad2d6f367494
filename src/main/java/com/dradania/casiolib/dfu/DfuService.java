package com.dradania.casiolib.dfu;

import android.app.Activity;

import com.dradania.casiolib.application.CasioLib;

import no.nordicsemi.android.dfu.DfuBaseService;

/**
 * The Nordic DFU service that DfuAdapter starts. Its notification opens the app's top activity.
 */
public class DfuService extends DfuBaseService {

    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        return CasioLib.getInstance().getConfig().mTopClass;
    }
}
