package digital.tail.sdk.tail_mobile_sdk;

import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.Keep;
import android.util.Log;

import digital.tail.sdk.tail_mobile_sdk.exception.TailDMPException;

import java.util.HashMap;
import java.util.Map;

/**
 * The library's entry point: set it up once with initialize(Context), then call one method per
 * job. Each call runs the task for it in the background.
 */
@Keep
public class TailDMP {

    private static TailDMP instance;

    public TailDMPDeviceMapping deviceMapping;
    private final Context context;
    private final TailDMPDb dbHelper;
    private String clientEndPointURL = null;
    private TailDMPActivityTracker activityTracker;
    private TailBeaconMan beaconMan;

    private TailDMP(Context ctx) {
        this.context = ctx.getApplicationContext();
        TailDMP_Config config = new TailDMP_Config();
        config.initialize(context);
        this.deviceMapping = new TailDMPDeviceMapping(context);
        this.deviceMapping.setAccountID(config.getAccountID());
        this.dbHelper = TailDMPDb.getInstance(context);
    }

    public static TailDMP getInstance() throws TailDMPException {
        if (instance == null) {
            throw new TailDMPException("TailDMP is not set up: call TailDMP.initialize(context) first");
        }
        return instance;
    }

    /** Sets the library up: config, device mapping, database, advertising id, current app. */
    public static synchronized TailDMP initialize(Context ctx) {
        if (instance == null) {
            instance = new TailDMP(ctx);
            instance.start();
        }
        return instance;
    }

    private void start() {
        new TAsyncAdvID(context) {
            @Override
            protected void onPostExecute(String id) {
                deviceMapping.setAdvertisingId(id);
            }
        }.execute();
        new TAsyncCurrentApp(context) {
            @Override
            protected void onPostExecute(String app) {
                deviceMapping.setCurrentApp(app);
            }
        }.execute();
        reloadDeviceMap();
    }

    private SQLiteDatabase db() {
        return dbHelper.getdatabase();
    }

    private void reloadDeviceMap() {
        new TAsyncReloadDevicemapAndSave(deviceMapping, context).execute();
    }

    private void saveSetting(String column, boolean on) {
        Map<String, String> data = new HashMap<>();
        data.put(column, on ? "1" : "0");
        new TAsyncUpdateData(db(), context).execute(data);
    }

    public void setOptIn(boolean optin) {
        saveSetting("optin", optin);
    }

    public void setSendDataWifiOnly(boolean wifiOnly) {
        saveSetting("sendDataWifiOnly", wifiOnly);
    }

    /** The e-mail, CPF and phone are kept encrypted and saved by the next collectData(). */
    public void setUserEmail(String email) {
        deviceMapping.setUserHashEmail(email);
    }

    public void setUserCPF(String cpf) {
        deviceMapping.setUserHashCPF(cpf);
    }

    public void setUserPhone(String phone) {
        deviceMapping.setUserHashTel(phone);
    }

    public void addOrUpdateTags(String tags) {
        deviceMapping.setTags(tags);
        new TAsyncAddOrUpdateTag(db(), context).execute(tags);
    }

    public void collectData() {
        new TAsyncCollectData(context, deviceMapping) {
            @Override
            protected void onPostExecute(Map result) {
                if (Boolean.TRUE.equals(result.get("resetDevicemapIntoDB"))) {
                    reloadDeviceMap();
                }
            }
        }.execute();
    }

    /** Sends all data and applies the configuration the server answers. */
    public void sendAllData() {
        new TAsyncSendALLJSON(context, deviceMapping, true) {
            @Override
            protected void onPostExecute(Map result) {
                String config = (String) result.get("result");
                if (config != null && !config.isEmpty()) {
                    new TAsyncProcessConfig(config, db(), context).execute();
                }
                if ("YES".equals(result.get("reloadDevicemap"))) {
                    reloadDeviceMap();
                }
            }
        }.execute();
    }

    public void addEvent(String key, String value) {
        Map<String, String> event = new HashMap<>();
        event.put("tagkey", key);
        event.put("tagval", value);
        new TAsyncAddEvent(db(), context).execute(event);
    }

    public void sendEvents() {
        new TAsyncSendEvents(context, deviceMapping).execute();
    }

    /** Waits for the user's stored data; empty values when it can't be read. */
    public TailDMPData getUserData() {
        try {
            return new TAsyncGetUserData(db()).execute().get();
        } catch (Exception e) {
            Log.e("TAIL-SDK", "Unable to get the user data");
            return new TailDMPData();
        }
    }

    public Map<String, String> getUserDataAsMap() {
        try {
            return new TAsyncGetUserDataAsMap(context).execute().get();
        } catch (Exception e) {
            Log.e("TAIL-SDK", "Unable to get the user data as map");
            return new HashMap<>();
        }
    }

    /** Points getClientData at another server than the code's TAIL_API_CLIENT_ENDPOINT. */
    public void setClientEndPointURL(String url) {
        this.clientEndPointURL = url;
    }

    /** Waits for the client's data from the client endpoint; "{}" when it can't be had. */
    public String getClientData() {
        TAsyncGetClientData task = new TAsyncGetClientData(context);
        if (clientEndPointURL != null) {
            task.TAIL_API_CLIENT_ENDPOINT = clientEndPointURL;
        }
        try {
            return task.execute().get();
        } catch (Exception e) {
            Log.e("TAIL-SDK", "Unable to get the client data");
            return "{}";
        }
    }

    public void startActivityTracking() {
        if (activityTracker == null) {
            activityTracker = new TailDMPActivityTracker(context, deviceMapping);
        }
        activityTracker.startActivityTracking();
    }

    public void stopActivityTracking() {
        if (activityTracker != null) {
            activityTracker.stopActivityTracking();
        }
    }

    public void startBeaconTracking(Activity activity) {
        if (beaconMan == null) {
            beaconMan = new TailBeaconMan(context);
        }
        beaconMan.buildClient(activity);
    }

    public void stopBeaconTracking() {
        if (beaconMan != null) {
            beaconMan.shutdown();
        }
    }

    public void sendLogs() {
        new TAsyncGenerateLogToSend(context).execute();
    }
}
