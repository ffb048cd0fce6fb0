package com.solsatra.android.ANMP.GloftZRHM.GLiveHTML;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solsatra.android.ANMP.GloftZRHM.DataSharing;
import com.solsatra.android.ANMP.GloftZRHM.GLUtils.Device;
import com.solsatra.android.ANMP.GloftZRHM.GLUtils.Encrypter;
import com.solsatra.android.ANMP.GloftZRHM.GLUtils.SUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class GLLiveActivity extends Activity
{
    private static final int STATE_HIDDEN = 0;
    private static final int STATE_SHOWN = 1;
    private static final int STATE_PENDING = 2;
    /**
     * Name of the SharedPreferences file that holds the mplogout flag; setMPLogout writes it,
     * getUserName removes it, and loadPageWithCredentials reads it to add ismplogout=yes to the
     * portal URL.
     */
    public static final String PREFS_FILE = "GLPrefsFile";
    /**
     * Screen size in pixels, read from the default display in onCreate and again in
     * onConfigurationChanged; it fills the WIDTH and HEIGHT tokens of the portal URL and sets the
     * width of the keyboard bar.
     */
    static int screenWidth;
    private static int screenHeight;
    /**
     * Portal icon and header bitmaps downloaded by loadSettings and written to the cache; the
     * JavaScript popup bridge reads them back from the cache whenever these are still null.
     */
    static Bitmap icon;
    static Bitmap header;
    /**
     * Height in pixels of the keyboard bar; onCreate replaces the default with 60dp scaled by
     * screen density, so a density of 1.5 gives 90 pixels.
     */
    static int barHeight;
    /**
     * The activity currently in use; onCreate and onResume set it, static helpers and the keyboard
     * post UI work through it, and onCreate finishes any different earlier instance.
     */
    static GLLiveActivity instance;
    /**
     * Last URL built by loadPageWithCredentials and loaded into the WebView.
     */
    static String currentUrl;
    /**
     * Template whose uppercase tokens (UDID, HDIDFV, LANG, COUNTRY, DEVICE_ANDROID,
     * FIRMWARE_ANDROID, GGI_GAME, GAMEVERSION, WIDTH, HEIGHT) are swapped for live values by
     * loadPageWithCredentials before query parameters are appended.
     */
    private static String baseUrl;
    /**
     * Templates for the orientation and image settings request, the login welcome request and the
     * trophy unlock request; each is filled by plain string replacement of its tokens, with _USER_
     * and _PASS_ taking stored credentials.
     */
    static String settingsUrl;
    static String loginUrl;
    static String trophyUrl;
    /**
     * Index from 0 to 10 into languageCodes and every localized resource id array;
     * loadPageWithCredentials sets it from the device locale.
     */
    static int languageIndex;
    static String gameCode;
    static String gameVersion;
    static String userName;
    static String password;
    /**
     * Set by the page through getAutoLogin; when true, getUserName stores the credentials the page
     * reported.
     */
    static boolean autoLogin;
    static String userId;
    /**
     * Trophy list passed in the launch intent; onCreate sets it to an empty string when absent, so
     * it is non-null before loadPageWithCredentials URL-encodes it.
     */
    private static String trophies;
    /**
     * True between onCreate and onDestroy.
     */
    public static boolean active;
    /**
     * Single queue shared by every trophy popup so that banners appear one at a time.
     */
    static PopupQueue popupQueue;
    /**
     * While true, popupTrophy downloads its header and icon instead of reading the cached copies;
     * it becomes false after the first trophy popup that had both images and a message.
     */
    static boolean cacheStale;
    /**
     * Adds quicklogin=yes to the portal URL; onCreate takes it from the intent, and
     * loadPageWithCredentials sets it when no saved username or password is found.
     */
    private static boolean quickLogin;
    /**
     * Language codes in the order that every localized resource id array follows; a code's
     * position becomes languageIndex.
     */
    private static String[] languageCodes;
    static int[] textIds;
    static int[] hintIds;
    static int[] okButtonIds;
    static int[] cancelButtonIds;
    private static int[] labelIds;
    private static int[] captionIds;
    private static int[] noteIds;
    private static int[] portalExitMessageIds;
    private static int[] gameExitMessageIds;
    static int[] launchErrorIds;
    private static int[] infoIds;
    static int[] promptIds;
    static int[] detailIds;
    static int[] doneButtonIds;
    private Display display;
    /**
     * Root layout holding the WebView, the keyboard overlay and any popups.
     */
    LiveLayout layout;
    SoftKeyboard keyboard;
    WebView webView = null;
    LiveWebClient webClient = null;
    /**
     * Package name compared with getPackageName to choose between the two exit messages in
     * confirmExit.
     */
    private String portalPackage = "com.solsatra.android.GLiveHTML";
    String pendingPackage = "";
    String lastPopup = "";
    boolean needsReload = false;
    /**
     * Set by onStop while the screen is on; onStart then reloads the page, and while it is set
     * onConfigurationChanged does not reload.
     */
    private boolean wasStopped = false;
    boolean orientationLocked = false;
    /**
     * Orientation policy chosen by loadSettings: 0 landscape only, 1 portrait only, 2 both.
     */
    int orientationMode = 0;
    /**
     * Orientation last seen by onConfigurationChanged, using 0 for landscape and 1 for portrait,
     * so a reload happens only on an actual switch.
     */
    private int lastOrientation = 0;

    static
    {
        icon = null;
        header = null;
        // Default bar height before onCreate computes the density-based value.
        barHeight = 70;
        instance = null;
        currentUrl = "";
        baseUrl = "https://live.example/glive3d/?udid=UDID&hdidfv=HDIDFV&lg=LANG&country=COUNTRY&d=DEVICE_ANDROID&f=FIRMWARE_ANDROID&apptype=_html5&GGI=GGI_GAME&game_ver=GAMEVERSION&height=HEIGHT&width=WIDTH&leftframe=yes";
        settingsUrl = "https://live.example/scripts/settings.php?udid=UDID&hdidfv=HDIDFV&lg=LANG&d=DEVICE_ANDROID&f=FIRMWARE_ANDROID&version=1.0.1";
        loginUrl = "https://live.example/scripts/ckecklogin.php?identifier=UDID&hdidfv=HDIDFV&lg=LANG&version=1.0.1&username=_USER_&password=_PASS_&GGI=GGI_GAME";
        trophyUrl = "https://live.example/scripts/unlock.php?trophy=NUMTROPHY&identifier=UDID&hdidfv=HDIDFV&lg=LANG&d=DEVICE_ANDROID&f=FIRMWARE_ANDROID&GGI=GGI_GAME&igp_code=GLIA&game_ver=GAMEVERSION&username=_USER_&password=_PASS_";
        languageIndex = 0;
        gameCode = "";
        gameVersion = "1.6.1";
        userName = "";
        password = "";
        autoLogin = false;
        userId = "";
        popupQueue = new PopupQueue();
        cacheStale = true;
        quickLogin = false;
        languageCodes = new String[] { "EN", "FR", "DE", "IT", "SP", "JP", "KR", "CN", "BR", "RU", "ZT" };

        // Localized string resource ids, indexed by languageIndex.
        textIds = new int[] { 2131034340, 2131034341, 2131034342, 2131034343, 2131034344, 2131034345, 2131034346, 2131034347, 2131034348, 2131034349, 2131034350 };

        // Each localized array holds 11 entries in languageCodes order, so any languageIndex from
        // 0 to 10 is a valid subscript; adding a language means extending every array together.
        hintIds = new int[] { 2131034351, 2131034352, 2131034353, 2131034354, 2131034355, 2131034356, 2131034357, 2131034358, 2131034359, 2131034360, 2131034361 };

        okButtonIds = new int[] { 2131034274, 2131034275, 2131034276, 2131034277, 2131034278, 2131034279, 2131034280, 2131034281, 2131034282, 2131034283, 2131034284 };

        cancelButtonIds = new int[] { 2131034285, 2131034286, 2131034287, 2131034288, 2131034289, 2131034290, 2131034291, 2131034292, 2131034293, 2131034294, 2131034295 };

        labelIds = new int[] { 2131034296, 2131034297, 2131034298, 2131034299, 2131034300, 2131034301, 2131034302, 2131034303, 2131034304, 2131034305, 2131034306 };

        captionIds = new int[] { 2131034307, 2131034308, 2131034309, 2131034310, 2131034311, 2131034312, 2131034313, 2131034314, 2131034315, 2131034316, 2131034317 };

        noteIds = new int[] { 2131034318, 2131034319, 2131034320, 2131034321, 2131034322, 2131034323, 2131034324, 2131034325, 2131034326, 2131034327, 2131034328 };

        portalExitMessageIds = new int[] { 2131034362, 2131034363, 2131034364, 2131034365, 2131034366, 2131034367, 2131034368, 2131034369, 2131034370, 2131034371, 2131034372 };

        gameExitMessageIds = new int[] { 2131034373, 2131034374, 2131034375, 2131034376, 2131034377, 2131034378, 2131034379, 2131034380, 2131034381, 2131034382, 2131034383 };

        launchErrorIds = new int[] { 2131034384, 2131034385, 2131034386, 2131034387, 2131034388, 2131034389, 2131034390, 2131034391, 2131034392, 2131034393, 2131034394 };

        infoIds = new int[] { 2131034395, 2131034396, 2131034397, 2131034398, 2131034399, 2131034400, 2131034401, 2131034402, 2131034403, 2131034404, 2131034405 };

        promptIds = new int[] { 2131034406, 2131034407, 2131034408, 2131034409, 2131034410, 2131034411, 2131034412, 2131034413, 2131034414, 2131034415, 2131034416 };

        detailIds = new int[] { 2131034417, 2131034418, 2131034419, 2131034420, 2131034421, 2131034422, 2131034423, 2131034424, 2131034425, 2131034426, 2131034427 };

        doneButtonIds = new int[] { 2131034428, 2131034429, 2131034430, 2131034431, 2131034432, 2131034433, 2131034434, 2131034435, 2131034436, 2131034437, 2131034438 };
    }

    /**
     * Registers this activity with SUtils at construction, so static helpers that reach the cache
     * directory or initialize DataSharing have a context even before onCreate runs.
     */
    public GLLiveActivity()
    {
        SUtils.setContext(this);
    }

    /**
     * Fetches the portal settings on a background thread, parses them as "Key: value" lines,
     * downloads and caches the icon and header images, and requests the screen orientation. It
     * does not block onCreate; orientationMode is set when the response arrives.
     */
    final void loadSettings()
    {
        new Thread(new Runnable()
        {
            public final void run()
            {
                // Raw locale language, such as "EN", used as is for LANG, unlike the mapped code
                // in languageIndex.
                String language = Locale.getDefault().getLanguage().toUpperCase();
                String deviceId = Device.getDeviceId();
                try
                {
                    // A device id that parses to zero is replaced by the secure Android ID; a
                    // non-numeric id throws, the exception is swallowed, and the original id is
                    // kept.
                    if (Long.parseLong(deviceId) == 0L)
                    {
                        deviceId = Settings.Secure.getString(GLLiveActivity.this.getContentResolver(), "android_id");
                    }
                }
                catch (Exception e) {}
                // Builds the settings URL by replacing its tokens and then removing all spaces,
                // which can come from manufacturer or model names, e.g. "Acme_Phone X" becomes
                // "Acme_PhoneX".
                String response = GLLiveActivity.getHttpResponse(GLLiveActivity.settingsUrl.replace("UDID", deviceId).replace("HDIDFV", Device.getHDIDFV()).replace("LANG", language).replace("DEVICE_ANDROID", Build.MANUFACTURER + "_" + Build.MODEL).replace("FIRMWARE_ANDROID", Build.VERSION.RELEASE).replace("GGI_GAME", GLLiveActivity.gameCode).replaceAll(" ", ""));
                // A null response becomes a fallback text that matches none of the keys, so both
                // flags stay 0 and the landscape default applies. Example:
                // "Orientation:\nPortrait: YES\nLandscape: NO\n" loses the heading and spaces and
                // splits into "Portrait:YES" and "Landscape:NO".
                String[] lines = (response == null ? "null | no response | no connection" : response).replace("Orientation:\n", "").replaceAll(" ", "").split("\n");
                int portrait = 0;
                int landscape = 0;
                for (int i = 0; i < lines.length; i++)
                {
                    // Values other than YES or NO leave the flag unchanged, and a later line for
                    // the same key overrides an earlier one.
                    if (lines[i].startsWith("Portrait:"))
                    {
                        if (lines[i].replace("Portrait:", "").equals("NO"))
                        {
                            portrait = 0;
                        }
                        else if (lines[i].replace("Portrait:", "").equals("YES"))
                        {
                            portrait = 1;
                        }
                    }
                    else if (lines[i].startsWith("Landscape:"))
                    {
                        if (lines[i].replace("Landscape:", "").equals("NO"))
                        {
                            landscape = 0;
                        }
                        else if (lines[i].replace("Landscape:", "").equals("YES"))
                        {
                            landscape = 1;
                        }
                    }
                    else if (lines[i].startsWith("Icon:"))
                    {
                        // A successful download replaces the static bitmap and overwrites the
                        // cached file; a failed one leaves the static bitmap null and keeps the
                        // old file.
                        GLLiveActivity.icon = GLLiveActivity.fetchImage(lines[i].replace("Icon:", ""));
                        if (GLLiveActivity.icon != null)
                        {
                            GLLiveActivity.saveToCache(GLLiveActivity.icon, "GLIcon.png");
                        }
                    }
                    else if (lines[i].startsWith("Header:"))
                    {
                        GLLiveActivity.header = GLLiveActivity.fetchImage(lines[i].replace("Header:", ""));
                        if (GLLiveActivity.header != null)
                        {
                            GLLiveActivity.saveToCache(GLLiveActivity.header, "GLHeader.png");
                        }
                    }
                }

                // Both YES gives mode 2 and the sensor-driven orientation (4); portrait only gives
                // mode 1 and portrait (1); landscape only, or neither, gives mode 0 and landscape.
                if ((landscape != 0) && (portrait != 0))
                {
                    orientationMode = 2;
                    setRequestedOrientation(4);
                }
                else if ((landscape == 0) && (portrait != 0))
                {
                    orientationMode = 1;
                    setRequestedOrientation(1);
                }
                else if ((landscape != 0) && (portrait == 0))
                {
                    orientationMode = 0;
                    // From API level 9 the sensor-landscape value (6) lets the device use either
                    // landscape side; older versions get fixed landscape (0).
                    if (Build.VERSION.SDK_INT >= 9)
                    {
                        setRequestedOrientation(6);
                    }
                    else
                    {
                        setRequestedOrientation(0);
                    }
                }
                else
                {
                    orientationMode = 0;
                    if (Build.VERSION.SDK_INT >= 9)
                    {
                        setRequestedOrientation(6);
                    }
                    else
                    {
                        setRequestedOrientation(0);
                    }
                }
            }
        }).start();
    }

    /**
     * Loads the portal with saved credentials and extra query text, which must start with "&"
     * because it is appended directly.
     */
    private void loadPage(String extraParams)
    {
        loadPageWithCredentials(extraParams, null, null);
    }

    /**
     * Loads the portal with explicit credentials and no extra parameters; if either value is null,
     * both are sent as empty.
     */
    private void loadPageWithUser(String user, String pass)
    {
        loadPageWithCredentials("", user, pass);
    }

    /**
     * Builds the full portal URL and loads it into a fresh WebView. Language mapping, credential
     * choice and URL building run on the calling thread; the WebView swap runs on the UI thread,
     * immediately when called from it.
     */
    final void loadPageWithCredentials(String extraParams, String user, String pass)
    {
        String language = Locale.getDefault().getLanguage().toUpperCase();
        String country = Locale.getDefault().getCountry();
        boolean found = false;
        // An exact match against languageCodes sets languageIndex directly; otherwise ISO codes
        // that differ from the local codes are mapped below.
        for (int i = 0; i < languageCodes.length; i++)
        {
            if (language.equals(languageCodes[i]))
            {
                languageIndex = i;
                found = true;
                break;
            }
        }
        if (!found)
        {
            // Examples: "PT" maps to 8 (BR), "ES" to 4 (SP), "JA" to 5, "KO" to 6, "ZH" or "CH" to
            // 7; anything else falls back to 0 (EN).
            if (language.equals("PT"))
            {
                languageIndex = 8;
            }
            else if (language.equals("ES"))
            {
                languageIndex = 4;
            }
            else if (language.equals("JA"))
            {
                languageIndex = 5;
            }
            else if (language.equals("KO"))
            {
                languageIndex = 6;
            }
            else if ((language.equals("CH")) || (language.equals("ZH")))
            {
                languageIndex = 7;
            }
            else
            {
                languageIndex = 0;
            }
        }
        // Both null means use the credentials stored through DataSharing; only one null means send
        // none, so a half-filled pair never reaches the URL.
        if ((user == null) || (pass == null))
        {
            if ((user == null) && (pass == null))
            {
                user = getUsername();
                pass = getPassword();
                // When no usable stored credentials exist the portal is asked for quick login;
                // quickLogin is not cleared here, so it stays on for later loads.
                if ((user == null) || (user == "") || (pass == null) || (pass == "")) {
                    quickLogin = true;
                }
            }
            else
            {
                user = "";
                pass = "";
            }
        }
        // Same device id fallback as loadSettings; here the id is also encrypted before it goes
        // into the URL.
        String deviceId = Device.getDeviceId();
        try
        {
            if (Long.parseLong(deviceId) == 0L)
            {
                deviceId = Settings.Secure.getString(getContentResolver(), "android_id");
            }
        }
        catch (Exception e) {}
        String encryptedId = Encrypter.crypt(deviceId);
        // Tokens are replaced in template order on currentUrl; WIDTH and HEIGHT come from the last
        // display reading.
        currentUrl = baseUrl;
        currentUrl = currentUrl.replace("UDID", encryptedId);
        currentUrl = currentUrl.replace("HDIDFV", Device.getHDIDFV());
        currentUrl = currentUrl.replace("LANG", language);
        currentUrl = currentUrl.replace("COUNTRY", country);
        currentUrl = currentUrl.replace("DEVICE_ANDROID", Build.MANUFACTURER + "_" + Build.MODEL);
        currentUrl = currentUrl.replace("FIRMWARE_ANDROID", Build.VERSION.RELEASE);
        currentUrl = currentUrl.replace("GGI_GAME", gameCode);
        currentUrl = currentUrl.replace("GAMEVERSION", gameVersion);
        currentUrl = currentUrl.replace("WIDTH", String.valueOf(screenWidth));
        currentUrl = currentUrl.replace("HEIGHT", String.valueOf(screenHeight));
        if ((!user.equals("")) && (!pass.equals("")))
        {
            saveUsername(user);
            savePassword(pass);
            String encryptedUser = Encrypter.crypt(user);
            String encryptedPass = Encrypter.crypt(pass);
            currentUrl += "&username=" + encryptedUser;
            currentUrl += "&password=" + encryptedPass;
        }
        // Parameters are appended in a fixed order: optional username and password, quicklogin,
        // trophies, the caller's extra text, type, optional ismplogout, then enc=1.
        if (quickLogin) {
            currentUrl = (currentUrl + "&quicklogin=yes");
        } else {
            currentUrl = (currentUrl + "&quicklogin=no");
        }
        // UTF-8 URL encoding turns spaces into "+", so the trophy list survives the space removal
        // done at the end.
        String encodedTrophies = "";
        try
        {
            encodedTrophies = URLEncoder.encode(trophies, "UTF-8");
        }
        catch (UnsupportedEncodingException e) {}
        currentUrl += "&trophies=" + encodedTrophies;
        if (extraParams != null) {
            currentUrl += extraParams;
        }
        currentUrl += "&type=GOOGLEMP";
        // A pending marketplace logout flag is reported to the portal until getUserName removes it
        // after a successful auto-login.
        if (getSharedPreferences(PREFS_FILE, 0).getString("mplogout", "").equals("yes")) {
            currentUrl += "&ismplogout=yes";
        }
        currentUrl += "&enc=1";
        // All spaces are stripped from the finished URL, including any inside extraParams.
        currentUrl = currentUrl.replaceAll(" ", "");
        // Runs on the UI thread because WebView objects may only be used there.
        instance.runOnUiThread(new Runnable()
        {
            public final void run()
            {
                // The previous WebView is detached and destroyed before a new one is built, so
                // each load starts with a fresh page, cache and JavaScript bridge.
                if (webView != null)
                {
                    try
                    {
                        layout.removeView(webView);
                    }
                    catch (Exception e) {}
                    webView.destroy();
                    webView = null;
                    System.gc();
                }
                webView = new WebView(GLLiveActivity.this);
                webView.setVerticalScrollBarEnabled(false);
                webView.setHorizontalScrollBarEnabled(false);
                webView.setFocusable(true);
                webView.setWebViewClient(webClient);
                // Exposes GLiveJavascriptInterface to page scripts as the global object GLIVE.
                webView.addJavascriptInterface(new GLiveJavascriptInterface(GLLiveActivity.this), "GLIVE");
                // Returning true marks every console message as handled, so none reach the default
                // log output.
                webView.setWebChromeClient(new WebChromeClient()
                {
                    public final boolean onConsoleMessage(ConsoleMessage consoleMessage)
                    {
                        if (consoleMessage.message().contains("insecure content")) {}
                        return true;
                    }
                });
                webView.setBackgroundResource(2130837572);
                // Created invisible (4); LiveWebClient.onPageFinished makes it visible once the
                // page has loaded, while showLoading covers the wait.
                webView.setVisibility(4);
                webView.getSettings().setJavaScriptEnabled(true);
                webView.getSettings().setSavePassword(false);
                webView.getSettings().setAppCacheEnabled(false);
                // Cache mode 2 loads everything from the network, and the cache is cleared as
                // well, so each load fetches the portal afresh.
                webView.getSettings().setCacheMode(2);
                webView.clearCache(true);
                // Fills the layout (-1 is match parent) and centers in it (rule 13).
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(-1, -1);
                params.addRule(13);
                layout.addView(webView, params);
                webView.loadUrl(GLLiveActivity.currentUrl);
                webClient.showLoading();
            }
        });
    }

    /**
     * With showDialog true, asks for confirmation; OK or a cancel gesture calls this again with
     * false, and Cancel just dismisses. With false, clears cookies and finishes the activity.
     */
    private void confirmExit(boolean showDialog)
    {
        if (showDialog)
        {
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
            {
                public final void onClick(DialogInterface dialog, int which)
                {
                    if (which == -1)
                    {
                        confirmExit(false);
                    }
                    else if (which == -2)
                    {
                        try
                        {
                            dialog.dismiss();
                        }
                        catch (Exception e) {}
                    }
                }
            };
            try
            {
                // The message is the portal exit text when running as the portal package and the
                // game exit text otherwise, both in the current language.
                AlertDialog alertDialog = new AlertDialog.Builder(this).setNegativeButton(getString(cancelButtonIds[languageIndex]), listener).setPositiveButton(getString(okButtonIds[languageIndex]), listener).setTitle("Playhub Online!").setMessage(getPackageName().equals(portalPackage) ? getString(portalExitMessageIds[languageIndex]) : getString(gameExitMessageIds[languageIndex])).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    public final void onCancel(DialogInterface dialog)
                    {
                        confirmExit(false);
                    }
                }).setOnKeyListener(new DialogInterface.OnKeyListener()
                {
                    public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
                    {
                        // Swallows the search (84), camera (27) and call (5) keys while the dialog
                        // is open.
                        return (keyCode == 84) || (keyCode == 27) || (keyCode == 5);
                    }
                }).create();
                // A touch outside the dialog does not dismiss it; only its buttons or a cancel
                // gesture such as back close it.
                alertDialog.setCanceledOnTouchOutside(false);
                alertDialog.show();
            }
            catch (Exception e) {}
        }
        else
        {
            // Removes all cookies and sets an already expired session cookie for the portal host,
            // so the next launch starts logged out of the web session.
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
            cookieManager.setCookie("live.example", "PHPSESSID=;expires=Tue, 6 Jun 2006 11:11:11 UTC;");
            CookieSyncManager.getInstance().sync();
            // Finishing is delayed 500ms on a background thread so the cookie sync can complete
            // first.
            new Thread(new Runnable()
            {
                public final void run()
                {
                    try
                    {
                        Thread.sleep(500L);
                    }
                    catch (Exception e) {}
                    finish();
                }
            }).start();
        }
    }

    /**
     * Reloads the portal with saved credentials and no extra parameters.
     */
    private void reloadPage()
    {
        loadPageWithCredentials("", null, null);
    }

    /**
     * Starts the launcher activity of an installed package. If the package is absent,
     * getLaunchIntentForPackage returns null and addCategory throws; the catch offers to let the
     * page handle the game instead.
     */
    private void launchPackage(String packageName)
    {
        try
        {
            Intent launchIntent = getPackageManager().getLaunchIntentForPackage(packageName);
            launchIntent.addCategory("android.intent.category.LAUNCHER");
            startActivity(launchIntent);
        }
        catch (Exception e)
        {
            if (!pendingPackage.equals(""))
            {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        if (which == -1)
                        {
                            GLLiveActivity.instance.runOnUiThread(new Runnable()
                            {
                                public final void run()
                                {
                                    if (webView != null) {
                                        webView.loadUrl("javascript:jumpToGame(" + pendingPackage + ")");
                                    }
                                }
                            });
                        }
                        else if (which == -2)
                        {
                            try
                            {
                                dialog.dismiss();
                            }
                            catch (Exception dismissError) {}
                        }
                        // Cleared after either button so a later launch failure cannot reuse an
                        // old name.
                        pendingPackage = "";
                    }
                };
                new AlertDialog.Builder(this).setNegativeButton(getString(cancelButtonIds[languageIndex]), listener).setPositiveButton(getString(okButtonIds[languageIndex]), listener).setTitle("Playhub Online!").setMessage(getString(launchErrorIds[languageIndex])).setOnKeyListener(new DialogInterface.OnKeyListener()
                {
                    public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
                    {
                        return (keyCode == 84) || (keyCode == 27) || (keyCode == 5);
                    }
                }).show();
            }
        }
    }

    /**
     * Opens a URL in whatever app handles ACTION_VIEW; null or empty input is ignored and a
     * missing handler is swallowed.
     */
    private void openUrl(String url)
    {
        if ((url != null) && (url.length() > 0))
        {
            try
            {
                startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
            }
            catch (Exception e) {}
        }
    }

    /**
     * Tries the vnd.youtube: video URI first; if no activity resolves it with MATCH_DEFAULT_ONLY
     * (65536), the id is put into a web watch URL instead.
     */
    private void openVideo(String url)
    {
        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
        if (getPackageManager().queryIntentActivities(intent, 65536).size() == 0) {
            intent = new Intent("android.intent.action.VIEW", Uri.parse("http://www.youtube.com/watch?v=" + url.replace("vnd.youtube:", "")));
        }
        startActivity(intent);
    }

    /**
     * True if the named file is present in the app cache directory.
     */
    static boolean existsInCache(String fileName)
    {
        File cacheDir = SUtils.getContext().getCacheDir();
        return new File(cacheDir, fileName).exists();
    }

    /**
     * Downloads and decodes an image; returns null for a bad URL, a network failure, or data
     * BitmapFactory cannot decode.
     */
    static Bitmap fetchImage(String url)
    {
        try
        {
            HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection();
            connection.setDoInput(true);
            connection.connect();
            try
            {
                return BitmapFactory.decodeStream(connection.getInputStream());
            }
            finally
            {
                // The connection is closed after decoding whether or not decoding succeeded.
                connection.disconnect();
            }
        }
        catch (MalformedURLException e) {}
        catch (IOException e) {}
        return null;
    }

    /**
     * Returns the current activity for callers outside this class; it is null before the first
     * onCreate.
     */
    public static Activity getActivityContext()
    {
        return instance;
    }

    private static String getBillingQuery(String game)
    {
        new Device();
        Locale locale = Locale.getDefault();
        try
        {
            int versionCode = instance.getPackageManager().getPackageInfo(instance.getPackageName(), 0).versionCode;
        }
        catch (PackageManager.NameNotFoundException e) {}
        return "game=" + Device.ValidateStringforURL(game) + "&network_country_ISO=" + Device.ValidateStringforURL(Device.getNetworkCountryIso()) + "&network_operator=" + Device.ValidateStringforURL(Device.getNetworkOperator()) + "&network_operator_name=" + Device.getNetworkOperatorName() + "&sim_country_iso=" + Device.ValidateStringforURL(Device.getSimCountryIso()) + "&sim_operator=" + Device.ValidateStringforURL(Device.getSimOperator()) + "&sim_operator_name=" + Device.getSimOperatorName() + "&line_number=" + Device.ValidateStringforURL(Device.getLineNumber()) + "&is_network_roaming=" + Device.getIsRoaming() + "&android_build_device=" + Device.getDevice() + "&android_build_model=" + Device.getPhoneModel() + "&supportswap=1" + "&supports_sms=1" + "&d=" + SUtils.GetSerialKey() + "&game_version=1.6.1" + "&lang=" + Device.ValidateStringforURL(locale.getLanguage().toLowerCase());
    }

    /**
     * Performs a blocking HTTP GET and returns the body with every line ending in "\n", or null on
     * any failure. Example: a body "0" comes back as "0\n", which is why callers strip newlines
     * before comparing. Must not run on the UI thread.
     */
    static String getHttpResponse(String url)
    {
        String result = null;
        BufferedReader reader = null;
        try
        {
            HttpClient client = new DefaultHttpClient();
            HttpResponse response = client.execute(new HttpGet(url));
            reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
            StringBuffer buffer = new StringBuffer("");
            String line;
            while ((line = reader.readLine()) != null)
            {
                // readLine drops CR and LF, so "\r\n" bodies are normalized to "\n".
                buffer.append(line + "\n");
            }
            reader.close();
            result = buffer.toString();
        }
        catch (Exception e) {}
        finally
        {
            if (reader != null)
            {
                try
                {
                    reader.close();
                }
                catch (Exception e) {}
            }
        }
        return result;
    }

    /**
     * Returns the stored password, decrypted with spaces removed, or an empty string when none is
     * stored or decryption fails.
     */
    public static String getPassword()
    {
        if (DataSharing.getContext() == null) {
            DataSharing.init(SUtils.getContext());
        }
        // A null stored value also yields an empty string, because the equals call throws inside
        // the try.
        String value = DataSharing.getSharedValue("pass-2");
        try
        {
            if (!value.equals("")) {
                value = Encrypter.decrypt(value).replaceAll(" ", "");
            }
        }
        catch (Exception e)
        {
            value = "";
        }
        return value;
    }

    /**
     * Returns the user id last reported by the page through getUserId.
     */
    public static String getUserId_2()
    {
        return userId;
    }

    public static String getUsername()
    {
        if (DataSharing.getContext() == null) {
            DataSharing.init(SUtils.getContext());
        }
        String value = DataSharing.getSharedValue("user-2");
        try
        {
            if (!value.equals("")) {
                value = Encrypter.decrypt(value).replaceAll(" ", "");
            }
        }
        catch (Exception e)
        {
            value = "";
        }
        return value;
    }

    /**
     * Returns the flag last reported by the page through getAutoLogin.
     */
    public static boolean isAutoLogin()
    {
        return autoLogin;
    }

    /**
     * On a background thread, reports an unlocked trophy to the server and, if the reply holds a
     * message and both images, queues a popup on parent. Failures of any kind end silently.
     */
    public static void popupTrophy(final Activity activity, final RelativeLayout parent, final int trophyId, final TrophyListener listener)
    {
        new Thread(new Runnable()
        {
            public final void run()
            {
                try
                {
                    Bitmap trophyHeader = null;
                    String language = Locale.getDefault().getLanguage().toUpperCase();
                    String deviceId = Device.getDeviceId();
                    try
                    {
                        // Same zero-id fallback as the other requests, written as a conditional.
                        deviceId = Long.parseLong(deviceId) == 0L ? Settings.Secure.getString(activity.getContentResolver(), "android_id") : deviceId;
                    }
                    catch (Exception e) {}
                    String user = GLLiveActivity.getUsername();
                    String pass = GLLiveActivity.getPassword();
                    // A username without a password, or the reverse, is sent as empty credentials.
                    if (user.equals("") || pass.equals(""))
                    {
                        user = "";
                        pass = "";
                    }
                    // After token replacement and space removal, the URL is split at "?" into the
                    // script address and its query string.
                    String[] urlParts = GLLiveActivity.trophyUrl.replace("NUMTROPHY", String.valueOf(trophyId)).replace("UDID", deviceId).replace("LANG", language).replace("HDIDFV", Device.getHDIDFV()).replace("DEVICE_ANDROID", Build.MANUFACTURER + "_" + Build.MODEL).replace("FIRMWARE_ANDROID", Build.VERSION.RELEASE).replace("GGI_GAME", "YOUR_LIVE_GGI_ID").replace("GAMEVERSION", GLLiveActivity.gameVersion).replace("_USER_", user).replace("_PASS_", pass).replace("IGP_CODE", "ZRHM").replaceAll(" ", "").split("[?]");
                    // The query string is sent encrypted as a single parameter.
                    String data = Encrypter.crypt(urlParts[1]);
                    // The request carries only the encrypted query as data, plus enc=1 and
                    // type=android.
                    String response = GLLiveActivity.getHttpResponse(urlParts[0] + "?" + "data=" + data + "&" + "enc=1" + "&" + "type=android");
                    // A reply of "0" or no reply means no popup.
                    if (response == null) {
                        response = "null";
                    }
                    if (!response.replaceAll("\n", "").equals("0") && !response.equals("null"))
                    {
                        // A reply like "Header: a\nIcon: b\nMessage: Unlocked\nWell done\n" gives
                        // message "Unlocked\nWell done"; split drops the trailing empty line.
                        String[] lines = response.split("\\n");
                        String message = "";
                        Bitmap trophyIcon = null;
                        for (int i = 0; i < lines.length; i++)
                        {
                            if (lines[i].startsWith("Header:"))
                            {
                                // While cacheStale is true both images are downloaded, even when
                                // cached files exist; afterwards the cached copies are used.
                                if (GLLiveActivity.existsInCache("GLTrophyHeader.png") && !GLLiveActivity.cacheStale) {
                                    trophyHeader = GLLiveActivity.readFromCache("GLTrophyHeader.png");
                                } else {
                                    trophyHeader = GLLiveActivity.fetchImage(lines[i].replaceAll(" ", "").replaceAll("Header:", ""));
                                }
                                if (trophyHeader != null) {
                                    GLLiveActivity.saveToCache(trophyHeader, "GLTrophyHeader.png");
                                }
                            }
                            else if (lines[i].startsWith("Icon:"))
                            {
                                if (GLLiveActivity.existsInCache("GLTrophyIcon.png") && !GLLiveActivity.cacheStale) {
                                    trophyIcon = GLLiveActivity.readFromCache("GLTrophyIcon.png");
                                } else {
                                    trophyIcon = GLLiveActivity.fetchImage(lines[i].replaceAll(" ", "").replaceAll("Icon:", ""));
                                }
                                if (trophyIcon != null) {
                                    GLLiveActivity.saveToCache(trophyIcon, "GLTrophyIcon.png");
                                }
                            }
                            else if (lines[i].startsWith("Message:"))
                            {
                                // Strips "Message: " with its space when present, otherwise just
                                // "Message:"; lines without a known key continue the message on a
                                // new line.
                                if (lines[i].startsWith("Message: ")) {
                                    message = message + lines[i].replace("Message: ", "");
                                } else {
                                    message = message + lines[i].replace("Message:", "");
                                }
                            }
                            else
                            {
                                message = message + "\n" + lines[i];
                            }
                        }
                        // A popup needs an icon, a header, and a message with something besides
                        // spaces and newlines.
                        if (trophyIcon != null && trophyHeader != null && !message.replaceAll("\n", "").replaceAll(" ", "").equals(""))
                        {
                            // After one complete popup the cached images count as fresh for later
                            // trophies in this process.
                            GLLiveActivity.cacheStale = false;
                            PopupQueue queue = GLLiveActivity.popupQueue;
                            try
                            {
                                // The request is enqueued before running is checked, so a worker
                                // that is finishing still sees it in its final empty check.
                                queue.requests.offer(new PopupRequest(queue, activity, parent, message, true, trophyIcon, trophyHeader));
                                if (!queue.running) {
                                    new Thread(queue.worker).start();
                                }
                            }
                            catch (Exception e) {}
                            activity.runOnUiThread(new Runnable()
                            {
                                public final void run()
                                {
                                }
                            });
                        }
                        else
                        {
                            activity.runOnUiThread(new Runnable()
                            {
                                public final void run()
                                {
                                }
                            });
                        }
                    }
                    else
                    {
                        activity.runOnUiThread(new Runnable()
                        {
                            public final void run()
                            {
                            }
                        });
                    }
                }
                catch (final Exception error)
                {
                    activity.runOnUiThread(new Runnable()
                    {
                        public final void run()
                        {
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * On a background thread, sends the stored credentials to the login check and shows its
     * welcome banner right away, without the queue or image cache. A missing reply counts as "0"
     * and shows nothing.
     */
    public static void popupWelcomeUser(final Activity activity, final RelativeLayout parent)
    {
        new Thread(new Runnable()
        {
            public final void run()
            {
                Bitmap welcomeHeader = null;
                String language = Locale.getDefault().getLanguage().toUpperCase();
                String deviceId = Device.getDeviceId();
                try
                {
                    if (Long.parseLong(deviceId) == 0L)
                    {
                        deviceId = Settings.Secure.getString(activity.getContentResolver(), "android_id");
                    }
                }
                catch (Exception e) {}
                String user = GLLiveActivity.getUsername();
                String pass = GLLiveActivity.getPassword();
                if (user.equals("") || pass.equals(""))
                {
                    user = "";
                    pass = "";
                }
                // Spaces are removed before GGI_GAME is replaced, unlike the trophy request.
                String response = GLLiveActivity.getHttpResponse(GLLiveActivity.loginUrl.replace("UDID", deviceId).replace("HDIDFV", Device.getHDIDFV()).replace("LANG", language).replace("_USER_", user).replace("_PASS_", pass).replaceAll(" ", "").replace("GGI_GAME", "YOUR_LIVE_GGI_ID"));
                if (response == null) {
                    response = "0";
                }
                if (!response.replaceAll("\n", "").equals("0"))
                {
                    String[] lines = response.split("\\n");
                    String message = "";
                    Bitmap welcomeIcon = null;
                    for (int i = 0; i < lines.length; i++)
                    {
                        if (lines[i].startsWith("Header:"))
                        {
                            // Images are downloaded each time; a failed download leaves the popup
                            // without icon or header, which showPopupMessage handles.
                            welcomeHeader = GLLiveActivity.fetchImage(lines[i].replaceAll(" ", "").replaceAll("Header:", ""));
                        }
                        else if (lines[i].startsWith("Icon:"))
                        {
                            welcomeIcon = GLLiveActivity.fetchImage(lines[i].replaceAll(" ", "").replaceAll("Icon:", ""));
                        }
                        else if (lines[i].startsWith("Message:"))
                        {
                            if (lines[i].startsWith("Message: ")) {
                                message = message + lines[i].replace("Message: ", "");
                            } else {
                                message = message + lines[i].replace("Message:", "");
                            }
                        }
                        else
                        {
                            message = message + "\n" + lines[i];
                        }
                    }
                    GLLiveActivity.showPopupMessage(activity, parent, message, true, welcomeIcon, welcomeHeader);
                }
            }
        }).start();
    }

    /**
     * Decodes a cached PNG, or returns null when the file is missing or cannot be read.
     */
    static Bitmap readFromCache(String fileName)
    {
        Bitmap bitmap = null;
        try
        {
            File cacheDir = SUtils.getContext().getCacheDir();
            File file = new File(cacheDir, fileName);
            if (file.exists()) {
                FileInputStream stream = new FileInputStream(file);
                bitmap = BitmapFactory.decodeStream(stream);
                stream.close();
            }
        }
        catch (Exception e) {}
        return bitmap;
    }

    /**
     * Stores the password encrypted under "pass-2"; null deletes the entry.
     */
    public static void savePassword(String value)
    {
        if (DataSharing.getContext() == null) {
            DataSharing.init(SUtils.getContext());
        }
        if (value != null)
        {
            DataSharing.setSharedValue("pass-2", Encrypter.crypt(value));
            return;
        }
        DataSharing.deleteSharedValue("pass-2");
    }

    /**
     * Writes the bitmap as a PNG at full quality into the app cache directory, replacing any file
     * of that name; errors are swallowed.
     */
    static void saveToCache(Bitmap bitmap, String fileName)
    {
        try
        {
            File cacheDir = SUtils.getContext().getCacheDir();
            File file = new File(cacheDir, fileName);
            FileOutputStream stream = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            stream.close();
        }
        catch (Exception e) {}
    }

    /**
     * Stores the username encrypted under "user-2"; null deletes the entry.
     */
    public static void saveUsername(String value)
    {
        if (DataSharing.getContext() == null) {
            DataSharing.init(SUtils.getContext());
        }
        if (value != null)
        {
            DataSharing.setSharedValue("user-2", Encrypter.crypt(value));
            return;
        }
        DataSharing.deleteSharedValue("user-2");
    }

    /**
     * Forgets the stored login and sets the mplogout flag, so the next portal load carries
     * ismplogout=yes.
     */
    public static void setMPLogout()
    {
        saveUsername(null);
        savePassword(null);
        SharedPreferences.Editor editor = SUtils.getContext().getSharedPreferences(PREFS_FILE, 0).edit();
        editor.putString("mplogout", "yes");
        editor.commit();
    }

    /**
     * Slides a banner in from the top of parent, keeps it for 3 seconds, slides it out and removes
     * it. A helper thread builds the views on the UI thread, sleeps, then schedules the exit, so
     * the caller is never blocked.
     */
    static void showPopupMessage(final Activity activity, final RelativeLayout parent, final String message, final boolean withIcon, final Bitmap iconImage, final Bitmap headerImage)
    {
        new Thread(new Runnable()
        {
            public final void run()
            {
                // The popup container is created here so both UI-thread runnables share the same
                // view.
                final RelativeLayout popup = new RelativeLayout(activity);
                activity.runOnUiThread(new Runnable()
                {
                    public final void run()
                    {
                        popup.setVisibility(4);
                        float density = activity.getResources().getDisplayMetrics().density;
                        // A 326x56dp box centered at the top of parent (rules 14 and 10); at
                        // density 2 that is 652x112 pixels.
                        RelativeLayout.LayoutParams popupParams = new RelativeLayout.LayoutParams((int)(326.0F * density), (int)(56.0F * density));
                        popupParams.addRule(14);
                        popupParams.addRule(10);
                        RelativeLayout bar = new RelativeLayout(activity);
                        // The visible bar is 50dp high and sits at the bottom of the 56dp box.
                        RelativeLayout.LayoutParams barParams = new RelativeLayout.LayoutParams((int)(326.0F * density), (int)(50.0F * density));
                        barParams.addRule(14);
                        barParams.addRule(12);
                        popup.addView(bar, barParams);
                        ImageView iconView = new ImageView(activity);
                        TextView textView = new TextView(activity);
                        // The icon view is added only when an icon is wanted and a bitmap was
                        // given; 10dp padding on each side leaves a 30dp image inside its 50dp
                        // square.
                        if (withIcon)
                        {
                            iconView.setScaleType(ImageView.ScaleType.FIT_XY);
                            iconView.setPadding((int)(10.0F * density), (int)(10.0F * density), (int)(10.0F * density), (int)(10.0F * density));
                            iconView.setId(54321);
                            if (iconImage != null)
                            {
                                iconView.setImageBitmap(iconImage);
                                RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams((int)(50.0F * density), (int)(50.0F * density));
                                iconParams.addRule(12);
                                iconParams.addRule(0, textView.getId());
                                bar.addView(iconView, iconParams);
                            }
                        }
                        textView.setText(message);
                        textView.setTypeface(Typeface.DEFAULT, 1);
                        textView.setGravity(17);
                        textView.setTextColor(-1);
                        textView.setMaxLines(2);
                        textView.setId(65432);
                        // The header image stretches over the bar; without one the bar is
                        // translucent black (alpha 175).
                        if (headerImage != null) {
                            bar.setBackgroundDrawable(new BitmapDrawable(headerImage));
                        } else {
                            bar.setBackgroundColor(Color.argb(175, 0, 0, 0));
                        }
                        RelativeLayout.LayoutParams textParams;
                        // Text is 256dp wide next to an icon, or 320dp wide alone, and is placed
                        // to the right of the icon view's id.
                        if (withIcon && iconImage != null) {
                            textParams = new RelativeLayout.LayoutParams((int)(256.0F * density), (int)(56.0F * density));
                        } else {
                            textParams = new RelativeLayout.LayoutParams((int)(320.0F * density), (int)(56.0F * density));
                        }
                        textParams.addRule(12);
                        textParams.addRule(1, iconView.getId());
                        textParams.setMargins(0, 0, 0, 0);
                        bar.addView(textView, textParams);
                        parent.addView(popup, popupParams);
                        AnimationSet animationSet = new AnimationSet(true);
                        Animation fadeIn = new AlphaAnimation(0.0F, 1.0F);
                        fadeIn.setDuration(100L);
                        animationSet.addAnimation(fadeIn);
                        // Relative-to-self type 1 with a y start of -1.0 moves the popup from one
                        // full height above its place to its place over 500ms.
                        Animation slideIn = new TranslateAnimation(1, 0.0F, 1, 0.0F, 1, -1.0F, 1, 0.0F);
                        slideIn.setDuration(500L);
                        animationSet.addAnimation(slideIn);
                        popup.setVisibility(0);
                        popup.startAnimation(slideIn);
                    }
                });
                try
                {
                    // The banner stays for 3000ms; with the 500ms exit this is shorter than
                    // PopupQueue.POPUP_TIME, so queued banners do not overlap.
                    Thread.sleep(3000L);
                }
                catch (InterruptedException e) {}
                activity.runOnUiThread(new Runnable()
                {
                    public final void run()
                    {
                        AnimationSet animationSet = new AnimationSet(true);
                        Animation fadeOut = new AlphaAnimation(1.0F, 0.0F);
                        fadeOut.setDuration(100L);
                        animationSet.addAnimation(fadeOut);
                        Animation slideOut = new TranslateAnimation(1, 0.0F, 1, 0.0F, 1, 0.0F, 1, -1.0F);
                        slideOut.setDuration(500L);
                        animationSet.addAnimation(slideOut);
                        popup.startAnimation(slideOut);
                        // Removal waits 500ms, matching the slide-out time, so the view stays
                        // during the animation.
                        parent.postDelayed(new Runnable()
                        {
                            public final void run()
                            {
                                parent.removeView(popup);
                            }
                        }, 500L);
                    }
                });
            }
        }).start();
    }

    /**
     * Consumes every trackball event so none reach the WebView.
     */
    @Override
    public boolean dispatchTrackballEvent(MotionEvent event)
    {
        return true;
    }

    /**
     * Refreshes the screen size and, when the device really switches orientation while the
     * activity is running, hides the keyboard and reloads the page with popup=no so the layout
     * uses the new WIDTH and HEIGHT.
     */
    @Override
    public void onConfigurationChanged(Configuration configuration)
    {
        display = ((WindowManager)getSystemService("window")).getDefaultDisplay();
        screenWidth = display.getWidth();
        screenHeight = display.getHeight();
        if (configuration.orientation == 2)
        {
            // Entering landscape from portrait reloads in modes 0 and 2.
            if ((!wasStopped) && (lastOrientation == 1) && ((orientationMode == 0) || (orientationMode == 2)))
            {
                keyboard.hide();
                if ((orientationMode == 2) || (orientationMode == 0)) {
                    loadPageWithCredentials("&popup=no", null, null);
                }
            }
            lastOrientation = 0;
        }
        else if (configuration.orientation == 1)
        {
            // Entering portrait from landscape hides the keyboard in modes 1 and 2, but only mode
            // 2 reloads.
            if ((!wasStopped) && (lastOrientation == 0) && ((orientationMode == 1) || (orientationMode == 2)))
            {
                keyboard.hide();
                if (orientationMode == 2) {
                    loadPageWithCredentials("&popup=no", null, null);
                }
            }
            lastOrientation = 1;
        }
        // The superclass is called after the reload has been requested.
        super.onConfigurationChanged(configuration);
    }

    /**
     * Sets up the single activity instance, reads the launch extras, starts loadSettings, builds
     * the root layout, web client and cookie sync, then loads the portal in the mode the extras
     * select.
     */
    @Override
    public void onCreate(Bundle bundle)
    {
        boolean resetPassword = true;
        super.onCreate(bundle);
        // Only one instance is kept: an older live one is finished before this one becomes
        // instance.
        if ((instance != null) && (instance != this))
        {
            try
            {
                instance.finish();
            }
            catch (Exception e) {}
        }
        instance = this;
        active = true;
        if (DataSharing.getContext() == null) {
            DataSharing.init(this);
        }
        Intent intent = getIntent();
        // Intent extras: trophies, gginame (default "YOUR_GGI_ID"), createaccount, goto_page,
        // username, password and quicklogin.
        trophies = intent.getStringExtra("trophies");
        if (trophies == null) {
            trophies = "";
        }
        gameCode = intent.getStringExtra("gginame");
        if (gameCode == null) {
            gameCode = "YOUR_GGI_ID";
        }
        // When createaccount is set, goto_page is ignored.
        boolean createAccount = intent.getBooleanExtra("createaccount", false);
        String gotoPage = null;
        if (!createAccount) {
            gotoPage = intent.getStringExtra("goto_page");
        }
        // Only these pages are passed on as a scroll target.
        if (gotoPage != null && !gotoPage.equals("myfriends") && !gotoPage.equals("mywall") && !gotoPage.equals("mytrophies"))
        {
            // For any other goto_page value the page name is dropped; "createaccount" turns on
            // account creation and "resetpassword" keeps resetPassword true, while other values
            // open the normal page. A missing value, or one of the three scroll pages, ends with
            // resetPassword false.
            if (gotoPage.equals("createaccount"))
            {
                createAccount = true;
                resetPassword = false;
            }
            else if (!gotoPage.equals("resetpassword"))
            {
                resetPassword = false;
            }
            gotoPage = null;
        }
        else
        {
            resetPassword = false;
        }
        // Explicit credentials take effect only in the scroll and plain branches below.
        String userExtra = intent.getStringExtra("username");
        String passExtra = intent.getStringExtra("password");
        quickLogin = intent.getBooleanExtra("quicklogin", false);
        display = ((WindowManager)getSystemService("window")).getDefaultDisplay();
        screenWidth = display.getWidth();
        screenHeight = display.getHeight();
        // Runs in parallel with the page load; orientation may be requested after the first page
        // has started.
        loadSettings();
        getWindow().setSoftInputMode(2);
        // Converts 60dp to pixels for the keyboard bar, e.g. 120 at density 2.
        barHeight = (int)(getResources().getDisplayMetrics().density * 60.0F);
        layout = new LiveLayout(this);
        layout.setBackgroundResource(2130837572);
        webClient = new LiveWebClient(this);
        setContentView(layout);
        // The CookieSyncManager must exist before onPause, onResume and confirmExit call
        // getInstance.
        CookieSyncManager.createInstance(this);
        CookieSyncManager.getInstance().startSync();
        CookieManager.getInstance().removeExpiredCookie();
        // Priority: account creation, then password reset (both with ismplogout=yes), then scroll
        // to a page, then the plain portal.
        if (createAccount) {
            loadPageWithCredentials("&createaccount=yes&ismplogout=yes", null, null);
        } else if (resetPassword) {
            loadPageWithCredentials("&resetpassword=yes&ismplogout=yes", null, null);
        } else if (gotoPage != null) {
            loadPageWithCredentials("&scrollto=" + gotoPage, userExtra, passExtra);
        } else {
            loadPageWithCredentials("", userExtra, passExtra);
        }
        // Created after the first load; called from the UI thread, loadPageWithCredentials swaps
        // the WebView in at once.
        keyboard = new SoftKeyboard(this, instance, layout);
    }

    /**
     * Clears the active flag, empties the layout and destroys the WebView before the superclass
     * teardown.
     */
    @Override
    public void onDestroy()
    {
        active = false;
        layout.removeAllViews();
        layout.destroyDrawingCache();
        if (webView != null)
        {
            webView.destroy();
            webView.destroyDrawingCache();
            System.gc();
        }
        super.onDestroy();
    }

    /**
     * Starts tracking the menu key (82) so a long press can be caught, and swallows the call (5)
     * and camera (27) keys; other keys go to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean handled = true;
        if (keyCode == 82) {
            event.startTracking();
        } else if ((keyCode != 5) && (keyCode != 27)) {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    /**
     * A long press of the menu key is consumed.
     */
    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event)
    {
        if (keyCode == 82) {
            return true;
        }
        return super.onKeyLongPress(keyCode, event);
    }

    /**
     * Back (4) asks for exit confirmation instead of closing directly; call and camera keys are
     * swallowed again on release.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        boolean handled = true;
        if (keyCode == 4) {
            confirmExit(true);
        } else if ((keyCode != 5) && (keyCode != 27)) {
            handled = super.onKeyUp(keyCode, event);
        }
        return handled;
    }

    /**
     * Cookie syncing is stopped in onPause and restarted in onResume, which also marks this
     * activity as instance again.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        CookieSyncManager.getInstance().startSync();
        instance = this;
    }

    /**
     * After a visible stop, reloads the page with popup=no, then clears the flag.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        if (wasStopped)
        {
            loadPageWithCredentials("&popup=no", null, null);
        }
        wasStopped = false;
    }

    /**
     * Acts only when the screen is on, so turning the display off does not trigger the reload in
     * onStart.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        if (((PowerManager)getSystemService("power")).isScreenOn())
        {
            wasStopped = true;
            keyboard.hide();
            // If the loading dialog still exists, the page had not finished loading: the dialog is
            // dismissed and the WebView destroyed, and onStart builds a new one.
            if (webClient.loadingDialog != null)
            {
                try
                {
                    webClient.loadingDialog.dismiss();
                }
                catch (Exception e) {}
                webClient.loadingDialog = null;
                webClient.loadingShown = false;
                layout.removeAllViews();
                if (webView != null) {
                    webView.destroy();
                }
                webView = null;
                System.gc();
            }
        }
    }

    /**
     * Methods exposed to page scripts as GLIVE; they are called off the UI thread, so work
     * touching views is posted to it.
     */
    static final class GLiveJavascriptInterface
    {
        final GLLiveActivity owner;

        private GLiveJavascriptInterface(GLLiveActivity activity)
        {
            owner = activity;
        }

        /**
         * Opens the native input bar prefilled with text; inputKey decides the input type and is
         * returned to the page with the result.
         */
        @JavascriptInterface
        public final void ShowKeyboard(final String text, final String inputKey, final String hint)
        {
            GLLiveActivity.instance.runOnUiThread(new Runnable()
            {
                public final void run()
                {
                    owner.keyboard.show(text, inputKey, hint);
                }
            });
        }

        /**
         * "1" turns auto-login on; any other value turns it off.
         */
        @JavascriptInterface
        public final void getAutoLogin(String value)
        {
            if (value.equals("1"))
            {
                GLLiveActivity.autoLogin = true;
                return;
            }
            GLLiveActivity.autoLogin = false;
        }

        /**
         * "yes" means the page is showing its login form, so remembered and stored credentials are
         * cleared.
         */
        @JavascriptInterface
        public final void getLoginPage(String value)
        {
            if (value.equals("yes"))
            {
                GLLiveActivity.userName = "";
                GLLiveActivity.password = "";
                GLLiveActivity.saveUsername(null);
                GLLiveActivity.savePassword(null);
            }
        }

        /**
         * Only remembers the password; it is saved when getUserName arrives with autoLogin on, so
         * the page should send the password and auto-login flag first.
         */
        @JavascriptInterface
        public final void getPassword(String value)
        {
            GLLiveActivity.password = value;
        }

        /**
         * "yes" closes the activity without the confirmation dialog.
         */
        @JavascriptInterface
        public final void getQuickLogin(String value)
        {
            if (value.equals("yes")) {
                owner.confirmExit(false);
            }
        }

        @JavascriptInterface
        public final void getUserId(String value)
        {
            GLLiveActivity.userId = value;
        }

        /**
         * Lowercases the name and, with autoLogin on and a password known, stores both encrypted
         * and removes the mplogout flag.
         */
        @JavascriptInterface
        public final void getUserName(String value)
        {
            GLLiveActivity.userName = value.toLowerCase();
            if ((GLLiveActivity.autoLogin) && (!GLLiveActivity.password.equals("")))
            {
                GLLiveActivity.saveUsername(GLLiveActivity.userName);
                GLLiveActivity.savePassword(GLLiveActivity.password);
                SharedPreferences.Editor editor = SUtils.getContext().getSharedPreferences(GLLiveActivity.PREFS_FILE, 0).edit();
                editor.remove("mplogout");
                editor.commit();
            }
        }

        /**
         * Shows a banner over the root layout, loading the icon and header from the cache if
         * loadSettings has not set them.
         */
        @JavascriptInterface
        public final void showPopupMessage(String message, boolean withIcon)
        {
            if (GLLiveActivity.icon == null) {
                GLLiveActivity.icon = GLLiveActivity.readFromCache("GLIcon.png");
            }
            if (GLLiveActivity.header == null) {
                GLLiveActivity.header = GLLiveActivity.readFromCache("GLHeader.png");
            }
            GLLiveActivity.showPopupMessage(GLLiveActivity.getActivityContext(), owner.layout, message, withIcon, GLLiveActivity.icon, GLLiveActivity.header);
        }
    }

    /**
     * Native input bar at the top of the layout that stands in for web text fields: show adds it
     * with an EditText and Done button, hide removes it and sends the text to the page.
     */
    static class SoftKeyboard
    {
        String text;
        String inputKey;
        final GLLiveActivity owner;
        Context context;
        LiveLayout parentLayout;
        boolean visible;
        RelativeLayout overlay;
        EditText editText;
        Button doneButton;

        /**
         * Builds the overlay once; show and hide only add and remove it from parentLayout.
         */
        SoftKeyboard(GLLiveActivity activity, Context context, LiveLayout parentLayout)
        {
            owner = activity;
            this.context = context;
            this.parentLayout = parentLayout;
            visible = false;
            overlay = new RelativeLayout(this.context);
            overlay.setGravity(17);
            overlay.setBackgroundColor(-16777216);
            editText = new EditText(this.context);
            editText.setFocusable(true);
            editText.setInputType(177);
            editText.setImeOptions(6);
            editText.setOnEditorActionListener(new TextView.OnEditorActionListener()
            {
                public final boolean onEditorAction(TextView view, int actionId, KeyEvent event)
                {
                    // Done (6), Next (5) or Enter (66) closes the bar; the IME action is checked
                    // first, so a null key event is not touched for those actions.
                    if ((actionId != 6) && (actionId != 5) && (event.getKeyCode() != 66)) {
                        return false;
                    }
                    hide();
                    return true;
                }
            });
            overlay.addView(editText);
            doneButton = new Button(this.context);
            doneButton.setText(this.context.getString(GLLiveActivity.doneButtonIds[GLLiveActivity.languageIndex]));
            doneButton.setOnClickListener(new View.OnClickListener()
            {
                public final void onClick(View view)
                {
                    hide();
                }
            });
            overlay.addView(doneButton);
        }

        /**
         * Hides the soft input, copies the entered text into the page through
         * UpdateKeyboardInput(text, key), and removes the overlay.
         */
        public final void hide()
        {
            if (visible)
            {
                // Cleared before posting so a second hide cannot queue a second update.
                visible = false;
                GLLiveActivity.instance.runOnUiThread(new Runnable()
                {
                    public final void run()
                    {
                        ((InputMethodManager)context.getSystemService("input_method")).hideSoftInputFromWindow(editText.getWindowToken(), 0);
                        parentLayout.requestFocus();
                        text = editText.getText().toString();
                        // Newlines are dropped, then backslashes doubled before quotes are
                        // escaped, so the quote escapes are not doubled too. Example: a"b\c
                        // becomes a\"b\\c inside the JavaScript string.
                        text = text.replaceAll("\n", "");
                        text = text.replaceAll("\\\\", "\\\\\\\\");
                        text = text.replaceAll("\"", "\\\\\"");
                        if (owner.webView != null) {
                            owner.webView.loadUrl("javascript:UpdateKeyboardInput(\"" + text + "\", \"" + toJsStringContent(inputKey) + "\")");
                        }
                        parentLayout.removeView(overlay);
                    }
                });
            }
        }

        private static String toJsStringContent(String value)
        {
            String source = String.valueOf(value);
            StringBuilder builder = new StringBuilder(source.length());
            for (int i = 0; i < source.length(); i++)
            {
                char c = source.charAt(i);
                if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '_' || c == '-' || c == '.')
                {
                    builder.append(c);
                }
                else
                {
                    builder.append(String.format("\\u%04x", (int)c));
                }
            }
            return builder.toString();
        }

        /**
         * Shows the bar once until hide; key must be non-null because its content picks the input
         * type.
         */
        public final void show(String initialText, String key, String hint)
        {
            if (!visible)
            {
                visible = true;
                if (initialText == null) {
                    text = "";
                } else {
                    text = initialText;
                }
                // Devices whose manufacturer and model mention kindle get their own input types;
                // elsewhere a key containing "password" gets a masked text field.
                if ((Build.MANUFACTURER + "_" + Build.MODEL).toLowerCase().contains("kindle"))
                {
                    if (key.contains("password")) {
                        editText.setInputType(131201);
                    } else {
                        editText.setInputType(131073);
                    }
                }
                else if (key.contains("password"))
                {
                    editText.setInputType(129);
                }
                else if (key.contains("username"))
                {
                    editText.setInputType(177);
                }
                else
                {
                    editText.setInputType(1);
                }
                inputKey = key;
                editText.setHint(hint);
                editText.setText(text);
                // The overlay is laid out invisible first; after 200ms it is shown, focused and
                // given the soft keyboard, with the cursor at the end of the text.
                GLLiveActivity.instance.runOnUiThread(new Runnable()
                {
                    public final void run()
                    {
                        overlay.setVisibility(4);
                        // The Done button is 100dp wide and the EditText takes the rest of
                        // screenWidth; both use barHeight.
                        int buttonWidth = (int)(GLLiveActivity.instance.getResources().getDisplayMetrics().density * 100.0F);
                        RelativeLayout.LayoutParams editParams = new RelativeLayout.LayoutParams(GLLiveActivity.screenWidth - buttonWidth, GLLiveActivity.barHeight);
                        editParams.addRule(9);
                        editParams.addRule(15);
                        editText.setLayoutParams(editParams);
                        RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(buttonWidth, GLLiveActivity.barHeight);
                        buttonParams.addRule(11);
                        buttonParams.addRule(15);
                        doneButton.setLayoutParams(buttonParams);
                        RelativeLayout.LayoutParams overlayParams = new RelativeLayout.LayoutParams(GLLiveActivity.screenWidth, GLLiveActivity.barHeight);
                        overlayParams.addRule(10);
                        overlayParams.addRule(14);
                        parentLayout.addView(overlay, overlayParams);
                        new Thread(new Runnable()
                        {
                            public final void run()
                            {
                                try
                                {
                                    Thread.sleep(200L);
                                }
                                catch (InterruptedException e) {}
                                GLLiveActivity.instance.runOnUiThread(new Runnable()
                                {
                                    public final void run()
                                    {
                                        overlay.setVisibility(0);
                                        editText.requestFocus();
                                        ((InputMethodManager)GLLiveActivity.instance.getSystemService("input_method")).showSoftInput(editText, 0);
                                        editText.setSelection(editText.getText().length());
                                    }
                                });
                            }
                        }).start();
                    }
                });
            }
        }
    }

    public interface TrophyListener
    {
    }

    /**
     * Root container for the WebView, the keyboard overlay and popups.
     */
    static final class LiveLayout extends RelativeLayout
    {
        LiveLayout(Context context)
        {
            super(context);
        }
    }

    // Shows the page when it has loaded and routes the portal's glive:// links to the activity.
    static final class LiveWebClient extends WebViewClient
    {
        /**
         * Progress dialog shown while a page loads; loadingShown mirrors whether the wait is in
         * progress, and onStop uses a non-null dialog to detect an unfinished load.
         */
        final GLLiveActivity owner;
        Dialog loadingDialog;
        boolean loadingShown;

        LiveWebClient(GLLiveActivity activity)
        {
            owner = activity;
        }

        /**
         * Opens an indeterminate, cancelable progress dialog unless one is already showing or the
         * activity is finishing.
         */
        final void showLoading()
        {
            if ((loadingDialog == null || !loadingDialog.isShowing()) && !owner.isFinishing())
            {
                loadingDialog = ProgressDialog.show(owner, null, null, true, true);
            }
            loadingShown = true;
        }

        /**
         * Makes the initially hidden WebView visible and ends the loading state.
         */
        @Override
        public void onPageFinished(WebView view, String url)
        {
            super.onPageFinished(view, url);
            view.setVisibility(View.VISIBLE);
            if (loadingDialog != null)
            {
                try
                {
                    loadingDialog.dismiss();
                }
                catch (Exception e) {}
            }
            loadingDialog = null;
            loadingShown = false;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            Uri uri = Uri.parse(url);
            if (!"glive".equals(uri.getScheme()))
            {
                return false;
            }
            // A link without a host becomes "null" and, like any unknown action, is consumed
            // without effect.
            String action = String.valueOf(uri.getHost());
            if (action.equals("launch"))
            {
                String packageName = uri.getQueryParameter("package");
                // The package name is quoted as a JSON string first, so a launch failure can pass
                // it back to the page as a JavaScript literal.
                owner.pendingPackage = JSONObject.quote(packageName);
                owner.launchPackage(packageName);
            }
            else if (action.equals("open"))
            {
                owner.openUrl(uri.getQueryParameter("url"));
            }
            else if (action.equals("video"))
            {
                owner.openVideo("vnd.youtube:" + uri.getQueryParameter("id"));
            }
            else if (action.equals("reload"))
            {
                owner.reloadPage();
            }
            else if (action.equals("load"))
            {
                owner.loadPage(uri.getEncodedQuery() == null ? "" : "&" + uri.getEncodedQuery());
            }
            else if (action.equals("login"))
            {
                // Logs in with the link's credentials; if either is missing, both are sent empty.
                owner.loadPageWithUser(uri.getQueryParameter("username"), uri.getQueryParameter("password"));
            }
            // Every glive link is consumed, including unknown actions.
            return true;
        }
    }

    /**
     * Holds the arguments of one showPopupMessage call until the queue worker shows it.
     */
    static final class PopupRequest
    {
        final PopupQueue queue;
        final Activity activity;
        final RelativeLayout parent;
        final String message;
        final boolean withIcon;
        final Bitmap icon;
        final Bitmap header;

        PopupRequest(PopupQueue queue, Activity activity, RelativeLayout parent, String message, boolean withIcon, Bitmap icon, Bitmap header)
        {
            this.queue = queue;
            this.activity = activity;
            this.parent = parent;
            this.message = message;
            this.withIcon = withIcon;
            this.icon = icon;
            this.header = header;
        }
    }

    // Shows the queued popups one after another, each for as long as showPopupMessage keeps it up.
    static final class PopupQueue
    {
        /**
         * Gap between queued banners, longer than the 3000ms display plus the 500ms exit of
         * showPopupMessage.
         */
        static final long POPUP_TIME = 3700L;
        /**
         * Concurrent queue, so producer threads may offer while the worker polls.
         */
        final Queue<PopupRequest> requests = new ConcurrentLinkedQueue<PopupRequest>();
        /**
         * True while a worker owns the queue; producers start a new worker thread only when it is
         * false.
         */
        volatile boolean running = false;
        /**
         * Drains the queue, showing one banner per POPUP_TIME, then gives up ownership and checks
         * once more so a request added during release is not stranded.
         */
        final Runnable worker = new Runnable()
        {
            public final void run()
            {
                while (claim())
                {
                    PopupRequest request;
                    while ((request = requests.poll()) != null)
                    {
                        GLLiveActivity.showPopupMessage(request.activity, request.parent, request.message, request.withIcon, request.icon, request.header);
                        try
                        {
                            Thread.sleep(POPUP_TIME);
                        }
                        catch (InterruptedException e) {}
                    }
                    // Releasing before the empty check covers a request offered after the last
                    // poll but while running was still true; the loop then claims again, and if
                    // another worker has already claimed, this one exits.
                    running = false;
                    if (requests.isEmpty())
                    {
                        return;
                    }
                }
            }
        };

        /**
         * Atomically takes ownership of the queue; returns false when another worker already holds
         * it.
         */
        private synchronized boolean claim()
        {
            if (running)
            {
                return false;
            }
            running = true;
            return true;
        }
    }
}
