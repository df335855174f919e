/*
 * Runs TUCheckLocationProvider.warn under Robolectric with the allowed location providers setting
 * forced to each case, then inspects the latest alert dialog. GPS alone and no provider each give
 * a warning with its own message. The positive button opens the location source settings, and the
 * negative one closes the dialog without starting anything. Any setting that includes the network
 * provider shows no dialog.
 */
package com.pritavex.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class TUCheckLocationProviderTest {

    private AlertDialog warnWith(final Activity activity, final String providers) {
        // Overwrites the secure setting before the warning runs, so each case is fixed by the
        // string passed in, with "" meaning no provider.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED, providers);
        TUCheckLocationProvider.warn(activity);
        // Gives null when no dialog has been shown in the test so far.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void gpsOnlyWarnsAndPositiveButtonOpensLocationSettings() {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final AlertDialog dialog = warnWith(activity, "gps");
        assertEquals("Only GPS Enabled", shadowOf(dialog).getMessage().toString());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The button's handler may be posted to the main looper, so it is drained before checking
        // for a started activity.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void noProviderWarnsAndNegativeButtonDismisses() {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final AlertDialog dialog = warnWith(activity, "");
        assertEquals("No Location Services Enabled", shadowOf(dialog).getMessage().toString());

        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void networkProviderShowsNoDialog() {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertNull(warnWith(activity, "network"));
        // This null also depends on the call above showing nothing, because the latest dialog
        // outlives a single warn call.
        assertNull(warnWith(activity, "gps,network"));
    }
}
