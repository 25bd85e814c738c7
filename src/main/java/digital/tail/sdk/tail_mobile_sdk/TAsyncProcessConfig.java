/*
 * Parses a JSON config string off the main thread and, if that succeeds, hands the extracted
 * values to TAsyncUpdateData for saving. doInBackground fills the map with the whole JSON under
 * configData, plus ttl as timeToLive and ssid as wifiToScan when those keys exist. The context is
 * held in a WeakReference, so context.get() may yield null once it has been collected.
 */
package digital.tail.sdk.tail_mobile_sdk;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.support.annotation.Keep;
import android.util.Log;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

@Keep
class TAsyncProcessConfig extends AsyncTask<Object, Void, String> {

    private int classNameHash = "TAsyncProcessConfig".hashCode();
    private String json = "";
    private JsonParser parser = new JsonParser();
    private JsonObject jObj;
    private SQLiteDatabase db;
    private Map<String, String> map = new HashMap<String, String>();
    /**
     * Starts true and is cleared by any failure in doInBackground; onPostExecute reads it to
     * decide whether the map is saved.
     */
    private boolean enableSaveConfig = true;
    private final WeakReference<Context> context;

    public TAsyncProcessConfig(String json, SQLiteDatabase db, Context _ctx) {
        this.json = json;
        this.db = db;
        context = new WeakReference<Context>(_ctx);
    }

    @Override
    protected String doInBackground(Object... objects) {

        try {
            // getAsJsonObject throws when the JSON is valid but not an object, e.g. a bare array;
            // that lands in the generic catch and disables saving.
            jObj = parser.parse(json).getAsJsonObject();
            // data Complete
            map.put("configData", json);

            // ttl
            JsonElement jsonTtl = jObj.get("ttl");
            if (jsonTtl != null) {
                map.put("timeToLive", jsonTtl.getAsString());
            }
            // wifitoScan
            JsonElement jsonSSID = jObj.get("ssid");
            if (jsonSSID != null) {
                map.put("wifiToScan", jsonSSID.getAsString());
            }

        } catch (JsonParseException e) {
            this.enableSaveConfig = false;
            TailDMPLogger.setMessage(e, classNameHash, context.get());
        } catch (Exception e) {
            this.enableSaveConfig = false;
            TailDMPLogger.setMessage(e, classNameHash, context.get());
        } catch (OutOfMemoryError  e) {
            Log.e("TAIL-SDK", e.getMessage());
            enableSaveConfig = false;
        }

        return null;
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);

        if (this.enableSaveConfig) {
            try {
                TAsyncUpdateData t = new TAsyncUpdateData(db, context.get());
                // onPostExecute runs after doInBackground returns, so the map passed here is
                // complete.
                t.execute(map);

                Log.i("TAIL-SDK", "TAsyncProcessConfig - Config Saved!");
            } catch (Exception e) {
                TailDMPLogger.setMessage(e, classNameHash, this.context);
            } catch (OutOfMemoryError e) {
                Log.e("TAIL-SDK", e.getMessage());
            }
        }

    }
}
