/*
 * Builds the activity class named by the activity system property (HomeActivity when unset)
 * through Robolectric's create, start, resume and visible steps, then idles the main looper for
 * about two seconds so posted work can settle. After that, printTexts walks the decor view tree
 * recursively to print what is shown. The same tree is then drawn into an ARGB bitmap and
 * compressed to a PNG under the working directory.
 */
package com.solvivan.advanced;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Not a test: starts one activity in Robolectric as the launcher would, prints the texts on its
 * screen and writes a PNG of it to target/screen.png. The activity defaults to the launcher one:
 * mvn test -Dtest=ScreenRunner -Dactivity=com.dormevex.common.RomListActivity
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenRunner {
    @Test
    public void run() throws Exception {
        // asSubclass throws ClassCastException for a class that is not an Activity, so a wrong
        // name fails before anything is built.
        Class<? extends Activity> type = Class.forName(System.getProperty("activity",
                HomeActivity.class.getName())).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type).setup().visible().get();
        // Twenty rounds of idling with a 100 ms real sleep between them give work posted from
        // other threads about two seconds to reach the main looper and run.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        View root = activity.getWindow().getDecorView();
        System.out.println("Screen of " + type.getName() + ":");
        printTexts(root);
        // The size is the one laid out for the visible window; a zero width or height would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("user.dir"), "target/screen.png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote " + png);
    }

    private static void printTexts(View view) {
        // isShown is false when this view or any ancestor is not visible, so a whole hidden
        // subtree is skipped.
        if (!view.isShown()) return;
        // Empty texts are skipped; TextView subclasses such as buttons print too.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }
}
