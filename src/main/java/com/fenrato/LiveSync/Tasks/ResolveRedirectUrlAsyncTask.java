/*
 * Resolves one redirect: it requests params[0] without following redirects and returns the
 * Location header of a 301 or 302 response, and any other status becomes an exception. A spinner
 * dialog is shown while it runs. onPostExecute hands the callback both the captured exception and
 * the URL, which is null on failure.
 */
package com.fenrato.LiveSync.Tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import java.net.HttpURLConnection;
import java.net.URL;

public class ResolveRedirectUrlAsyncTask extends AsyncTask<String, Void, String> {
    private ProgressDialog progressDialog;
    /**
     * Failure from doInBackground; stays null on success.
     */
    private Exception exception;

    private Context context;
    private String dialogTitle;
    private Callback callback;

    public interface Callback {
        void onResolveRedirectFinished(Throwable throwable, String url);
    }

    public ResolveRedirectUrlAsyncTask(Context context, String dialogTitle, Callback callback) {
        this.context = context;
        this.dialogTitle = dialogTitle;
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
        progressDialog = new ProgressDialog(this.context);
        progressDialog.setTitle(this.dialogTitle);
        progressDialog.setMessage("Connecting...");
        progressDialog.setIndeterminate(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();
    }

    @Override
    protected String doInBackground(String... params) {
        String redirectLocationUrl = null;
        HttpURLConnection conn = null;
        try {
            URL url = new URL(params[0]);
            conn = (HttpURLConnection) url.openConnection();
            // Redirects are off so the 3xx response itself is seen; following them would yield the
            // final status, which is then rejected.
            conn.setInstanceFollowRedirects(false);
            // 10-second read timeout.
            conn.setReadTimeout(SERVER_TIMEOUT_MS);
            int status = conn.getResponseCode();
            // Only 302 and 301 count; if the Location header is absent, the callback gets a null
            // URL with a null exception.
            if (status == HttpURLConnection.HTTP_MOVED_TEMP || status == HttpURLConnection.HTTP_MOVED_PERM) {
                redirectLocationUrl = conn.getHeaderField(HEADER_FIELD_LOCATION);
            } else {
                throw new Exception("Unsupported URL: " + params[0]);
            }
        } catch (Exception ex) {
            this.exception = ex;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }

        return redirectLocationUrl;
    }

    @Override
    protected void onPostExecute(String redirectedLocationUrl) {
        progressDialog.dismiss();
        this.callback.onResolveRedirectFinished(this.exception, redirectedLocationUrl);
    }

    private static final int SERVER_TIMEOUT_MS = 10000;
    private static final String HEADER_FIELD_LOCATION = "Location";
}
