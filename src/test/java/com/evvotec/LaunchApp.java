/*
 * Runs the app from its launcher entry and follows it as the system would. After each 3.5 seconds
 * of main-looper time it takes the next service and the next activity the app asked for, then
 * creates and starts them. It stops once neither is queued, or after 20 rounds. The last started
 * activity that did not finish at once is drawn at the configured 360 by 640 dp xhdpi size and
 * saved as a PNG under target.
 */
package com.evvotec;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.evvotec.view.SplashScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.VoipProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start command (README): with the provider stand-in running, launches the app as a phone's
 * launcher does, opens each activity and service it asks the system for, and saves a screenshot of
 * the screen it ends on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", application = PhoneApplication.class)
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        VoipProvider.start();
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, SplashScreen.class);
        Activity top = Robolectric.buildActivity(SplashScreen.class, launcher).setup().get();
        for (int step = 0; step < 20; step++) {
            // 3.5 seconds covers the splash screen's delay, which StartTest places above 2.9 and
            // below 3.1 seconds.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
            Intent service = shadowOf(app).getNextStartedService();
            Intent activity = shadowOf(app).getNextStartedActivity();
            if (service == null && activity == null)
                break;
            if (service != null) {
                // The class named in the intent is loaded by name and must be a Service subclass,
                // or asSubclass throws. The round number becomes the start id.
                Class<? extends Service> type = Class.forName(service.getComponent().getClassName()).asSubclass(Service.class);
                Robolectric.buildService(type, service).create().startCommand(0, step);
            }
            if (activity != null) {
                Class<? extends Activity> type = Class.forName(activity.getComponent().getClassName()).asSubclass(Activity.class);
                Activity started = Robolectric.buildActivity(type, activity).setup().get();
                // An activity that finishes during setup is not kept as the screen to draw.
                if (!started.isFinishing())
                    top = started;
            }
        }
        View decor = top.getWindow().getDecorView();
        // The decor view has been laid out at the configured screen size, so its width and height
        // set the bitmap. Native graphics mode makes the draw produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File screen = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(screen)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("The app ends on " + top.getClass().getName() + "; screenshot: " + screen.getAbsolutePath());
    }
}
