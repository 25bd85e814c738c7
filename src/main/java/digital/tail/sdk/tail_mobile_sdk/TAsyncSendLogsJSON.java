package digital.tail.sdk.tail_mobile_sdk;

import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.Keep;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Posts one batch of stored errors (the JSON it is executed with) to the server endpoint. On
 * success the sent rows, named by allHashes, are deleted through TAsyncDelLog; on failure they
 * stay. The listener is told in both cases.
 */
@Keep
class TAsyncSendLogsJSON extends AsyncTask<String, Void, String> {

    private int classNameHash = "TAsyncSendLogsJSON".hashCode();
    private final WeakReference<Context> context;
    private String accountID;
    public String allHashes = "";
    public IOntaskcompleteListener listener;

    public TAsyncSendLogsJSON(Context _context, String accountID) {
        this.context = new WeakReference<>(_context.getApplicationContext());
        this.accountID = accountID;
    }

    @Override
    protected String doInBackground(String... params) {
        String success = "not-success";
        HttpURLConnection urlConnection = null;
        try {
            String endpoint = TailDMP.getInstance().deviceMapping.getEndPointURL();
            URL url = new URL(endpoint + "?v=3&accountID=" + accountID);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(30000);
            urlConnection.setReadTimeout(30000);
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoOutput(true);

            OutputStream out = new BufferedOutputStream(urlConnection.getOutputStream());
            out.write(params[0].getBytes());
            out.close();

            // An HTTP error status makes getInputStream throw, so the rows are kept.
            BufferedReader reader = new BufferedReader(new InputStreamReader(new BufferedInputStream(urlConnection.getInputStream())));
            while (reader.readLine() != null) {
                // the answer is not used
            }
            reader.close();

            new TAsyncDelLog(context.get()).execute(allHashes);
            success = "success";
        } catch (Exception e) {
            Log.e("TAIL-SDK", "Unable to send the logs: " + e.getMessage());
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return success;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        if (listener != null) {
            listener.onTaskCompleted(result);
        }
    }
}
