/*
 * Base AsyncTask that owns a ProgressDialog built from the given context. It throttles the
 * progress sent by subclasses through publishProgress(done) or publishProgress(done, max).
 */
package com.fenrato.LiveSync.Tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

public abstract class ProgressDialogAsyncTask<Params, Result> extends AsyncTask<Params, Integer, Result> {
    protected final Context context;
    protected final ProgressDialog progressDialog;

    private long lastProgressTime;

    public ProgressDialogAsyncTask(Context context) {
        this.context = context;
        this.progressDialog = new ProgressDialog(this.context);
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        long currentNanoTime = System.nanoTime();
        // A single-value update keeps the dialog's existing max.
        int progressMax = progress.length < 2? this.progressDialog.getMax(): progress[1];
        // reduce progress dialog updates
        if (currentNanoTime - this.lastProgressTime > 500000000 || progress[0] == progressMax) {
            // Updates are skipped within 0.5 s of the last one unless progress reaches the max.
            this.progressDialog.setProgress(progress[0]);
            if (progress.length >= 2) {
                this.progressDialog.setMax(progressMax);
            }

            this.lastProgressTime = currentNanoTime;
        }
    }
}
