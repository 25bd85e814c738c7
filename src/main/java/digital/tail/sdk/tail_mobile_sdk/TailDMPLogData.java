package digital.tail.sdk.tail_mobile_sdk;

import android.support.annotation.Keep;

/**
 * One stored error, as TAsyncGenerateLogToSend reads it from tailtargeterror.
 */
@Keep
class TailDMPLogData {
    public String currentApp = "";
    public String os = "";
    public String brand = "";
    public String sdkVersion = "";
    public String accountID = "";
    public String hashMessage = "";
    public String logJSON = "";
}
