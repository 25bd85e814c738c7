/*
 * Encrypts a JSON string with AES under a fixed shared key and returns the ciphertext as Base64
 * text, or an empty string if encryption fails. Errors go to TailDMPLogger along with the held
 * application context, when there is one.
 */
package digital.tail.sdk.tail_mobile_sdk;

import android.content.Context;
import android.support.annotation.Keep;
import android.util.Base64;

import java.lang.ref.WeakReference;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

@Keep
class TailDMP_Crypto {
    private int classNameHash = TailDMP_Crypto.class.getSimpleName().hashCode();
//#########################   DEFINITIONS   #############################
    private final String AES_SHARED_KEY = "YOUR_AES_KEY_16B";
    private static final String DATA_DELIMITER = ";";
    private static final String DATA_API_VERSION = "1.0";

    public String jsonToSend;
    private WeakReference<Context> context;

    /**
     * A null argument leaves context null, which the error path checks before calling get.
     */
    public TailDMP_Crypto(Context _context){
        if (_context != null){
            this.context = new WeakReference<>(_context.getApplicationContext());
        } else {
            context = null;
        }
        jsonToSend = "";
    }

    public String generateEncryptedMessage(String jsonMessage) {
        this.jsonToSend = jsonMessage;
//        set default return value by empty string
        String strFinalToSend = "";
//        start the Encryption (AES/CBC with an all-zero IV, Base64 encoded result)
        try {
            // AES accepts only 16, 24 or 32 key bytes; any other length makes init throw, so an
            // empty string is returned.
            byte[] aesKeyData = AES_SHARED_KEY.getBytes();
            SecretKey secretKey = new SecretKeySpec(aesKeyData, "AES");
            Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
            aes.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(new byte[16]));
            // PKCS5 padding rounds up to whole blocks, so a 20-byte message gives 32 bytes.
            byte[] ciphertext = aes.doFinal(jsonToSend.getBytes());
            // DEFAULT adds line breaks and a trailing newline.
            strFinalToSend = Base64.encodeToString(ciphertext, Base64.DEFAULT);
        } catch (Exception e){
            TailDMPLogger.setMessage(e, classNameHash, context != null ? context.get() : null);
        }
        return strFinalToSend;
    }

}
