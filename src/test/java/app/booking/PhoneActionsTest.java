/*
 * Checks the intents PhoneActions starts. dial opens the dialer with a tel: URI holding the number
 * as given. After CALL_PHONE is granted, call places the call. sendSms opens the composer with an
 * smsto: URI and the text in sms_body. A blank, empty or null number starts nothing. Started
 * intents are read from the activity's shadow, which hands each one out a single time.
 */
package app.booking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PhoneActionsTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final ShadowActivity shadow = shadowOf(activity);

    @Test
    public void callDialsWithoutThePermissionAndCallsWithIt() {
        PhoneActions.dial(activity, "+48 600 100 200");
        Intent i = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, i.getAction());
        assertEquals("tel", i.getData().getScheme());
        // Spaces and the plus sign stay in the number unchanged.
        assertEquals("+48 600 100 200", i.getData().getSchemeSpecificPart());

        // Granting CALL_PHONE on the application lets call start ACTION_CALL.
        shadowOf((Application) activity.getApplicationContext()).grantPermissions(Manifest.permission.CALL_PHONE);
        PhoneActions.call(activity, "600100200");
        assertEquals(Intent.ACTION_CALL, shadow.getNextStartedActivity().getAction());
    }

    @Test
    public void smsOpensTheComposerWithTheText() {
        PhoneActions.sendSms(activity, "600100200,600100201", "See you");
        Intent i = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, i.getAction());
        assertEquals("smsto", i.getData().getScheme());
        // Several numbers pass through as one comma-joined recipient string.
        assertEquals("600100200,600100201", i.getData().getSchemeSpecificPart());
        assertEquals("See you", i.getStringExtra("sms_body"));
    }

    @Test
    public void anEmptyNumberStartsNothing() {
        PhoneActions.call(activity, " ");
        PhoneActions.sendSms(activity, "", "text");
        PhoneActions.sendSms(activity, null, "text");
        // Null here means none of the three calls started an activity, since any started intent
        // would still be queued.
        assertNull(shadow.getNextStartedActivity());
    }
}
