package com.pelnedor.android.billing.google;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.pelnedor.android.util.Base64;
import com.pelnedor.android.util.Base64DecoderException;
import com.pelnedor.android.util.GameProperties;
import com.pelnedor.android.util.LogUtil;
import com.pelnedor.android.util.UserID;
import com.pelnedor.android.util.Util;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers for purchase signature checks and server-issued nonces; all state is class-level,
 * so every caller shares one activity.
 */
public class Security
{
    private static final String TAG = "Security";

    /**
     * Must be set through setActivity before generateNonce, which needs it for the application
     * context and the device id.
     */
    private static Activity mActivity = null;

    public static void setActivity(Activity activity)
    {
        mActivity = activity;
    }

    public static Activity getActivity()
    {
        return mActivity;
    }

    /**
     * Requests a nonce from the game server. We will expect that this
     * nonce is signed in the purchase data.
     * 
     * @return the nonce, or 0 if it could not be obtained
     */
    public static long generateNonce()
    {
        // Stays 0 on every failure path: no activity, failed POST, non-zero error_code or
        // unparsable JSON.
        long nonce = 0l;

        if (mActivity == null)
        {
            Log.e(TAG, "Invalid activity!!!");
        }
        else
        {
            Map<String, String> params = new HashMap<String, String>();
            
            GameProperties gameProps = GameProperties.getInstance();
            String path = gameProps.getProperty("game.url.iap.google.start");
            String gameUrl = gameProps.getProperty("game.url");
            String appVersion = gameProps.getProperty("game.app.version");
            String lang = gameProps.getProperty("game.lang", "en");
            String uuid = UserID.getUUID(mActivity.getApplicationContext());
            
            params.put("app_version", appVersion);
            params.put("lang", lang);
            params.put("uuid", uuid);
            
            String dataJson = null;
            String transactionStartURL = gameUrl + path;
            LogUtil.d(Security.class, "Generate nonce URL: " + transactionStartURL);
            
            LogUtil.i(Security.class, "JSON response: " + dataJson);
            
            // Any exception from the POST is logged and swallowed, leaving dataJson null, so the
            // caller only ever sees a 0 nonce.
            try
            {
                dataJson = Util.post(mActivity.getApplicationContext(), transactionStartURL, params);
            }
            catch(Exception ioe)
            {
                LogUtil.e(Security.class,ioe.getMessage(), ioe);
            }
            
            if (dataJson != null)
            {
                JSONObject jObject;
                try
                {
                    jObject = new JSONObject(dataJson);
                    // optInt yields 0 when "error_code" is absent, so a response without it counts
                    // as success.
                    int error_code = jObject.optInt("error_code");
                    if (error_code != 0)
                    {
                        String err = jObject.optString("message");
                        LogUtil.e(Security.class, err);
                    }
                    else
                    {
                        // optLong also yields 0 when "nonce" is missing, which looks the same to
                        // the caller as a failure.
                        nonce = jObject.optLong("nonce");
                    }
                }
                catch (JSONException e1)
                {
                    return nonce;
                }
                
               LogUtil.i(Security.class, "nonce: " + nonce);
            }
        }
        
        return nonce;
    }

    /**
     * Nonce tracking is disabled, so this does nothing.
     * 
     * @param nonce
     *            a nonce that has already been returned by
     *            {@link #generateNonce()}
     */
    public static void removeNonce(long nonce)
    {
    }

    /**
     * Nonce tracking is disabled, so no nonce is ever known.
     * 
     * @param nonce
     *            the nonce to check
     * @return always false
     */
    public static boolean isNonceKnown(long nonce)
    {
        return false;
    }

    /**
     * A class to hold the verified purchase information.
     */
    public static class VerifiedPurchase
    {
        public Consts.PurchaseState purchaseState;
        public String productId;
        public String orderId;
        public String packageName;
        public long purchaseTime;
        public String developerPayload;

        /**
         * Argument order is packageName before productId, unlike the field order, so check call
         * sites when editing.
         */
        public VerifiedPurchase(Consts.PurchaseState purchaseState, String packageName, String productId, String orderId,
                long purchaseTime, String developerPayload)
        {
            this.purchaseState = purchaseState;
            this.productId = productId;
            this.orderId = orderId;
            this.packageName = packageName;
            this.purchaseTime = purchaseTime;
            this.developerPayload = developerPayload;
        }
    }

