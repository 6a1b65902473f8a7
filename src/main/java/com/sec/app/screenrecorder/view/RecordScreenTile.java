/*
 * Runs the Quick Settings tile: a tap opens LauncherActivity and marks the tile active, and
 * onStartListening sets the icon, label and state from whether RecordingThreadService is running.
 * The sem methods supply a detail view, its title and a settings intent. The detail view is
 * offered only when no recording is running, judged by mIsServiceRunning from the last
 * onStartListening.
 */
package com.sec.app.screenrecorder.view;

import android.content.Intent;
import android.graphics.drawable.Icon;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;
import android.widget.RemoteViews;

import com.sec.app.screenrecorder.R;
import com.sec.app.screenrecorder.encoder.RecordingThreadService;
import com.sec.app.screenrecorder.util.Dog;
import com.sec.app.screenrecorder.util.PackageUtil;

public class RecordScreenTile extends TileService {
    private static final String TAG = RecordScreenTile.class.getSimpleName();
    /**
     * Cached by onStartListening and read by semGetDetailView, so it is only as fresh as the last
     * time the panel began listening.
     */
    private boolean mIsServiceRunning;
    private QsDetailRemoteView mQsRemoteView;

    @Override
    public void onClick() {
        Intent intent = new Intent();
        // The target is named by package and class, and startActivityAndCollapse also closes the
        // shade.
        intent.setClassName("com.sec.app.screenrecorder", "com.sec.app.screenrecorder.activity.LauncherActivity");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivityAndCollapse(intent);
        // The tile turns active right after launch whether or not recording starts; the next
        // onStartListening resets it from the service state.
        setRecordingState(true);
    }

    private void setRecordingState(boolean isRecording) {
        if (isRecording) {
            getQsTile().setState(Tile.STATE_ACTIVE);
        } else {
            getQsTile().setState(Tile.STATE_INACTIVE);
        }
        getQsTile().updateTile();
    }

    @Override
    public void onTileAdded() {
        Dog.i(TAG, "Screen Recorder quick button is added");
        super.onTileAdded();
    }

    @Override
    public void onTileRemoved() {
        Dog.i(TAG, "Screen Recorder quick button is removed");
        super.onTileRemoved();
    }

    @Override
    public void onStartListening() {
        super.onStartListening();
        Tile tile = getQsTile();
        // getQsTile can return null, so the update is skipped when there is no tile.
        if (tile != null) {
            mIsServiceRunning = PackageUtil.isServiceRunning(getApplicationContext(), RecordingThreadService.class.getName());
            tile.setIcon(Icon.createWithResource(getApplicationContext(), R.drawable.quick_panel_icon_record_screen));
            int tileState = mIsServiceRunning ? Tile.STATE_ACTIVE : Tile.STATE_INACTIVE;
            tile.setState(tileState);
            tile.setLabel(getText(R.string.record_screen));
            tile.updateTile();
        }
    }

    @Override
    public void onStopListening() {
        super.onStopListening();
    }

    public boolean semIsToggleButtonExists() {
        return false;
    }

    public RemoteViews semGetDetailView() {
        // A fresh detail view is built and refreshed on every call, even when null is returned.
        mQsRemoteView = new QsDetailRemoteView(getApplicationContext());
        mQsRemoteView.updateQsDetailRemoteView();
        return mIsServiceRunning ? null : mQsRemoteView;
    }

    public CharSequence semGetDetailViewTitle() {
        return getString(R.string.record_screen);
    }

    public Intent semGetSettingsIntent() {
        Intent intent = new Intent();
        // Carries only an action, so any component that handles this action can receive it.
        intent.setAction("com.sec.app.screenrecorder.START_SETTINGS");
        return intent;
    }

}
