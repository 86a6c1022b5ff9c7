/*
 * Downloads a zip over HTTP behind a progress dialog and reports the outcome to a Callback.
 * doInBackground opens the connection through createUrlConnection, which calls the subclass hook
 * initHttpURLConnection. It then passes the connection to processResponse, which sends a 200
 * response to the subclass's processResponseData. A 404 becomes an exception carrying the JSON
 * error message, and any other code becomes a generic exception. Errors are returned rather than
 * thrown, so onPostExecute delivers them through onComplete, while a cancelled run ends in
 * onCancelled. extractZipData is available to subclasses for streaming the body into outputPath,
 * and it records each written path in extractedFiles.
 */
package com.fenrato.LiveSync.Tasks;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.fenrato.LiveSync.FileUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

public abstract class DownloadProjectZipAsyncTaskBase extends ProgressDialogAsyncTask<Void, Throwable>{
    private static final int KILOBYTE = 1024;
    private static final int MEGABYTE = KILOBYTE * KILOBYTE;
    private static final int TIMEOUT_MILLIS = 60000;

    public interface Callback {
        void onComplete(Throwable throwable);
        void onCancelled();
    }

    /**
     * Running sum of compressed entry sizes, divided by incrementBytes to get the dialog's
     * progress units.
     */
    private int totalBytesRead;
    private final URI uri;
    private final Callback callback;
    private boolean isCancelable = true;
    /**
     * Absolute paths of extracted entries, in archive order.
     */
    private List<String> extractedFiles;
    protected final String outputPath;

    public DownloadProjectZipAsyncTaskBase(Context context, URI uri, String outputPath, Callback callback, boolean isCancelable) {
        super(context);
        this.uri = uri;
        this.outputPath = outputPath;
        this.callback = callback;
        this.extractedFiles = new ArrayList<String>();
        this.isCancelable = isCancelable;
    }

    public DownloadProjectZipAsyncTaskBase(Context context, URI uri, String outputPath, Callback callback) {
        this(context, uri, outputPath, callback, true);
    }

    /**
     * Returns the live list the task appends to, so reading it before the task finishes can show a
     * partial set.
     */
    public List<String> getExtractedFilesList() {
        return this.extractedFiles;
    }

