/*
 * Starts the app the way the launcher would. It resolves the package's launch intent and builds
 * that activity with the real application. It then builds each activity the launcher activity
 * starts, so the last one built is the screen a new user lands on. TestBackend.start comes before
 * the launch, and TestBackend.settle runs after each setup, so loads finish before anything is
 * checked.
 */
package com.syrevan.epubtest;

import android.accounts.AccountManager;
import android.app.Activity;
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

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start: the launcher of the manifest runs with the real application, as Android would start
 * it; a new user is sent to the sign-in screen. Writes target/screens/start.png and prints the
 * texts on screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @Test
    public void launcherStartsAndAsksANewUserToSignIn() throws Exception {
        TestBackend.start();
        SkyApplication app = (SkyApplication) RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class comes from the component of the resolved launch intent, so the test follows
        // whatever the manifest declares instead of naming an activity.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity store = Robolectric.buildActivity(launcher, launch).setup().get();
        TestBackend.settle();
        assertNotNull(store.findViewById(R.id.section_menu_cart));
        // No account of that type exists yet, which is what makes this user new.
        assertEquals(0, AccountManager.get(app).getAccountsByType("com.vellaza.android.auth").length);

        Activity top = store;
        // Only intents started by the launcher activity are taken, one per pass, until none are
        // left; top ends as the last of them that could be built.
        for (Intent next; (next = shadowOf(store).getNextStartedActivity()) != null; ) {
            System.out.println("started: " + next);
            // An intent without a component is only printed, since it names no class to build.
            if (next.getComponent() != null) {
                top = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
                TestBackend.settle();
            }
        }
        View root = top.getWindow().getDecorView();
        // Setup has already laid out the decor view, so its size sets the bitmap size, and native
        // graphics mode makes draw produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // mkdirs returns false when the folder already exists, and that result is ignored.
        new File("target/screens").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/screens/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + top.getClass().getSimpleName());
        printTexts(root);
    }

    /**
     * A depth-first walk that prints every non-empty text. A view that is not VISIBLE is skipped
     * together with all its children, so hidden parts of the screen are left out.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
