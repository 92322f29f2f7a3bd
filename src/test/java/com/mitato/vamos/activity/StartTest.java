/*
 * Checks app start-up for a signed-in user under Robolectric. A stored session sends Splash on to
 * Main. Main then opens its web socket and gets a push token, and once the notification prompt is
 * answered and Main is destroyed, no location listeners are left registered.
 */
package com.mitato.vamos.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;

import com.mitato.vamos.AppTest;
import com.mitato.vamos.main.Session;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

public class StartTest extends AppTest {

    @Test
    public void aStoredSessionOpensMainWithTheSocketConnected() {
        signIn("customer");
        // Splash only records the intent it starts; Robolectric does not launch it, so the next
        // activity is read from the shadow.
        final Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        final Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(Main.class.getName(), next.getComponent().getClassName());

        // Main is launched on its own through launchMain, not from Splash's intent.
        final Main main = launchMain().get();
        assertTrue(main.webSocket.isOpen());
        // A new user has no push token on the server, so the first query asks for it.
        await(() -> Session.getToken(app) != null);
    }

    @Test
    public void noLocationListenerOutlivesMainAfterTheNotificationAnswer() {
        signIn("customer");
        final ActivityController<Main> controller = launchMain();
        final Main main = controller.get();
        // Location was granted before the start, so only notifications are asked for.
        final ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        // The first permission Main asks for is notifications.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, asked.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Robolectric does not answer permission prompts, so the grant is made on the shadow app
        // and the result is passed to Main by hand.
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});

        controller.pause().stop().destroy();
        // The LocationManager shadow must have no listeners left once Main is paused, stopped and
        // destroyed.
        assertTrue(shadowOf(main.getSystemService(LocationManager.class)).getLocationUpdateListeners().isEmpty());
    }
}
