/*
 * Checks that onPermissionsResult returns 0 and shows no toast when both requested permissions are
 * granted, and returns 1 and shows the permission-required toast when one of them is denied.
 */
package app.booking;

import static org.junit.Assert.assertEquals;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import gmin.app.reservations.dds2.free.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PermissionHelperTest {

    @Test
    public void aDeniedPermissionIsReportedAndShown() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        String[] perms = {Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE};

        // Both granted: the result is 0 and no toast has appeared yet.
        assertEquals(0, PermissionHelper.onPermissionsResult(a, null, 3893, perms,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED}));
        assertEquals(null, ShadowToast.getTextOfLatestToast());

        // The second entry is denied, so the result becomes 1 and the permission-required text is
        // shown as a toast.
        assertEquals(1, PermissionHelper.onPermissionsResult(a, null, 3893, perms,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED}));
        assertEquals(a.getString(R.string.text_PermissionRequired), ShadowToast.getTextOfLatestToast());
    }
}
