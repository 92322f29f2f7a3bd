package com.mitato.vamos;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.mitato.vamos.activity.Splash;
import com.mitato.vamos.server.Server;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start: runs the server stand-in on the port that the string resource server_address names,
 * launches Splash as Android would, follows the screens it opens until the app settles, then prints
 * the screen reached and saves its picture to target/screen.png. Run with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        final Server server = Server.start(Integer.parseInt(Constant.BASE.replaceAll(".*:", "")));
        Activity activity = Robolectric.buildActivity(Splash.class).setup().get();
        // About 100 rounds of 50 ms plus idle time. At most one newly started screen is followed
        // per round.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            final Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null)
                activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            Thread.sleep(50);
        }
        final View view = activity.getWindow().getDecorView();
        // NATIVE graphics mode makes draw produce real pixels. The decor view has its size because
        // setup() laid it out.
        final Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // The path is relative to the working directory; under Maven that is the project
        // directory, which holds target.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + activity.getClass().getSimpleName() + " (picture: target/screen.png)");
        server.close();
    }
}
