/*
 * Handles billing requests that arrive as Bundles through getData. handleRequest records product
 * or order fields in static state, runs operations 0, 1, 2 and 6 on a new thread, and returns the
 * same Bundle, filled only for query actions 7 and 8. A purchase (op 1) may skip the store when an
 * encrypted preference marks a stored record as verified; otherwise it checks running services
 * against a server-fetched list, then starts the purchase or reports a status. Bundle keys and
 * several strings come from the native library by index, and purchase state is kept in encrypted
 * preferences through SUtils and StringEncrypter. init must run first so the context, native side
 * and session exist.
 */
package com.solsatra.android.ANMP.GloftZRHM.iab;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Bundle;

import com.solsatra.android.ANMP.GloftZRHM.Game;
import com.solsatra.android.ANMP.GloftZRHM.R;
import com.solsatra.android.ANMP.GloftZRHM.iab.common.DefReader;
import com.solsatra.android.ANMP.GloftZRHM.iab.common.StringEncrypter;
import com.solsatra.android.ANMP.GloftZRHM.iab.utils.SUtils;
import com.solsatra.android.ANMP.GloftZRHM.installer.GameInstaller;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InAppBilling {
    /**
     * Holds gk()'s result; once non-null it is returned without decrypting again.
     */
    private static String cachedPublicKey = null;
    /**
     * Decrypted by gk() through DefReader, with gameCode as the second argument.
     */
    private static final String encryptedKeyData = "6axXCcM0vSAYTyRezLf/C5cUYVDZOP5yKqHDqjQnVEfJH7HDxCDLJpLloynbFoptK4sY0TRj/Aon6RfI0qMes6Cz53I77ioyHwhyPCXNtUZdh6AlBS6wWTPIwUX3yx4Q2fwevTSYcmlfYnlw8GlkZKIsBxuRAOXnzuAfm4a4k6+NBlYZVTU7ALnWmrjWsUy23+Nv7ZpMhOW0di08NnGONYCY4ihzzvJ7zmnO09Ju7sVjJ37QaQtjYeMT+2wH8BY49v75GHqJvJtiF3b69pFvvcTOllBhX8XbE20we42J+wwZp3laxBZBbw6vDAbzZbrzGF0oVhFYOsbeHP+UhXWivC6PvYKpWi+Elit9bNKsXykQaSnBv8J0KC1PBrPquvaM6R4alNtWXg5uTkOodT7IoJeI/7YVSaiMq3fkhNBkvphpgNbfMDyaMGP5KGmQU4wRAKfaT2EOG3kGfFYb554Cbho5OG3+1adqYN5oW/oz8m++quRB5lHZwydi8+29xd0wt0AHogoXMS+F8JlJzNRuzA==";
    private static final String gameCode = "ZRHM";
    public static InAppBilling instance = null;
    /**
     * Fallback that gk() returns when decrypting encryptedKeyData gives null.
     */
    private static final String publicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA0apk+aD46nv4t2utni2rYmToO0pFHM9UlqohWyCvaYQo18ElxTRyPLN5cHpyypZltSPNx+QnlZYV9aM/CVoKgTH58djTrnIok8YABn1tz89nHR9wsP5Akz5js3E2AaiJLWm/HsAuERH3pLg/oHoWTBBr0+iXuWUGeLH0KATN/6STKLNZLpdXyHXyQayUzFdSuYKOOnxHVJX79ty5kluCqRlSpfHHOd93lKi6L8+p92RB9pwcXeEjjHfAw7EGzdS7slkE1na/L75TcoBNhQxG9RdvZfnXfWnHJ07n+051qlVwF7FXgbpHrnOpC9uJOFjrSJa+VM25pQfymmzoR6LEDwIDAQAB";
    /**
     * 60000 ms is one minute and longTimeoutMs is 300000 ms, five minutes; saveState stores the
     * same 300000 as the timestamp for state 1.
     */
    static final int shortTimeoutMs = 60000;
    static final int longTimeoutMs = 300000;
    /**
     * Last state written by saveState or read back by restoreSession; a purchase request with a
     * verified stored record reports status 3 only when this is 1, 2, 3, 5 or 6.
     */
    static int currentState = 0;
    /**
     * These order and product fields are static and shared by the calling thread, the worker
     * threads started by handleRequest and the UI thread. handleRequest fills currentProductId and
     * pendingRequestId, saveState persists them and restoreSession reloads them.
     */
    static String cachedOrderData = null;
    static String currentProductId = null;
    static String currentPayload = null;
    static String cachedToken = null;
    static String cachedPrice = null;
    static String cachedCurrency = null;
    static String cachedTimestamp = null;
    static String pendingRequestId = null;
    static String cachedReceipt = null;
    static int lastRequestCode;
    /**
     * Set once init has called nativeInit, so later init calls only update the context.
     */
    static boolean nativeInitialized = false;
    private BillingHelper billingHelper;
    public BillingSession session;
    /**
     * Encoded service keys from the server list; fetchServiceList's callback fills it and
     * checkRunningServices searches it.
     */
    private ArrayList<String> ownedItems = new ArrayList<>();
    /**
     * Suffix appended to each running service's class name before encoding. It is null until
     * startInit sets it, and Java string concatenation then appends the text "null".
     */
    private String serviceMarker = null;
    public static final int STATUS_INVALID = -1;
    public static final int STATUS_OK = 0;
    public static final int STATUS_PENDING = 1;
    public static final int STATUS_FAILED = 2;
    public static final int STATUS_DONE = 3;
    /**
     * Starts as STATUS_INVALID. startInit schedules setup only while it is still STATUS_INVALID,
     * and op 1 uses it to choose between purchase, status 2 and status 1.
     */
    public static int initialStatus = STATUS_INVALID;
    /**
     * Outcome of the last checkRunningServices call: STATUS_DONE when the list was empty or a
     * listed service is running, otherwise a copy of initialStatus.
     */
    public static int resolvedStatus = -1;
    static boolean pendingFlag = false;
    static boolean extraFlag = false;

    /**
     * Runs one operation on the calling thread. It is synchronized, so worker threads from
     * handleRequest and the UI-thread post from startInit run one at a time on this instance. Op 1
     * buys currentProductId, op 0 sets up the helper, op 2 completes pendingRequestId and op 6
     * refreshes; any other op returns false.
     */
    private synchronized boolean handleRequestCode(int op) {
        lastRequestCode = op;

        if (op == 1) {
            try {
                if (this.billingHelper == null)
                    this.billingHelper = new GMPHelper(this.session);

                // A stored record whose first token is true skips the store entirely: the saved
                // fields are reloaded and at most a status 3 report is sent.
                if (isStoredVerified()) {
                    restoreSession();
                    if (currentState == 1 || currentState == 2 || currentState == 5 || currentState == 3 || currentState == 6)
                        this.billingHelper.reportStatus(3, currentProductId);
                    return true;
                }

                this.session.setProductId(currentProductId);
                checkRunningServices();

                // Examples: initialStatus 0 with no listed service running starts the purchase.
                // initialStatus 0 with an empty list sets resolvedStatus to 3 and reports 1.
                // initialStatus 1 reports 2 even when resolvedStatus is 3. initialStatus -1 with
                // no match fits no branch, so nothing is reported.
                if (resolvedStatus != STATUS_DONE && initialStatus == STATUS_OK)
                    this.billingHelper.startPurchase(currentProductId);
                else if (initialStatus == STATUS_PENDING)
                    this.billingHelper.reportStatus(2, currentProductId);
                else if (resolvedStatus == STATUS_DONE || initialStatus == STATUS_FAILED)
                    this.billingHelper.reportStatus(1, currentProductId);

                return true;
            } catch (Exception ignored) {
                return true;
            }
        }

        if (op == 0) {
            try {
                if (this.billingHelper == null)
                    this.billingHelper = new GMPHelper(this.session);
                this.billingHelper.setup();
            } catch (Exception ignored) {
            }
            return true;
        }

        // Unlike the other ops, this one does not create the helper, so op 0, 1 or 6 must have run
        // before it; otherwise the exception ends in handleRequest's worker catch.
        if (op == 2) {
            this.billingHelper.completePurchase(pendingRequestId);
            return true;
        }

        // Op 6 also creates the session, so it can run before startInit has.
        if (op == 6) {
            if (this.session == null)
                this.session = new BillingSession();
            if (this.billingHelper == null)
                this.billingHelper = new GMPHelper(this.session);
            this.billingHelper.refresh();
            return true;
        }
        return false;
    }

    /**
     * Fills the reply for query actions, placing the bytes under the key that native string 35
     * gives; every other action leaves the Bundle as passed in. Action 7 sends the helper's
     * response data, or empty bytes when there is no helper or no data.
     */
    private Bundle buildResponseBundle(int op, Bundle bundle) {
        byte[] data;
        switch (op) {
            case 7:
                data = new String().getBytes();
                if (this.billingHelper != null) {
                    String responseData = this.billingHelper.getResponseData();
                    if (responseData != null) {
                        bundle.putByteArray(queryNativeString(0, 35), responseData.getBytes());
                        break;
                    }
                }
                bundle.putByteArray(queryNativeString(0, 35), data);
                break;
            case 8:
                data = new String().getBytes();
                // Action 8 sends the default locale with a currency suffix, e.g. en_US@currency=
                // on a US English device.
                String currencyLocale = Locale.getDefault().toString() + "@currency=";
                if (currencyLocale != null) {
                    bundle.putByteArray(queryNativeString(0, 35), currencyLocale.getBytes());
                    break;
                }
                bundle.putByteArray(queryNativeString(0, 35), data);
                break;
        }
        return bundle;
    }

    /**
     * Entry point for incoming requests; all of them share the singleton.
     */
    public static Bundle getData(Bundle bundle) {
        return getInstance().handleRequest(bundle);
    }

    /**
     * Creates the shared instance on first use.
     */
    public static InAppBilling getInstance() {
        if (instance == null)
            instance = new InAppBilling();
        return instance;
    }

    /**
     * Decrypts once and caches the result. If DefReader returns null, the embedded plain key is
     * cached instead, so later calls skip decryption either way.
     */
    public static String gk() {
        if (cachedPublicKey == null) {
            cachedPublicKey = DefReader.getInstance().decrypt(encryptedKeyData, gameCode);
        }

        if (cachedPublicKey == null)
            cachedPublicKey = publicKey;

        return cachedPublicKey;
    }

    /**
     * The context is updated on every call, but nativeInit and startInit run only on the first
     * call.
     */
    public static void init(Context context) {
        SUtils.setContext(context);
        if (nativeInitialized)
            return;
        nativeInit(context);
        nativeInitialized = true;
        getInstance().startInit();
    }

    /**
     * True only when the IAB_D preference decrypts and its first separator-delimited token reads
     * as true, in any case; a missing entry, a failed decryption or any exception gives false.
     */
    private boolean isStoredVerified() {
        try {
            StringEncrypter se = new StringEncrypter(StringEncrypter.getString(R.string.IAB_A), StringEncrypter.getString(R.string.IAB_Q));
            String decrypted = se.decrypt(SUtils.getPreferenceString(StringEncrypter.getString(R.string.IAB_D), StringEncrypter.getString(R.string.IAB_B)));
            // String.split treats the separator as a regular expression.
            String[] parts = decrypted.split(StringEncrypter.getString(R.string.IAB_C));
            return new Boolean(parts[0]).booleanValue();
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Requests the server list only while ownedItems is empty, so a filled list is never fetched
     * again; the request URL is native string 130.
     */
    private void fetchServiceList() {
        String nullUrl = queryNativeString(0, 130);
        if (this.ownedItems.isEmpty()) {
            IABRequestHandler.getInstance().sendRequest(nullUrl, null, new ResponseCallback() {

                @Override
                public void onResponse(Bundle response) {
                    // Only responses with a5 == 1 are parsed. a4 holds JSON whose array under
                    // native string 132 is appended item by item; a JSONException is ignored and
                    // leaves the list unchanged or partly filled.
                    if (response.getInt("a5") == 1)
                        try {
                            String responseStr = response.getString("a4");
                            JSONObject json = new JSONObject(responseStr);
                            JSONArray svc = json.optJSONArray(InAppBilling.queryNativeString(0, 132));
                            for (int i = 0; i < svc.length(); ++i)
                                InAppBilling.this.ownedItems.add(svc.getString(i));
                        } catch (JSONException ignored) {
                        }
                }
            });
        }
    }

    private String getSdFolder() {
        String folder = SUtils.getPreferenceString("SDFolder", GameInstaller.mPreferencesName);
        if (folder != "")
            return folder;
        return "/sdcard/Android/data/com.solsatra.android.ANMP.GloftZRHM/files";
    }

    public static native void nativeInit(Context context);

    public static native Bundle nativeSendData(Bundle bundle);

    // Fetches a string from the native library by its index.
    public static String queryNativeString(int index, int type) {
        Bundle request = new Bundle();
        request.putInt("O", index);
        request.putInt("I", type);
        Bundle answer = nativeSendData(request);
        if (answer != null)
            return answer.getString("R");
        return null;
    }

    /**
     * The payload, when given, goes under native key 51 and the fallback under key 39. A null
     * fallback returns an empty string without calling native.
     */
    public static String queryNativeWithPayload(int index, String payload, int type, String fallback) {
        Bundle request = new Bundle();
        request.putInt("O", index);
        request.putInt("I", type);
        if (payload != null)
            request.putByteArray(queryNativeString(0, 51), payload.getBytes());
        if (fallback == null)
            return "";
        request.putByteArray(queryNativeString(0, 39), fallback.getBytes());
        Bundle answer = nativeSendData(request);
        if (answer != null)
            return answer.getString("R");
        return null;
    }

    /**
     * Works like queryNativeWithPayload but sends no type entry: payload under native key 51,
     * fallback under 50 and extra under 39. An empty string is returned as soon as fallback or
     * extra is null.
     */
    public static String queryNativeWithTwoPayloads(int index, String payload, String fallback, String extra) {
        Bundle request = new Bundle();
        request.putInt("O", index);
        if (payload != null)
            request.putByteArray(queryNativeString(0, 51), payload.getBytes());
        if (fallback == null)
            return "";
        request.putByteArray(queryNativeString(0, 50), fallback.getBytes());
        if (extra == null)
            return "";
        request.putByteArray(queryNativeString(0, 39), extra.getBytes());
        Bundle answer = nativeSendData(request);
        if (answer != null)
            return answer.getString("R");
        return null;
    }

    /**
     * Sends the index with L and S integers and an optional payload under native key 50; returns
     * null when the native reply is null.
     */
    public static String queryNativeWithLevels(int index, int param, int subindex, String payload) {
        Bundle request = new Bundle();
        request.putInt("O", index);
        request.putInt("L", param);
        request.putInt("S", subindex);
        if (payload != null)
            request.putByteArray(queryNativeString(0, 50), payload.getBytes());
        Bundle answer = nativeSendData(request);
        if (answer != null)
            return answer.getString("R");
        return null;
    }

    /**
     * Reads the action under native key 34 and records its fields. Actions 0, 1, 2 and 6 start on
     * a new worker thread and this method returns at once, so the reply never carries their
     * outcome.
     */
    public Bundle handleRequest(Bundle bundle) {
        final int action = bundle.getInt(queryNativeString(0, 34));

        // Action 1 takes the product id from native key 39; action 2 takes the request id from key
        // 42 and the payload from key 39.
        if (action == 1)
            currentProductId = bundle.getString(queryNativeString(0, 39));

        if (action == 2) {
            pendingRequestId = bundle.getString(queryNativeString(0, 42));
            currentPayload = bundle.getString(queryNativeString(0, 39));
        }

        if (action == 1 || action == 0 || action == 6 || action == 2) {
            new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        InAppBilling.this.handleRequestCode(action);
                    } catch (Exception ignored) {
                    }
                }
            }).start();
        }
        // Only actions 7 and 8 add data; every action gets the same Bundle object back.
        return buildResponseBundle(action, bundle);
    }

    /**
     * Persists a purchase record. Under IAB_D it writes an encrypted value whose first token is
     * true, the token that isStoredVerified and restoreSession test. The order, product, price,
     * currency and state entries follow.
     */
    public void saveState(int state) {
        StringEncrypter enc = new StringEncrypter(StringEncrypter.getString(R.string.IAB_A), StringEncrypter.getString(R.string.IAB_O));
        String[] values = new String[3];
        values[0] = new Boolean(true).toString();
        values[1] = new Boolean(false).toString();
        String value1 = values[1] + StringEncrypter.getString(R.string.IAB_C) + enc.generateSalt() + StringEncrypter.getString(R.string.IAB_C) + values[0];
        values[2] = new Boolean(false).toString();
        String value2 = values[2] + StringEncrypter.getString(R.string.IAB_C) + enc.generateSalt() + StringEncrypter.getString(R.string.IAB_C) + values[1];
        String value3 = values[0] + StringEncrypter.getString(R.string.IAB_C) + values[2] + StringEncrypter.getString(R.string.IAB_C) + values[1];
        String value4 = values[0] + StringEncrypter.getString(R.string.IAB_C) + enc.generateSalt() + StringEncrypter.getString(R.string.IAB_C) + values[0];
        // Each of these entries falls back to the IAB_AU resource string when its field is null,
        // so no null is encrypted.
        SUtils.setPreference(StringEncrypter.getString(R.string.IAB_D), enc.encrypt(value3), StringEncrypter.getString(R.string.IAB_B));
        SUtils.setPreference(StringEncrypter.getString(R.string.IAB_E), enc.encrypt(cachedOrderData != null ? cachedOrderData : SUtils.getContext().getString(R.string.IAB_AU)), StringEncrypter.getString(R.string.IAB_B));
        SUtils.setPreference(StringEncrypter.getString(R.string.IAB_F), enc.encrypt(currentProductId != null ? currentProductId : SUtils.getContext().getString(R.string.IAB_AU)), StringEncrypter.getString(R.string.IAB_B));
        SUtils.setPreference(StringEncrypter.getString(R.string.IAB_G), enc.encrypt(cachedPrice != null ? cachedPrice : SUtils.getContext().getString(R.string.IAB_AU)), StringEncrypter.getString(R.string.IAB_B));
        SUtils.setPreference(StringEncrypter.getString(R.string.IAB_H), enc.encrypt(cachedCurrency != null ? cachedCurrency : SUtils.getContext().getString(R.string.IAB_AU)), StringEncrypter.getString(R.string.IAB_B));
        SUtils.setPreference(StringEncrypter.getString(R.string.IAB_K), enc.encrypt(state + SUtils.getContext().getString(R.string.IAB_AU)), StringEncrypter.getString(R.string.IAB_B));
        // Timestamp rule: state 1 stores 300000, states 2, 3, 4 and 6 store the current time in
        // ms, and any other state stores 0; the value is written unencrypted under IAB_L.
        long ts = 0;
        if (state == 1)
            ts = 300000L;
        else if (state == 2 || state == 4 || state == 3 || state == 6)
            ts = System.currentTimeMillis();

        SUtils.setPreference(StringEncrypter.getString(R.string.IAB_L), ts + SUtils.getContext().getString(R.string.IAB_AU), StringEncrypter.getString(R.string.IAB_B));
        // The in-memory state changes only after every entry has been written.
        currentState = state;
    }

    /**
     * Reports whether a connection to a public host opens within 3 seconds. Any failure, including
     * Android's refusal of network calls on the main thread, returns false.
     */
    boolean isNetworkAvailable() {
        try {
            URL url = new URL("http://www.google.com");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(3000);
            conn.connect();
            return true;
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Returns token 0 of the record saveLastRequest writes, the product id, or null when
     * decryption or splitting fails.
     */
    String loadStoredAccount() {
        try {
            StringEncrypter se = new StringEncrypter(StringEncrypter.getString(R.string.IAB_A), StringEncrypter.getString(R.string.IAB_Q));
            String stored = se.decrypt(SUtils.getPreferenceString(StringEncrypter.getString(R.string.IAB_J), StringEncrypter.getString(R.string.IAB_B)));
            String[] parts = stored.split(StringEncrypter.getString(R.string.IAB_C));
            return parts[0];
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Stores an encrypted record of product id, the text false and op under IAB_J. For example,
     * product gems and op 1 give gems, false and 1 joined by the separator; loadStoredAccount
     * reads token 0 and loadStoredCode reads token 2.
     */
    public void saveLastRequest(int op) {
        StringEncrypter enc = new StringEncrypter(StringEncrypter.getString(R.string.IAB_A), StringEncrypter.getString(R.string.IAB_Q));
        String[] values = new String[3];
        values[0] = new Boolean(true).toString();
        values[1] = new Boolean(false).toString();
        String value1 = values[1] + StringEncrypter.getString(R.string.IAB_C) + enc.generateSalt() + StringEncrypter.getString(R.string.IAB_C) + values[0];
        values[2] = new Boolean(false).toString();
        String value2 = values[2] + StringEncrypter.getString(R.string.IAB_C) + enc.generateSalt() + StringEncrypter.getString(R.string.IAB_C) + values[1];
        // A product id that contains the separator shifts the tokens the two loaders read.
        String value3 = currentProductId + StringEncrypter.getString(R.string.IAB_C) + values[2] + StringEncrypter.getString(R.string.IAB_C) + op;
        String value4 = values[0] + StringEncrypter.getString(R.string.IAB_C) + enc.generateSalt() + StringEncrypter.getString(R.string.IAB_C) + values[0];
        SUtils.setPreference(StringEncrypter.getString(R.string.IAB_J), enc.encrypt(value3), StringEncrypter.getString(R.string.IAB_B));
    }

    /**
     * Returns 0 for a missing, undecryptable or short record and for a non-numeric third token.
     */
    int loadStoredCode() {
        int code = 0;
        try {
            StringEncrypter enc = new StringEncrypter(StringEncrypter.getString(R.string.IAB_A), StringEncrypter.getString(R.string.IAB_Q));
            String stored = enc.decrypt(SUtils.getPreferenceString(StringEncrypter.getString(R.string.IAB_J), StringEncrypter.getString(R.string.IAB_B)));

            String[] parts = stored.split(StringEncrypter.getString(R.string.IAB_C));
            code = Integer.parseInt(parts[2]);
        } catch (Exception e) {
            code = 0;
        }
        return code;
    }

    /**
     * Writes the IAB_R resource string under IAB_N without encryption; loadBooleanFlag reads the
     * same entry.
     */
    void resetFlag() {
        SUtils.setPreference(StringEncrypter.getString(R.string.IAB_N), StringEncrypter.getString(R.string.IAB_R), StringEncrypter.getString(R.string.IAB_B));
    }

    /**
     * Boolean parsing never throws here: only the text true, in any case, gives true, and null or
     * any other text gives false.
     */
    boolean loadBooleanFlag() {
        String stored = SUtils.getPreferenceString(StringEncrypter.getString(R.string.IAB_N), StringEncrypter.getString(R.string.IAB_B));
        boolean flag = false;
        try {
            flag = new Boolean(stored).booleanValue();
        } catch (Exception booleanFlag) {
            flag = false;
        }
        return flag;
    }

    /**
     * Reloads the purchase fields from preferences decrypted with the IAB_P key, but only when the
     * first token of the IAB_D record is true; otherwise every static is left as it was.
     */
    void restoreSession() {
        StringEncrypter encrypter = new StringEncrypter(StringEncrypter.getString(R.string.IAB_A), StringEncrypter.getString(R.string.IAB_P));
        String stored = SUtils.getPreferenceString(StringEncrypter.getString(R.string.IAB_D), StringEncrypter.getString(R.string.IAB_B));
        Boolean verifiedBool = null;
        try {
            String decrypted = encrypter.decrypt(stored);
            String[] parts = decrypted.split(StringEncrypter.getString(R.string.IAB_C));
            verifiedBool = new Boolean(parts[0]);
        } catch (Exception e) {
            verifiedBool = false;
        }

        if (verifiedBool != null && verifiedBool.booleanValue() == true) {
            cachedOrderData = encrypter.decrypt(SUtils.getPreferenceString(StringEncrypter.getString(R.string.IAB_E), StringEncrypter.getString(R.string.IAB_B)));
            currentProductId = encrypter.decrypt(SUtils.getPreferenceString(StringEncrypter.getString(R.string.IAB_F), StringEncrypter.getString(R.string.IAB_B)));
            cachedPrice = encrypter.decrypt(SUtils.getPreferenceString(StringEncrypter.getString(R.string.IAB_G), StringEncrypter.getString(R.string.IAB_B)));
            cachedCurrency = encrypter.decrypt(SUtils.getPreferenceString(StringEncrypter.getString(R.string.IAB_H), StringEncrypter.getString(R.string.IAB_B)));
            String stateStr = encrypter.decrypt(SUtils.getPreferenceString(StringEncrypter.getString(R.string.IAB_K), StringEncrypter.getString(R.string.IAB_B)));
            // parseInt throws on a non-numeric stored state and nothing here catches it, so the
            // later fields stay unchanged and the caller sees the exception.
            currentState = Integer.parseInt(stateStr);
            String tsStr = encrypter.decrypt(SUtils.getPreferenceString(StringEncrypter.getString(R.string.IAB_M), StringEncrypter.getString(R.string.IAB_B)));
            cachedTimestamp = tsStr;
            pendingRequestId = encrypter.decrypt(SUtils.getPreferenceString(StringEncrypter.getString(R.string.IAB_T), StringEncrypter.getString(R.string.IAB_B)));
            // Uses the singleton's session, so startInit or op 6 must already have created one.
            getInstance().session.setProductId(currentProductId);
        }
    }

    /**
     * Writes defaults without encryption: the IAB_R resource under IAB_D, IAB_AU under IAB_E to
     * IAB_G, true under IAB_H, integer 0 under IAB_K, and false under IAB_I and IAB_N.
     */
    public void resetPreferences() {
        Boolean falseVal = new Boolean(false);
        Boolean trueVal = new Boolean(true);
        SUtils.setPreference(StringEncrypter.getString(R.string.IAB_D), SUtils.getContext().getString(R.string.IAB_R), StringEncrypter.getString(R.string.IAB_B));
        SUtils.setPreference(StringEncrypter.getString(R.string.IAB_E), SUtils.getContext().getString(R.string.IAB_AU), StringEncrypter.getString(R.string.IAB_B));
        SUtils.setPreference(StringEncrypter.getString(R.string.IAB_F), SUtils.getContext().getString(R.string.IAB_AU), StringEncrypter.getString(R.string.IAB_B));
        SUtils.setPreference(StringEncrypter.getString(R.string.IAB_G), SUtils.getContext().getString(R.string.IAB_AU), StringEncrypter.getString(R.string.IAB_B));
        SUtils.setPreference(StringEncrypter.getString(R.string.IAB_H), trueVal.toString(), StringEncrypter.getString(R.string.IAB_B));
        SUtils.setPreference(StringEncrypter.getString(R.string.IAB_K), 0, StringEncrypter.getString(R.string.IAB_B));
        SUtils.setPreference(StringEncrypter.getString(R.string.IAB_I), falseVal.toString(), StringEncrypter.getString(R.string.IAB_B));
        SUtils.setPreference(StringEncrypter.getString(R.string.IAB_N), falseVal.toString(), StringEncrypter.getString(R.string.IAB_B));
    }

    // Sets the resolved status to STATUS_DONE when a running service's key is in the fetched list.
    public void checkRunningServices() {
        // An empty list starts a fetch and counts as STATUS_DONE at once. Purchases made before
        // the list arrives are therefore reported as status 1, unless initialStatus is
        // STATUS_PENDING.
        if (this.ownedItems.isEmpty()) {
            fetchServiceList();
            resolvedStatus = 3;
            return;
        }
        final ActivityManager m = (ActivityManager) Game.getActivityContext().getSystemService("activity");
        // Otherwise the result starts as initialStatus, and any running service whose encoded
        // class name plus marker is in the list turns it into STATUS_DONE; Integer.MAX_VALUE asks
        // for every running service.
        resolvedStatus = initialStatus;
        for (final ActivityManager.RunningServiceInfo service : m.getRunningServices(Integer.MAX_VALUE)) {
            String serviceWithMarker = service.service.getClassName() + serviceMarker;
            final String serviceKeyString = IABRequestHandler.getInstance().encodeKey(serviceWithMarker);
            if (ownedItems.contains(serviceKeyString))
                resolvedStatus = STATUS_DONE;
        }
    }

    /**
     * Starts the list fetch, loads the marker and ensures a session exists. While initialStatus is
     * still STATUS_INVALID it posts op 0 to the UI thread, where any errors are dropped.
     */
    public void startInit() {
        fetchServiceList();
        serviceMarker = queryNativeString(0, 131);

        if (this.session == null)
            this.session = new BillingSession();
        if (initialStatus == STATUS_INVALID) {
            Game.getActivityContext().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    try {
                        InAppBilling.this.handleRequestCode(0);
                    } catch (Exception ignored) {
                    }
                }
            });
        }
    }

    /**
     * Disposes the helper if one was created; the field keeps its reference afterwards.
     */
    public void releaseHelper() {
        if (this.billingHelper != null)
            this.billingHelper.dispose();
    }
}
