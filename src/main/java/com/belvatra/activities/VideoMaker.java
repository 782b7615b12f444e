/*
 * Turns a chosen video into a new MP4 with a pencil effect blended by color dodge. onCreate reads
 * the source path from the intent, builds the output path beside it and hands both to Init. Init
 * shows a progress dialog, runs Utils.copyMpeg on a background thread and dismisses the dialog
 * afterwards. Analytics tracking starts and stops with the activity's visibility.
 */
package com.belvatra.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.Menu;
import android.view.MenuItem;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.googlecode.javacv.FrameGrabber;
import com.googlecode.javacv.FrameRecorder;
import com.belvatra.R;
import com.belvatra.utils.Utils;

import java.io.File;

public class VideoMaker extends Activity {


    private Tracker mGaTracker;
    private GoogleAnalytics mGaInstance;

    public static final String GA_TRACKING_ID = "YOUR_GA_TRACKING_ID";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_maker);

        setupActionBar();
        setAnalytics();

        // The launching intent must carry a "video" string extra; an intent with no extras makes
        // getExtras return null and this line throw.
        String path = getIntent().getExtras().getString("video");
        File f = new File(path);

        // The output goes in the source's folder, so "/v/clip.mp4" gives "/v/" plus the current
        // milliseconds plus ".mp4".
        String destPath = new File(f.getParent(), System.currentTimeMillis()+".mp4").getPath();

        // The source comes first and the destination second, matching how doInBackground reads
        // args[0] and args[1].
        new Init().execute(path, destPath);
    }

    private void setAnalytics(){
        mGaInstance = GoogleAnalytics.getInstance(this);
        mGaTracker = mGaInstance.getTracker(GA_TRACKING_ID);
    }

    /**
     * Set up the {@link android.app.ActionBar}.
     */
    private void setupActionBar() {
        getActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.video_maker, menu);
        // Returning true lets the menu inflated from R.menu.video_maker be shown.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                // This ID represents the Home or Up button. In the case of this
                // activity, the Up button is shown. Use NavUtils to allow users
                // to navigate up one level in the application structure.
                NavUtils.navigateUpFromSameTask(this);

                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    public class Init extends AsyncTask<String, Void, Void>{
        private ProgressDialog dialog;

        @Override
        protected void onPreExecute() {
            // The dialog is indeterminate because the task's progress type is Void and no progress
            // is published.
            dialog = ProgressDialog.show(VideoMaker.this, "", getString(R.string.loading), true);
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(String... args) {
            String srcPath = args[0];
            String destPath = args[1];

            try {
                // Grabber and recorder exceptions are only printed, so onPostExecute still runs
                // and closes the dialog whether or not the copy succeeded.
                Utils.copyMpeg(srcPath, destPath, Utils.FX.PENCIL, null, Utils.ColorBlend.COLOR_DODGE);
            } catch (FrameRecorder.Exception e) {
                e.printStackTrace();
            } catch (FrameGrabber.Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            dialog.dismiss();
            super.onPostExecute(result);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with activityStop in onStop so EasyTracker sees each visible period of this
        // activity.
        EasyTracker.getInstance().activityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance().activityStop(this);
    }

}
