/*
 * Groups Android runtime permissions into fixed sets and runs the request-and-result cycle for
 * them. A caller picks a set by a small integer type in requestPermissions. That method checks
 * each permission in the set and, if any is missing, asks the system for the whole set under one
 * of three request codes. When the system answers, the caller passes the result to
 * onPermissionsResult, which recognises the same codes and shows a message if anything was
 * refused. The request codes are the only link between the two methods, so they must stay in step.
 */
package app.booking;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import gmin.app.reservations.dds2.free.R;

public class PermissionHelper {
    
    /**
     * Used for any type number that requestPermissions does not recognise.
     */
    final static String[] DEFAULT_PERMISSIONS = new String[]{
            Manifest.permission.INTERNET,
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.ACCESS_WIFI_STATE,
            
            Manifest.permission.VIBRATE,
            Manifest.permission.RECEIVE_BOOT_COMPLETED,
            Manifest.permission.WAKE_LOCK
    };

    final static String[] CONTACTS_PERMISSIONS = new String[]{
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_CONTACTS
    };


    final static String[] CONTACTS_CALL_PERMISSIONS = new String[]{
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.CALL_PHONE
    };

    final static String[] LOCATION_PERMISSIONS = new String[]{
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
    };

    /**
     * Legacy Bluetooth set for devices below API 31; it includes fine location.
     */
    final static String[] BLUETOOTH_PERMISSIONS = new String[]{
            Manifest.permission.BLUETOOTH,
            Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.ACCESS_FINE_LOCATION
    };

    /**
     * Bluetooth set used from API 31 on, when scan, advertise and connect became separate runtime
     * permissions.
     */
    final static String[] BLUETOOTH_SCAN_PERMISSIONS = new String[]{
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_ADVERTISE,
            Manifest.permission.BLUETOOTH_CONNECT
    };


    final static String[] CAMERA_PERMISSIONS = new String[]{
            Manifest.permission.CAMERA
    };

    final static String[] NOTIFICATION_PERMISSIONS = new String[]{
            Manifest.permission.POST_NOTIFICATIONS
    };

    
    /**
     * Returns 1 when the code is one of the three issued by requestPermissions and at least one
     * permission was refused, otherwise 0; any other request code always gives 0.
     */
    public static int onPermissionsResult (final Activity activity,
                                            final Handler handler,
                                               int requestCode, String[] permissions, int[] grantResults) {
        
        boolean showPermDenied = false;
        switch (requestCode) {
            case 3892:
            case 3893:
            case 3894:
                // grantResults is indexed through the permissions array, so both must have the
                // same length; an empty result, as the system delivers when the dialog is
                // cancelled, leaves the flag false and shows nothing.
                for (int i = 0; i < permissions.length; i++) {
                    if (grantResults[i]!=PackageManager.PERMISSION_GRANTED)
                        showPermDenied = true;
                }
                
                if (showPermDenied) {
                    // A failure while showing the message is swallowed so that the result code is
                    // still returned.
                    try {
                        ThemeUtils.showMessage(activity, activity.getString(R.string.text_PermissionRequired));
                    } catch (Exception e) { }
                }
                break;
            default:
                break;
        }

        return showPermDenied?1:0;
    }

    // returns 'true' if permissions were missing and request is made
    public static boolean requestPermissions(final Activity activity,
                                             final Handler handler,
                                             int PERM_TYPE) {
        String[] perms;
        int requestId;
        
        // Types 5 and 6 get their own codes, 3893 and 3894, while every other type shares 3892, so
        // answers for those types can only be told apart by the permissions array that comes back.
        switch (PERM_TYPE) {
            case 1:
                perms = CONTACTS_PERMISSIONS;
                requestId = 3892;
                break;
            case 2:
                perms = LOCATION_PERMISSIONS;
                requestId = 3892;
                break;
            case 3:
                perms = CAMERA_PERMISSIONS;
                requestId = 3892;
                break;
            case 5:
                perms = CONTACTS_CALL_PERMISSIONS;
                requestId = 3893;
                break;
            case 6:
                perms = NOTIFICATION_PERMISSIONS;
                requestId = 3894;
                break;
            case 4:
                // For example, type 4 on an API 31 device requests scan, advertise and connect; on
                // API 30 it requests the legacy set with fine location.
                perms = ( Build.VERSION.SDK_INT < 31 ? BLUETOOTH_PERMISSIONS : BLUETOOTH_SCAN_PERMISSIONS);
                requestId = 3892;
                break;
            default:
                perms = DEFAULT_PERMISSIONS;
                requestId = 3892;
        }

        boolean needRequest = false;
        boolean snack = false;
        
        for (int i = 0; i < perms.length; i++) {

            // External-storage permissions are skipped from API 28 on; none of the sets above
            // contains them.
            if (Build.VERSION.SDK_INT > 27 && 
                    (perms[i].equals(Manifest.permission.READ_EXTERNAL_STORAGE) ||
                      perms[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE))) {
                continue;
            }
            
            if (ContextCompat.checkSelfPermission(activity, perms[i]) !=
                    PackageManager.PERMISSION_GRANTED) {
                
                // Whether or not the system would show a rationale, the permission counts as
                // missing and the request is made.
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                        perms[i])) {
                    snack = true;
                    needRequest = true;
                } else {
                    needRequest = true;
                }
            } 
        }
        
        if (snack || needRequest)
        {
            // The whole set is requested, including permissions already granted; the system only
            // asks the user about those still missing.
            ActivityCompat.requestPermissions(activity,
                    perms,
                    requestId);
        }
        
        // True means a request is in flight and the answer arrives later through the activity's
        // result callback; false means every checked permission was already granted.
        return needRequest;
    }
}
