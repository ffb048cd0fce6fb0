/*
 * Robolectric tests of GLLiveActivity, the screen that shows the portal in a web view. Before each
 * test, startGame builds a Game activity, initialises DataSharing with it and starts LiveServer.
 * Each test then opens GLLiveActivity through open() and drives it in four ways: through its
 * WebViewClient (follow), its JavaScript interface named GLIVE, key events and its static helpers.
 * Results are read from the URL last loaded into the web view (url), from dialogs, and from text
 * shown in live.layout (shows). Asynchronous work is waited on with await, which polls a condition
 * while idling the main looper.
 */
package com.solsatra.android.ANMP.GloftZRHM.GLiveHTML;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.TextView;

import com.solsatra.android.ANMP.GloftZRHM.DataSharing;
import com.solsatra.android.ANMP.GloftZRHM.Game;
import com.solsatra.android.ANMP.GloftZRHM.GLUtils.Device;
import com.solsatra.android.ANMP.GloftZRHM.GLUtils.Encrypter;

import glive.LiveServer;

import java.io.File;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class GLLiveActivityTest {
    private Game game;
    /**
     * Captured when the test instance is created, before any test changes it; restoreLocale puts
     * it back so the locale set in picksTheLanguageIndexWithFallbacks does not leak into later
     * tests.
     */
    private final Locale locale = Locale.getDefault();

    @Before
    public void startGame() throws Exception {
        // setup() runs the game through creation and resume, so the activity is live before
        // DataSharing is initialised with it.
        game = Robolectric.buildActivity(Game.class).setup().get();
        DataSharing.init(game);
        LiveServer.start();
    }

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    /**
     * The start is only recorded on the game's shadow; getNextStartedActivity takes it off that
     * record, so later reads in the same test see only later starts. buildActivity then runs
     * GLLiveActivity through setup with that intent, as Android would.
     */
    private GLLiveActivity open(Intent extras) {
        game.startActivity(new Intent(game, GLLiveActivity.class).putExtras(extras));
        Intent started = shadowOf(game).getNextStartedActivity();
        return Robolectric.buildActivity(GLLiveActivity.class, started).setup().get();
    }

    /**
     * Checks first and returns at once if the condition already holds; otherwise it sleeps 20 ms
     * and idles the main looper so work posted from other threads runs, then checks again. It
     * fails with "timed out" once millis have passed.
     */
    private static void await(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Depth-first search for a TextView whose text equals text exactly. A match answers with
     * isShown(), which also needs every ancestor to be visible and attached. A hidden match only
     * ends its own branch, so the search goes on and returns true only if some matching view is on
     * screen.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text))
            return view.isShown();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (shows(((ViewGroup) view).getChildAt(i), text))
                    return true;
        return false;
    }

    /**
     * Both page loads and javascript: calls go through loadUrl, so the tests below compare this
     * value with either kind of string.
     */
    private static String url(GLLiveActivity live) {
        return shadowOf(live.webView).getLastLoadedUrl();
    }

    /**
     * Calls the activity's own client as the web view would for a link; true means the activity
     * handled the link itself, false leaves it to the web view.
     */
    private static boolean follow(GLLiveActivity live, String link) {
        return live.webClient.shouldOverrideUrlLoading(live.webView, link);
    }

    @Test
    public void opensThePortalWithSettingsCredentialsAndTrophies() throws Exception {
        GLLiveActivity live = open(new Intent().putExtra("trophies", "1,2 3").putExtra("gginame", "GGI1")
                .putExtra("username", "Alice").putExtra("password", "secret").putExtra("goto_page", "mytrophies").putExtra("quicklogin", true));

        String url = url(live);
        assertTrue(url, url.startsWith("https://live.example/glive3d/?udid=" + Encrypter.crypt(Device.getDeviceId()) + "&hdidfv="));
        assertTrue(url, url.contains("&GGI=GGI1&"));
        // Credentials go through Encrypter.crypt and the trophies are form-encoded: "1,2 3"
        // becomes "1%2C2+3". The goto_page extra is sent as scrollto, and the boolean quicklogin
        // as "yes".
        assertTrue(url, url.contains("&username=" + Encrypter.crypt("Alice") + "&password=" + Encrypter.crypt("secret")
                + "&quicklogin=yes&trophies=1%2C2+3&scrollto=mytrophies&type=GOOGLEMP&enc=1"));
        // While the page loads, a ProgressDialog is showing and the web view is INVISIBLE;
        // onPageFinished below reverses both.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading instanceof ProgressDialog && loading.isShowing());
        assertEquals(View.INVISIBLE, live.webView.getVisibility());

        // The two cached images are checked only after the requested orientation has reached 4.
        await(() -> live.getRequestedOrientation() == 4, 10000);
        assertTrue(new File(live.getCacheDir(), "GLIcon.png").exists());
        assertTrue(new File(live.getCacheDir(), "GLHeader.png").exists());

        // Called directly, as the web view would call it when the page is done.
        live.webClient.onPageFinished(live.webView, url);
        assertEquals(View.VISIBLE, live.webView.getVisibility());
        assertFalse(loading.isShowing());
    }

    @Test
    public void answersThePagesCallsThroughTheGliveInterface() throws Exception {
        GLLiveActivity live = open(new Intent());
        GLLiveActivity.GLiveJavascriptInterface page = (GLLiveActivity.GLiveJavascriptInterface) shadowOf(live.webView)
                .getJavascriptInterface("GLIVE");

        // The user name is stored lower-cased: "Bob" is read back as "bob" and is kept in
        // DataSharing under "user-2" in encrypted form. The password is kept as given.
        // getLoginPage("yes") then clears both to "".
        page.getAutoLogin("1");
        page.getPassword("pw1");
        page.getUserName("Bob");
        assertEquals(Encrypter.crypt("bob"), DataSharing.getSharedValue("user-2"));
        assertEquals("bob", GLLiveActivity.getUsername());
        assertEquals("pw1", GLLiveActivity.getPassword());
        page.getLoginPage("yes");
        assertEquals("", GLLiveActivity.getUsername());
        assertEquals("", GLLiveActivity.getPassword());

        page.ShowKeyboard("", "user name", "Name");
        // Both the overlay being shown and the text field having focus are awaited, because the
        // keyboard appears through posted work.
        await(() -> live.keyboard.overlay.isShown() && live.keyboard.editText.hasFocus(), 5000);
        live.keyboard.editText.setText("a\"b\\c\nd");
        live.keyboard.doneButton.performClick();
        // Runs the work posted by the click before the URL is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:UpdateKeyboardInput(\"a\\\"b\\\\cd\", \"user\\u0020name\")", url(live));
        assertNull(live.keyboard.overlay.getParent());

        page.showPopupMessage("Hello", false);
        await(() -> shows(live.layout, "Hello"), 5000);

        // getQuickLogin("yes") makes the activity finish.
        page.getQuickLogin("yes");
        await(live::isFinishing, 5000);
    }

    @Test
    public void routesThePortalsLinksToTheHandlers() throws Exception {
        GLLiveActivity live = open(new Intent());

        // A launch link naming this app's own package is handled (true) and starts Game.
        assertTrue(follow(live, "glive://launch?package=" + game.getPackageName()));
        assertEquals(Game.class.getName(), shadowOf(live).getNextStartedActivity().getComponent().getClassName());
        // For a package that is not installed, an AlertDialog shows string 2131034384. Its
        // positive button sends the package back to the page through jumpToGame.
        follow(live, "glive://launch?package=com.example.missing");
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(live.getString(2131034384), shadowOf(error).getMessage().toString());
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:jumpToGame(\"com.example.missing\")", url(live));

        // The open link's url parameter is URL-decoded and becomes the data of the started
        // activity; a video id is put into a watch URL.
        follow(live, "glive://open?url=https%3A%2F%2Fexample.org%2Fnews");
        assertEquals("https://example.org/news", shadowOf(live).getNextStartedActivity().getDataString());
        follow(live, "glive://video?id=abc");
        assertEquals("http://www.youtube.com/watch?v=abc", shadowOf(live).getNextStartedActivity().getDataString());

        // login reloads the portal with the given credentials encrypted. load keeps the chosen
        // section as scrollto. reload rebuilds the URL with empty trophies but still carries
        // Carol's name, so the login outlives later reloads.
        follow(live, "glive://login?username=Carol&password=pw");
        assertTrue(url(live).contains("&username=" + Encrypter.crypt("Carol") + "&password=" + Encrypter.crypt("pw") + "&"));
        follow(live, "glive://load?scrollto=mywall");
        assertTrue(url(live).endsWith("&scrollto=mywall&type=GOOGLEMP&enc=1"));
        follow(live, "glive://reload");
        assertTrue(url(live).endsWith("&trophies=&type=GOOGLEMP&enc=1"));
        assertTrue(url(live).contains("&username=" + Encrypter.crypt("Carol")));
        // Ordinary portal pages are not handled, so the web view loads them itself.
        assertFalse(follow(live, "https://live.example/glive3d/page2"));
    }

    @Test
    public void backAsksBeforeLeaving() throws Exception {
        GLLiveActivity live = open(new Intent());
        // The session cookie is set first so its removal on leaving can be observed.
        CookieManager.getInstance().setCookie("https://live.example", "PHPSESSID=abc");

        // The first back press asks with string 2131034373; the negative button closes the
        // question and the activity stays open.
        live.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(live.getString(2131034373), shadowOf(question).getMessage().toString());
        question.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(question.isShowing());
        assertFalse(live.isFinishing());

        live.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // String.valueOf turns a missing cookie (null) into "null", so the check holds whether the
        // cookie was removed or emptied.
        assertFalse(String.valueOf(CookieManager.getInstance().getCookie("https://live.example")).contains("abc"));
        await(live::isFinishing, 5000);
    }

    @Test
    public void showsTrophiesOneAfterAnotherTheWelcomeAndLogsOut() throws Exception {
        GLLiveActivity live = open(new Intent());

        // The two trophies may appear in either order, but never together: the second is awaited
        // only after the first is found, and the first must be gone by then. The == test on first
        // works because first is always one of the two literals.
        GLLiveActivity.popupTrophy(live, live.layout, 7, null);
        GLLiveActivity.popupTrophy(live, live.layout, 8, null);
        String seven = "Trophy 7 unlocked!", eight = "Trophy 8 unlocked!";
        await(() -> shows(live.layout, seven) || shows(live.layout, eight), 10000);
        String first = shows(live.layout, seven) ? seven : eight, second = first == seven ? eight : seven;
        assertFalse(shows(live.layout, second));
        await(() -> shows(live.layout, second), 10000);
        assertFalse(shows(live.layout, first));

        GLLiveActivity.saveUsername("dave");
        GLLiveActivity.savePassword("pw");
        GLLiveActivity.popupWelcomeUser(live, live.layout);
        await(() -> shows(live.layout, "Welcome back, dave!"), 10000);

        // After the welcome, trophy 7 is asked for again. After 1.5 s the text naming the user is
        // not on screen and popupQueue holds no pending request.
        GLLiveActivity.popupTrophy(live, live.layout, 7, null);
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shows(live.layout, "Trophy 7 unlocked by dave!"));
        assertTrue(GLLiveActivity.popupQueue.requests.isEmpty());

        // setMPLogout clears the user name, and the next reload ends the URL with ismplogout=yes
        // instead of the usual type parameter.
        GLLiveActivity.setMPLogout();
        assertEquals("", GLLiveActivity.getUsername());
        follow(live, "glive://reload");
        assertTrue(url(live).endsWith("&ismplogout=yes&enc=1"));
    }

    @Test
    public void picksTheLanguageIndexWithFallbacks() throws Exception {
        GLLiveActivity live = open(new Intent());
        // Pairs of language code and expected languageIndex; "nl" has no entry of its own and
        // falls back to 0.
        String[][] cases = { { "fr", "1" }, { "ru", "9" }, { "pt", "8" }, { "es", "4" }, { "ja", "5" }, { "ko", "6" }, { "zh", "7" },
                { "nl", "0" } };
        for (String[] c : cases) {
            Locale.setDefault(new Locale(c[0], "XX"));
            // A reload rebuilds the URL, which sends the language upper-cased as lg and the
            // locale's country.
            follow(live, "glive://reload");
            assertEquals(c[0], Integer.parseInt(c[1]), GLLiveActivity.languageIndex);
            assertTrue(url(live).contains("&lg=" + c[0].toUpperCase() + "&country=XX&"));
        }
    }

    @Test
    public void encrypterRoundTripsIntoUrlSafeText() {
        // The plain text holds &, =, +, /, ?, a space and non-ASCII letters, padded with 40 x's.
        // The sealed form must use only letters, digits, _ and -, so it can sit in a URL
        // unescaped. It must decrypt back exactly, and text that was never sealed must throw
        // IllegalArgumentException.
        String plain = "trophy=7&username=Zoë Ö+/?=" + "x".repeat(40);
        String sealed = Encrypter.crypt(plain);
        assertTrue(sealed, sealed.matches("[A-Za-z0-9_-]+"));
        assertEquals(plain, Encrypter.decrypt(sealed));
        assertThrows(IllegalArgumentException.class, () -> Encrypter.decrypt("not-a-sealed-value"));
    }
}
