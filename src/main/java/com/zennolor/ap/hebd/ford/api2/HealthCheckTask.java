/*
 * Runs an HTTP GET in the background against the healthcheck servlet on port 10180 of the host
 * from UrlConstants.getNatCheck1HttpUrl(). The check passes only when the body exactly equals
 * "Health check OK". After the background work, onPostExecute goes through deliverResult, which
 * reports 1 for a pass and 2 for a failure unless the task was cancelled. onCancelled reports 3
 * and sets the flag that suppresses that later report.
 */
package com.zennolor.ap.hebd.ford.api2;

import android.os.AsyncTask;

import com.zennolor.ap.hebd.ford.util.UrlConstants;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HealthCheckTask extends AsyncTask<String, Object, Boolean>
{
    public interface ResultCallback
    {
        // 1 = health check OK, 2 = failed, 3 = cancelled
        void onResult(int result);
    }

    /**
     * Set by onCancelled and read by deliverResult, so the listener does not receive 1 or 2 after
     * a cancellation.
     */
    boolean cancelled = false;

    private ResultCallback listener;

    public HealthCheckTask(ResultCallback listener)
    {
        this.listener = listener;
    }

    private static int port = 10180;

    private boolean checkHealth(String... urls) {
        try {
            URL url = new URL(UrlConstants.getNatCheck1HttpUrl() + ":"+ port + "/p2pchk/servlet/healthcheck");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            try {
            connection.setRequestMethod("GET");
            // HttpURLConnection takes these in milliseconds, so both connecting and reading give
            // up after five seconds and end up as a false result.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.setDoInput(true);

            // getResponseCode returns -1 when the reply is not valid HTTP. Error statuses reach
            // getInputStream, which throws for them, and that exception is caught below as a
            // failure.
            if (connection.getResponseCode() != -1) {
                InputStream is = connection.getInputStream();
                if (is != null) {
                    try {
                    int read = -1;
                    byte[] buffer = new byte[512];
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    // The body is read in 512-byte chunks until end of stream and then joined.
                    while ((read = is.read(buffer)) != -1) {
                        bos.write(buffer, 0, read);
                    }
                    // The body is decoded with the platform default charset and compared exactly,
                    // so trailing whitespace or a newline makes the check fail.
                    String receivedStr = new String(bos.toByteArray());
                    bos.close();
                    if (receivedStr.equals("Health check OK")) {
                        return true;
                    }
                    } finally {
                        is.close();
                    }
                }
            }
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    protected Boolean runCheck(String... urls)
    {
        return checkHealth(urls);
    }

    /**
     * Maps true to 1 and false to 2.
     */
    protected void deliverResult(Boolean result) {
        super.onPostExecute(result);
        if (listener != null) {
            if (!cancelled){
                listener.onResult(result ? 1 : 2);
            }
        }
    }

    @Override
    protected Boolean doInBackground(String... strings) {
        return this.runCheck(strings);
    }

    @Override
    protected void onCancelled(){
        cancelled = true;
        // Reports 3, the cancellation code, to the listener.
        listener.onResult(3);
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        deliverResult(aBoolean);
    }
}
