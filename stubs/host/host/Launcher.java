/*
 * Stands in for the Android host at the start: boots Robolectric with the project's settings,
 * installs the Play Store stand-in, starts the stand-in servers, starts Game as the launcher
 * would, gives GLAds the ad server and starts it as the engine does, and keeps the main looper
 * running for launcher.seconds (default 15), while engine.NativeEngine prints what the engine
 * receives.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.PlayStore;
import com.solsatra.android.ANMP.GloftZRHM.Game;
import com.solsatra.glads.GLAds;

import adserver.AdServer;
import gameserver.ServiceList;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class Launcher {
    public static void main(String[] args) {
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures())
            System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Start {
        @Test
        public void start() throws Exception {
            Application app = RuntimeEnvironment.getApplication();
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            PlayStore.install(app);
            ServiceList.start("com.example.patcher.PatchService");
            String adServer = AdServer.start();
            ActivityController<Game> game = Robolectric.buildActivity(Game.class, launch).setup();
            GLAds.setGLAdsBaseURL(adServer);
            GLAds.initGLAds();
            long end = System.currentTimeMillis() + 1000L * Integer.getInteger("launcher.seconds", 15);
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(100);
            }
            game.pause().stop().destroy();
        }
    }
}
