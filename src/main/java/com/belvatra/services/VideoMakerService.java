package com.belvatra.services;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NotificationCompat;

import com.googlecode.javacv.FrameGrabber;
import com.googlecode.javacv.FrameRecorder;
import com.belvatra.R;
import com.belvatra.utils.Utils;

public class VideoMakerService extends IntentService {
	protected static final int ID = 0;
	public static final int COPY_STARTED = 0;
	public static final int UPDATE_PROGRESS = 1;
	NotificationManager mNotificationManager;
	NotificationCompat.Builder mBuilder;
	public static int incr = 0;
	Handler handler;
	String srcPath;
	String destPath;
	Utils.FX fx;

	public VideoMakerService() {
		super("VideoMakerService");
		// Handler() binds to the looper of the constructing thread, so handleMessage runs there,
		// not on the worker thread.
		setHandler();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		try {
			synchronized (intent) {
				mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				srcPath = intent.getExtras().getString("srcPath");
				destPath = intent.getExtras().getString("destPath");
				fx = (Utils.FX) intent.getExtras().get("fx");

				// Builder and manager must be set before the first message, since handleMessage
				// uses both.
				mBuilder = new NotificationCompat.Builder(this).setSmallIcon(R.drawable.ic_launcher).setContentTitle(getString(R.string.app_name)).setContentText(getString(R.string.drawing));
				Message msg = handler.obtainMessage();
				msg.what = COPY_STARTED;
				// Shows 1% as the initial progress.
				msg.arg1 = UPDATE_PROGRESS;
				handler.sendMessage(msg);

				Utils.copyMpeg(srcPath, destPath, fx, handler, Utils.ColorBlend.COLOR_DODGE);

			}
		} catch (FrameRecorder.Exception e) {
			Message msg = handler.obtainMessage();
			msg.what = COPY_STARTED;
			// 999 is the failure code handleMessage checks for.
			msg.arg1 = 999;
			handler.sendMessage(msg);
			e.printStackTrace();
		} catch (FrameGrabber.Exception e) {
			Message msg = handler.obtainMessage();
			msg.what = COPY_STARTED;
			msg.arg1 = 999;
			handler.sendMessage(msg);
			e.printStackTrace();
		}
	}

	private void setHandler() {
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				VideoMakerService.incr = msg.arg1;
				if (incr < 100) {
					mBuilder.setProgress(100, incr, false);
					mNotificationManager.notify(ID, mBuilder.build());
				} else if (incr == 999) {
					mBuilder.setContentText(getString(R.string.drawingFail)).setProgress(0, 0, false);
					mNotificationManager.notify(ID, mBuilder.build());
				} else {
					mBuilder.setContentText(getString(R.string.duplicateCompleted)).setProgress(0, 0, false);
					mNotificationManager.notify(ID, mBuilder.build());
				}
			}
		};

	}
}
