package app.privimex.android.widget;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.provider.Settings;
import android.util.Log;

/**
 * Re-renders the widgets when the user changes the system font size.
 *
 * <p>Runs as a job triggered by the font-scale setting, delayed until the
 * setting has settled.</p>
 */
public final class FontSizeWatch extends JobService {

    private static final String TAG = "SnodWidget";

    /** How long the font-size setting must stay unchanged before the job runs. */
    static final long SETTLE_MS = 500L;

    /** The longest a steady run of changes may delay the job. */
    static final long MAX_WAIT_MS = 2000L;

    /**
     * Fixed so getPendingJob can find the job. Scheduling again with the same id would replace the
     * pending job.
     */
    static final int JOB_ID = 1510862871;

    /** Watches for font-size changes; does nothing if a watch is already pending. */
    static void watch(Context context) {
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        // Returns early so an existing watch and its settle timer are not replaced.
        if (scheduler == null || scheduler.getPendingJob(JOB_ID) != null) return;

        JobInfo job = new JobInfo.Builder(JOB_ID,
                new ComponentName(context, FontSizeWatch.class))
                .addTriggerContentUri(new JobInfo.TriggerContentUri(
                        Settings.System.getUriFor(Settings.System.FONT_SCALE), 0))
                .setTriggerContentUpdateDelay(SETTLE_MS)
                .setTriggerContentMaxDelay(MAX_WAIT_MS)
                .build();

        // Say a refusal rather than swallow it.
        if (scheduler.schedule(job) != JobScheduler.RESULT_SUCCESS)
            Log.e(TAG, "font watch refused");
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        Context appContext = getApplicationContext();
        float scale = appContext.getResources().getConfiguration().fontScale;
        Log.i(TAG, "font size changed: scale=" + scale);
        // The callback runs after the renders have finished. false asks the scheduler not to
        // retry.
        SnodWidgetProvider.renderAll(appContext, "font-size", () -> {
            jobFinished(params, false);
            // A content-triggered job runs once; watch again only while a
            // widget is placed. This job still counts as pending until its finish is
            // handled, so it is cancelled first, or watch would return early.
            if (WidgetProviders.anyPlaced(appContext)) {
                appContext.getSystemService(JobScheduler.class).cancel(JOB_ID);
                watch(appContext);
            }
        });
        // Finished in the callback once the renders are done.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // A stopped job is not rescheduled.
        return false;
    }
}
