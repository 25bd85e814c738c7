package digital.tail.sdk.tail_mobile_sdk;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.Keep;

/**
 * Reads the account ID from the app's manifest meta-data entry ACCOUNT_ID_KEY.
 */
@Keep
class TailDMP_Config {

    static final String ACCOUNT_ID_KEY = "digital.tail.sdk.tail_mobile_sdk.ACCOUNT_ID";

    private String accountID = "";

    public void initialize(Context context) {
        try {
            ApplicationInfo ai = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle meta = ai.metaData;
            if (meta != null && meta.get(ACCOUNT_ID_KEY) != null) {
                accountID = String.valueOf(meta.get(ACCOUNT_ID_KEY));
            }
        } catch (Exception e) {
            TailDMPLogger.setMessage(e, "TailDMP_Config".hashCode(), context);
        }
    }

    /** "" when the manifest names no account. */
    public String getAccountID() {
        return accountID;
    }
}
