/*
 * Runs the process-wide set-up once, records the current activity and exception handling, then
 * inflates the quick-dial layer, makes it the content view and initialises it. Each creation also
 * starts a server-config check and queues a statistics task when MxStatisticTask allows it; the
 * quick-dial layer gets resume and key events first.
 */
package com.mx.garralia;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;

import com.mx.braretro.BroadcastDispatcher;
import com.mx.braretro.MxActivityManager;
import com.mx.braretro.MxTaskManager;
import com.mx.braretro.SkinResource;
import com.mx.garralia.navigation.MxQuickDialDragLayer;
import com.mx.garralia.tasks.MxStatisticTask;
import com.mx.garralia.tasks.MxTaskBuilder;
import com.mx.garralia.tasks.MxTaskDefine;
import com.mx.lorrivex.ExceptionHandler;

/**
 * The launcher activity: sets the app's parts going and shows the quick-dial grid.
 */
public class BrowserActivity extends Activity {

    private MxQuickDialDragLayer mQuickDial;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The process-wide set-up runs at the first start only; init fills the context.
        if (MxBrowserProperties.getInstance().contextIsNull()) {
            MxBrowserProperties.getInstance().init(getApplicationContext());
            SkinResource.getInstance().setupSkinResource(getApplicationContext());
            BrowserDatabase.getInstance().init(this);
            UpdateManager.getInstance().init(this);
        }
        MxActivityManager.getsInstance().freshCurrentActivity(this);
        ExceptionHandler.register(this);

        // Inflated with a null root, so the root's layout_ attributes are dropped and
        // setContentView supplies match-parent params.
        mQuickDial = (MxQuickDialDragLayer) getLayoutInflater().inflate(R.layout.qd_dial_draglayer, null);
        setContentView(mQuickDial);
        // init runs after setContentView, so the layer is already attached to the window.
        mQuickDial.init(this);

        UpdateManager.getInstance().checkServerConf(MxBrowserProperties.CONFIG_URL, true,
                MxBrowserProperties.getSysLanguage());
        if (MxStatisticTask.sendFlag(this)) {
            // The request has no Handler, so nothing is told when it finishes.
            MxTaskManager.getInstance().executeTask(
                    new MxTaskBuilder().createTask(this, null, MxTaskDefine.STAT_OPEN_ONLINE));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mQuickDial.onResume();
    }

    @Override
    protected void onDestroy() {
        // The grid registered itself with the process-wide dispatcher in init.
        BroadcastDispatcher.getInstance().unRegisterListener(mQuickDial);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The key goes to the platform only when the quick-dial layer does not consume it.
        return mQuickDial.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }
}
