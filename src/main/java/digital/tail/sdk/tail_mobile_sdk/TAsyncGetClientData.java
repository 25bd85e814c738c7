/*
 * Loads the stored user row (user_id 9999) from the tailtargetdata table and builds a JSON body
 * from its hashed phone, CPF and email values, advertising ID and account ID. That body is POSTed
 * to TAIL_API_CLIENT_ENDPOINT when Wi-Fi or mobile data is connected, and the response body
 * becomes the task result. The result stays {} when there is no connection or no connection object
 * is ever opened. Failures at every stage are caught and reported through TailDMPLogger or the log
 * rather than thrown.
 */
package digital.tail.sdk.tail_mobile_sdk;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.support.annotation.Keep;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

@Keep
public class TAsyncGetClientData extends AsyncTask<String, Void, String>
{
    private Context context;
    private int classNameHash = "TAsyncGetClientData".hashCode();
    /**
     * Public and non-final, so a caller can point the task at another endpoint before calling
     * execute.
     */
    public String TAIL_API_CLIENT_ENDPOINT =  "https://203.0.113.10:8080/api/v2/dmp";

    public TAsyncGetClientData(Context context)
    {
        this.context = context;
    }

    /**
     * Returns true when either the Wi-Fi or the mobile network info reports connected; any
     * exception, including one from a null Wi-Fi NetworkInfo, is logged and yields false.
     */
    private boolean checkConnection()
    {
        boolean wifiConnected = false;
        boolean mobileConnected = false;
        boolean hasWifi = false;
        try {
            ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            NetworkInfo mobileInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            // Mobile network info is null on devices without a mobile radio.
            mobileConnected = (mobileInfo != null) && (mobileInfo.getState() == NetworkInfo.State.CONNECTED);
            hasWifi = mWifi.isConnected();

            if (hasWifi) {
                wifiConnected = true;
            }

            //Check if the phone has a connection
            if ((wifiConnected || mobileConnected)) {
                return true;
            }

        } catch (Exception e) {
            TailDMPLogger.setMessage(e, classNameHash, context);
        }

        return false;
    }


    @Override
    protected String doInBackground(String... params)
    {
        String jsonResult = "{}";
        try {
            HttpURLConnection urlConnection = null;

            TailDMPDb dbHelper = TailDMPDb.getInstance(context);
            SQLiteDatabase db = null;
            TailDMPData dataFromDB = new TailDMPData();

            String query = "SELECT * FROM tailtargetdata WHERE user_id = 9999;";

            Cursor cursor = null;

            try {
                db = dbHelper.getdatabase();
                cursor = db.rawQuery(query, null);

                // If several rows match, each overwrites the same fields, so the last row wins;
                // with no rows the fields keep their initial values.
                if (cursor.moveToFirst()) {
                    do {
                        dataFromDB.userHashTel = cursor.getString(cursor.getColumnIndex("userHashTel"));
                        dataFromDB.userHashCPF = cursor.getString(cursor.getColumnIndex("userHashCPF"));
                        dataFromDB.userHashEmail = cursor.getString(cursor.getColumnIndex("userHashEmail"));
                        dataFromDB.advertisingId = cursor.getString(cursor.getColumnIndex("advertisingId"));
                        dataFromDB.accountID = cursor.getString(cursor.getColumnIndex("accountID"));
                    } while (cursor.moveToNext());
                }

            } catch (Exception e) {
                // A read failure is only logged; the request is still built and sent with whatever
                // fields were filled.
                Log.e("TAIL-SDK","Error while trying to get data from database"+e.getMessage());
            }finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }

            // Values are concatenated as they are, so a null field appears as the text null inside
            // quotes.
            String jsonToSend = "{\"userHashTel\" : \""+dataFromDB.userHashTel+"\",";
            jsonToSend = jsonToSend + "\"userHashCPF\" : \""+dataFromDB.userHashCPF+"\",";
            jsonToSend = jsonToSend + "\"userHashEmail\" : \""+dataFromDB.userHashEmail+"\",";
            jsonToSend = jsonToSend + "\"advertisingId\" : \""+dataFromDB.advertisingId+"\",";
            jsonToSend = jsonToSend + "\"accountID\" : \""+dataFromDB.accountID+"\"}";

            // The body is built even without a connection, but it is only sent when
            // checkConnection passes.
            if (checkConnection())
            {
                Log.i("TAIL-SDK", "Trying to get client data, please wait for response...");

                StringBuilder sb = new StringBuilder();
                String line;

                try {
                    URL url = new URL(TAIL_API_CLIENT_ENDPOINT);
                    urlConnection = (HttpURLConnection) url.openConnection();
                    // Connect and read timeouts set to 30000ms.
                    urlConnection.setConnectTimeout(30000);
                    urlConnection.setReadTimeout(30000);
                    urlConnection.setRequestMethod("POST");
                    // setDoOutput allows a request body; getOutputStream below then opens the
                    // connection.
                    urlConnection.setDoOutput(true);


                    //Write the request body
                    OutputStream out = new BufferedOutputStream(urlConnection.getOutputStream());
                    // getBytes uses the platform default charset, which is UTF-8 on Android.
                    out.write(jsonToSend.getBytes());
                    out.close();

                    // For an HTTP error status getInputStream throws, with FileNotFoundException
                    // for 404, so only a successful response body is read.
                    InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));


                    //Receive the BufferedReader as String
                    while ((line = reader.readLine()) != null) {
                        // readLine strips line endings, so each line is rejoined with a newline,
                        // leaving a trailing one on the result.
                        sb.append(line).append('\n');
                    }

                } catch (FileNotFoundException e) {
                    TailDMPLogger.setMessage(e, classNameHash, context);
                    Log.i("TAIL-SDK","We can't send data to server, something wrong happened :(");
                } catch (MalformedURLException e) {
                    TailDMPLogger.setMessage(e, classNameHash, context);
                    Log.i("TAIL-SDK","We can't send data to server, something wrong happened :(");
                } catch (IOException e) {
                    TailDMPLogger.setMessage(e, classNameHash, context);
                    Log.i("TAIL-SDK","We can't send data to server, something wrong happened :(");
                } catch (Exception e) {
                    TailDMPLogger.setMessage(e, classNameHash, context);
                    Log.i("TAIL-SDK","We can't send data to server, something wrong happened :(");
                } finally {
                    //close the connection
                    if (urlConnection != null) {
                        urlConnection.disconnect();
                        // The result is taken whenever a connection object exists, so a failure
                        // mid-request returns an empty or partial body rather than {}.
                        jsonResult = sb.toString();
                    }
                }

            }else{
                Log.e("TAIL-SDK","Can't send data to server. No connection available");
            }



        } catch (Exception e) {
            // Catches failures outside the request itself, such as getting the database helper;
            // the result then stays {}.
            TailDMPLogger.setMessage(e, classNameHash, context);
        }catch(OutOfMemoryError e)
        {
            Log.e("TAIL-SDK",e.getMessage());
        }
        return jsonResult;
    }

    @Override
    protected void onPostExecute(String s)
    {

    }

}
