package com.evlavan.SmartCalculator.billing;

import android.text.TextUtils;
import android.util.Base64;

import com.evlavan.SmartCalculator.util.Logger;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks a Play purchase: the purchase JSON must carry a SHA1withRSA signature made by the key
 * whose X.509 public part (Base64) is given. Anything that is not such a key or signature fails.
 */
public class Security {
    private static final String LOG_TAG1 = "Security";
    private static final String LOG_TAG2 = "CALC";

    private static final String KEY_FACTORY_ALGORITHM = "RSA";
    private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

    private Security() {
    }

    /**
     * @return true only when signature is a valid signature of signedData under base64PublicKey
     */
    public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signature)) {
            Logger.w(LOG_TAG1, LOG_TAG2, "verifyPurchase() - purchase verification failed: missing data");
            return false;
        }
        try {
            byte[] keyBytes = Base64.decode(base64PublicKey, Base64.DEFAULT);
            PublicKey key = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM).generatePublic(new X509EncodedKeySpec(keyBytes));
            Signature verifier = Signature.getInstance(SIGNATURE_ALGORITHM);
            verifier.initVerify(key);
            verifier.update(signedData.getBytes("UTF-8"));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            Logger.w(LOG_TAG1, LOG_TAG2, "verifyPurchase() - purchase verification failed: " + e);
            return false;
        }
    }
}
