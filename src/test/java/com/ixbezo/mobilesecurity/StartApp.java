/*
 * Starts the app the way its manifest describes, prints every shown text on the launcher screen
 * and saves a picture of it. The launcher activity comes from the package manager's launch intent
 * and is built and set up with that intent. Its decor view is then walked for texts and drawn into
 * a bitmap, which is written as a PNG.
 */
package com.ixbezo.mobilesecurity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app in its host, as Android would: Robolectric creates MainApplication from the
 * manifest and launches the manifest's launcher activity. Prints the screen's texts and writes a
 * PNG of it to target/start-screen.png. Not part of the test run; start it with
 * mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        System.out.println("Application: " + app.getClass().getName());
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // asSubclass throws ClassCastException if the launcher class is not an Activity.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // Passing launch gives the activity the same intent that Android would deliver at launch.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        System.out.println("Launcher activity: " + launcher.getName());
        View root = activity.getWindow().getDecorView();
        printTexts(root);
        // The size comes from the laid-out decor view, which follows the screen size and density
        // in the qualifiers.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to target/start-screen.png (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
    }

    /**
     * TextView is tested first, so a shown Button or EditText prints too; hidden TextViews are
     * skipped, and groups are walked depth first.
     */
    private static void printTexts(View view) {
        if (view instanceof TextView && view.isShown()) {
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
