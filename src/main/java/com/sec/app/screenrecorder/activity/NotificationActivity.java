/*
 * The action string and the "path" extra from the notification select view, share, edit or delete.
 * onCreate builds a MediaUtil and looks up the content URI for the path. It then rejects a null
 * path, a file that does not exist or one outside the app folder, showing a toast and cancelling
 * the notification. Each handler starts another activity or shows a dialog, and then finishes.
 */
package com.sec.app.screenrecorder.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.sec.app.screenrecorder.R;
import com.sec.app.screenrecorder.common.Constant;
import com.sec.app.screenrecorder.receiver.Receiver;
import com.sec.app.screenrecorder.util.Analytics;
import com.sec.app.screenrecorder.util.Dog;
import com.sec.app.screenrecorder.util.MediaScanner;
import com.sec.app.screenrecorder.util.MediaUtil;
import com.sec.app.screenrecorder.util.PackageUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Handles the view, share, edit and delete actions of a recorded video
 * started from the notification.
 */
public class NotificationActivity extends Activity {

	private static final String TAG = NotificationActivity.class.getSimpleName();

	private String mPath;
	private String mAction;
	private MediaUtil mUtil;
	private Uri mUri;
	private MediaScanner mScanner;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Paired with removeActivity in onDestroy.
		PackageUtil.addActivity(this);
		Intent intent = getIntent();
		mAction = intent.getAction();
		mPath = intent.getStringExtra("path");
		mUtil = new MediaUtil(this);
		mUri = mUtil.getVideoContentUri(mPath);
		Dog.d(TAG, "mUri = " + mUri);
		mScanner = new MediaScanner(this);

		// This check runs before the action is read, so every handler can rely on mPath naming an
		// existing file under the app folder.
		if (mPath == null || !new File(mPath).exists() || !isInAppFolder(mPath)) {
			doFinish();
		} else {
			Dog.i(TAG, "action = " + mAction);
			switch (mAction) {
			case "view":
				Analytics.sendEventLog("Play_video_screenshot_from_notification");
				playVideo();
				break;
			case "share":
				Analytics.sendEventLog("Share_video_screenshot_from_notification");
				startChooserActivity();
				break;
			case "edit":
				Analytics.sendEventLog("Edit_video_screenshot_from_notification");
				editVideo();
				break;
			case "delete":
				Analytics.sendEventLog("Delete_video_screenshot_from_notification");
				showDeleteDialog();
				break;
			default:
				break;
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Dog.i(TAG, "onDestroy");
		PackageUtil.removeActivity(this);
	}

	/**
	 * Both paths are made canonical so ".." segments and symbolic links are resolved before
	 * comparing. A separator is appended to the base so that a sibling folder sharing the prefix
	 * does not match. Example: base /x/rec accepts /x/rec/a.mp4 and rejects /x/recother/a.mp4. An
	 * IOException during resolution counts as outside.
	 */
	private boolean isInAppFolder(String path) {
		try {
			String base = new File(Constant.APP_FOLDER).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.startsWith(prefix);
		} catch (IOException e) {
			Dog.e(TAG, e);
			return false;
		}
	}

	/**
	 * Also cancels the notification, since its file is missing or was rejected.
	 */
	private void doFinish() {
		Toast.makeText(getBaseContext(), getText(R.string.no_such_item), Toast.LENGTH_SHORT).show();
		mUtil.cancelNotification();
		finish();
	}

	private void playVideo() {
		Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(mUtil.getVideoContentUri(mPath), "video/*");
		startActivity(view);

		// After the player starts, a NOTIFICATION_CLICK_PLAY broadcast goes to this app's
		// Receiver, the same one PreviewActivity sends from its play button.
		Intent click = new Intent(this, Receiver.class);
		click.setAction("com.sec.app.screenrecorder.NOTIFICATION_CLICK_PLAY");
		sendBroadcast(click);
		finish();
	}

	private void startChooserActivity() {
		Intent sharingIntent = new Intent(Intent.ACTION_SEND);
		sharingIntent.setType("video/*");
		sharingIntent.putExtra(Intent.EXTRA_STREAM, mUri);
        // Grants read access so the chosen app can open the content URI.
        sharingIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		Intent chooserIntent = Intent.createChooser(sharingIntent, getText(R.string.notification_share_btn_text));
		try {
			startActivity(chooserIntent);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
		finish();
	}

	private void editVideo() {
		Intent edit = new Intent(Intent.ACTION_EDIT).setClassName(Constant.VIDEO_EDITOR_PACKAGE_NAME, Constant.VIDEO_EDITOR_CLASS_NAME).setType(
				"*/*");
		// One editor class gets a single file URI under "uri" plus a caller tag; any other
		// configured editor gets a one-element list under EXTRA_STREAM.
		if (Constant.VIDEO_EDITOR_CLASS_NAME.equals("com.samsung.app.newtrim.trimactivity.TrimActivity")) {
			edit.putExtra("uri", Uri.fromFile(new File(mPath)));
			edit.putExtra("CALLER_APP", "easyshare");
		} else {
			ArrayList<Uri> uris = new ArrayList<>();
			uris.add(Uri.fromFile(new File(mPath)));
			edit.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		}
		startActivity(edit);
		finish();
	}

	/**
	 * Every way out of the dialog, whether delete, cancel or dismissal, finishes the activity.
	 */
	private void showDeleteDialog() {
		AlertDialog alertDialog = new AlertDialog.Builder(this, R.style.DialogTheme).setTitle(null)
				.setMessage(getText(R.string.one_item_will_be_deleted))
				.setPositiveButton(getText(R.string.notification_delete_btn_text), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						File file = new File(mPath);
						// Only a successful delete triggers the scan of the old path and the
						// toast; the notification is cancelled either way.
						if (file.delete()) {
							mScanner.scanFile(mPath);
							Dog.i(TAG, "deleted! MEDIA_SCANNER_SCAN_FILE");
							Toast.makeText(NotificationActivity.this, R.string.item_is_deleted, Toast.LENGTH_LONG).show();
						}
						mUtil.cancelNotification();
						dialog.dismiss();
						finish();
					}
				}).setNegativeButton(getText(R.string.cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
						finish();
					}
				}).create();
		alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				finish();
			}
		});
		alertDialog.show();
	}
}