    @Override
    protected void onPreExecute() {
        this.progressDialog.setIndeterminate(true);
        this.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        this.progressDialog.setMessage("Please wait while the latest changes are being retrieved...");
        // When not cancelable, neither the back key nor a button can stop the task.
        this.progressDialog.setCancelable(this.isCancelable);
        if (this.isCancelable) {
            this.progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // doInBackground checks isCancelled before connecting and again before reading
                    // the response, and extractZipData checks it after each entry.
                    cancel(true);
                }
            });
        }
        this.progressDialog.show();
    }

    @Override
    protected Throwable doInBackground(Void... params) {
        // Failures are captured and returned so they reach onPostExecute on the UI thread instead
        // of crashing the worker.
        Throwable throwable = null;
        HttpURLConnection urlConnection = null;
        try {
            if (!isCancelled()) {
                urlConnection = createUrlConnection();
                if (!isCancelled()) {
                    processResponse(urlConnection);
                }
            }
        } catch (Throwable error) {
            throwable = error;
        } finally {
            // If createUrlConnection failed, it already disconnected and urlConnection is still
            // null here.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return throwable;
    }

    @Override
    protected void onPostExecute(Throwable throwable) {
        this.progressDialog.dismiss();
        // A null throwable means success.
        this.callback.onComplete(throwable);
    }

    @Override
    protected void onCancelled() {
        this.progressDialog.dismiss();
        this.callback.onCancelled();
    }

    /**
     * Sets the platform version header and a 60-second connect timeout before the subclass adds
     * its own settings; on any failure it disconnects and rethrows.
     */
    private HttpURLConnection createUrlConnection() throws Exception {
        HttpURLConnection urlConnection = (HttpURLConnection)this.uri.toURL().openConnection();
        try {
            urlConnection.addRequestProperty("X-LiveSync-TargetPlatformVersion", Build.VERSION.RELEASE);
            urlConnection.setConnectTimeout(TIMEOUT_MILLIS);
            urlConnection.setDoInput(true);
            initHttpURLConnection(urlConnection);
            return urlConnection;
        } catch (Exception e) {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
            throw e;
        }
    }

    protected void extractZipData(HttpURLConnection urlConnection) throws Exception {
        // getContentLength gives -1 when the server sends no length.
        final long fileLength = urlConnection.getContentLength();
        // Bodies over 10 MB count in MB, others in kB: 25,000,000 bytes gives a max of 23, while
        // 500,000 bytes gives 488.
        final boolean inMegabytes = fileLength > MEGABYTE * 10;
        final int incrementBytes = inMegabytes ? MEGABYTE : KILOBYTE;

        // This runs on the worker thread, so dialog changes are posted to the main looper.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @TargetApi(Build.VERSION_CODES.HONEYCOMB)
            @Override
            public void run() {
                progressDialog.setIndeterminate(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    // setProgressNumberFormat is only available from API level 11
                    progressDialog.setProgressNumberFormat("%1d/%2d " + (inMegabytes ? "MB" : "kB"));
                }

                // The cast applies to fileLength before the division, so the max is an int count
                // of whole units.
                progressDialog.setMax((int)fileLength / incrementBytes);
                totalBytesRead = 0;
            }
        });

        ZipInputStream zipInputStream = null;
        try {
            zipInputStream = new ZipInputStream(urlConnection.getInputStream());
            // Containment root for every entry path.
            File outputDirectory = new File(this.outputPath, ".");

            for (ZipEntry zipEntry = null; ((zipEntry = zipInputStream.getNextEntry()) != null);) {
                Log.v("Telerik", "Unzipping " + zipEntry.getName());
                File zipEntryFile = new File(this.outputPath, zipEntry.getName());
                // A name such as "../x" resolves outside outputPath and aborts the whole
                // extraction, leaving earlier entries on disk.
                if (!isWithinDirectory(outputDirectory, zipEntryFile)) {
                    throw new IOException("Zip entry is outside of the target directory: " + zipEntry.getName());
                }
                File zipEntryDirectory = zipEntryFile.getParentFile();
                if (!zipEntryDirectory.exists()) {
                    zipEntryDirectory.mkdirs();
                }

                FileUtil.extractFile(zipInputStream, false, zipEntryFile.getAbsolutePath());
                // Adds the default time zone's offset at that instant; with an offset of +2 hours,
                // 7,200,000 ms is added.
                zipEntryFile.setLastModified(zipEntry.getTime() + TimeZone.getDefault().getOffset(zipEntry.getTime()));
                zipInputStream.closeEntry();
                this.extractedFiles.add(zipEntryFile.getAbsolutePath());

                // Checked after the entry is written and recorded, so a cancelled run still lists
                // its last file.
                if (isCancelled()) {
                    break;
                }

                // Counts compressed bytes so progress is on the same scale as the zip's
                // Content-Length.
                this.totalBytesRead += zipEntry.getCompressedSize();

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // A single value keeps the max set earlier; 3,145,728 bytes in MB mode
                        // shows 3.
                        publishProgress(totalBytesRead / incrementBytes);
                    }
                });
            }

        } finally {
            if (zipInputStream != null) {
                zipInputStream.close();
            }
        }
    }

    private void processResponse(HttpURLConnection urlConnection) throws Exception {
        String responseMessage = urlConnection.getResponseMessage();
        switch (urlConnection.getResponseCode()) {
            case HttpURLConnection.HTTP_OK:
                processResponseData(urlConnection);
                break;
            case HttpURLConnection.HTTP_NOT_FOUND:
                StringBuilder sb = new StringBuilder();
                // The 404 body must be JSON with an errorMessage field, whose text becomes the
                // exception message; otherwise the JSON parse raises its own exception.
                BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getErrorStream()));
                String line = null;
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }

                String json = sb.toString();
                JSONObject jObject = new JSONObject(json);
                throw new Exception(jObject.getString("errorMessage"));
            default:
                throw new Exception(responseMessage + ": HTTP Code: " + urlConnection.getResponseCode());
        }
    }

    /**
     * Compares canonical paths, so ".." segments and symlinks are resolved first; the trailing
     * separator stops a sibling such as "/out2" from matching "/out".
     */
    private static boolean isWithinDirectory(File directory, File file) throws IOException {
        String directoryPath = directory.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        String prefix = directoryPath.endsWith(File.separator) ? directoryPath : directoryPath + File.separator;
        return filePath.equals(directoryPath) || filePath.startsWith(prefix);
    }

    /**
     * Called before the connection is used, to add request settings such as headers.
     */
    protected abstract void initHttpURLConnection(HttpURLConnection urlConnection) throws Exception;

    /**
     * Called only for a 200 response.
     */
    protected abstract void processResponseData(HttpURLConnection urlConnection) throws Exception;
}