    /**
     * Verifies that the data was signed with the given signature, if one is given. The data is in JSON
     * format and contains a nonce (field "nonce") that must be known to {@link #isNonceKnown(long)}.
     * 
     * @param signedData
     *            the signed JSON string (signed, not encrypted)
     * @param signature
     *            the signature for the data, signed with the private key
     * @return an empty list if the nonce is known, otherwise null
     */
    public static ArrayList<VerifiedPurchase> verifyPurchase(String signedData, String signature)
    {
        // A null payload is rejected before any signature or JSON work.
        if (signedData == null)
        {
            Log.e(TAG, "data is null");
            return null;
        }

        // TextUtils.isEmpty is true for null as well, so a null or empty signature skips the
        // signature check and goes straight to JSON parsing.
        if (!TextUtils.isEmpty(signature))
        {

            String base64EncodedPublicKey = "NOT BEING USED";

            PublicKey key = generatePublicKey(base64EncodedPublicKey);
            // Any mismatch or verification error returns null, the same result as a parse failure
            // or an unknown nonce.
            if (!verify(key, signedData, signature))
            {
                Log.w(TAG, "signature does not match data.");
                return null;
            }
        }

        JSONObject jObject;
        long nonce = 0l;

        try
        {
            jObject = new JSONObject(signedData);

            nonce = jObject.optLong("nonce");
            jObject.optJSONArray("orders");
        }
        catch (JSONException e1)
        {
            return null;
        }

        // The nonce must pass this check before the list is built and the nonce is removed;
        // isNonceKnown currently returns false for every value.
        if (!Security.isNonceKnown(nonce))
        {
            LogUtil.w(Security.class, "Nonce not found: " + nonce);
            return null;
        }

        ArrayList<VerifiedPurchase> list = new ArrayList<VerifiedPurchase>();

        // Removed only after a successful check, so each nonce can be consumed at most once.
        removeNonce(nonce);
        return list;
    }

    /**
     * Generates a PublicKey instance from a string containing the Base64-encoded public key.
     * 
     * @param encodedPublicKey
     *            Base64-encoded public key
     * @throws IllegalArgumentException
     *             if encodedPublicKey is invalid
     */
    public static PublicKey generatePublicKey(String encodedPublicKey)
    {
        // The key must be a Base64 X.509 SubjectPublicKeyInfo encoding of an RSA key; checked
        // exceptions become unchecked ones, so callers must catch IllegalArgumentException.
        try
        {
            byte[] decodedKey = Base64.decode(encodedPublicKey);
            KeyFactory keyFactory = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM);
            return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
        }
        catch (NoSuchAlgorithmException e)
        {
            // This "can't happen" error, the algorithm is always known to be
            // available.
            throw new RuntimeException(e);
        }
        catch (InvalidKeySpecException e)
        {
            Log.e(TAG, "Invalid key specification.");
            throw new IllegalArgumentException(e);
        }
        catch (Base64DecoderException e)
        {
            Log.e(TAG, "Base64 decoding failed.");
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Verifies that the signature from the server matches the computed signature on the data. Returns true if the
     * data is correctly signed.
     * 
     * @param publicKey
     *            public key associated with the developer account
     * @param signedData
     *            signed data from server
     * @param signature
     *            server signature
     * @return true if the data and signature match
     */
    public static boolean verify(PublicKey publicKey, String signedData, String signature)
    {
        // Never throws for bad input: every failure is logged and reported as false.
        Signature sig;
        try
        {
            sig = Signature.getInstance(SIGNATURE_ALGORITHM);
            sig.initVerify(publicKey);
            // getBytes uses the platform default charset, UTF-8 on Android, so the signature must
            // cover exactly those bytes of the JSON text.
            sig.update(signedData.getBytes());
            // The signature is Base64 text; a decoding failure is caught below and also yields
            // false.
            if (!sig.verify(Base64.decode(signature)))
            {
                Log.e(TAG, "Signature verification failed.");
                return false;
            }
            return true;
        }
        catch (NoSuchAlgorithmException e)
        {
            Log.e(TAG, "NoSuchAlgorithmException.");
        }
        catch (InvalidKeyException e)
        {
            Log.e(TAG, "Invalid key specification.");
        }
        catch (SignatureException e)
        {
            Log.e(TAG, "Signature exception.");
        }
        catch (Base64DecoderException e)
        {
            Log.e(TAG, "Base64 decoding failed.");
        }
        return false;
    }

    private static final String KEY_FACTORY_ALGORITHM = "RSA";
    /**
     * Standard JCA name; it must match the algorithm the signer uses, or every check fails.
     */
    private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";
}
