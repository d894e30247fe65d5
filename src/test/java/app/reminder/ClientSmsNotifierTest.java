/*
 * Checks the texts ClientSmsNotifier sends for a new reservation: one to its employee and one to
 * its client. Each text is an Intent that starts a service, filled from configured templates whose
 * bracketed placeholders come from the inserted rows. setUp makes the package manager report
 * telephony, an installed package and a service inside it, and stores the configuration values.
 * reservation() inserts a client, a resource, an employee and a reservation with raw inserts. A
 * reservation that has already begun is expected to produce no service starts.
 */
package app.reminder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.booking.DatabaseHelper;
import app.booking.DatabaseInitializer;
import gmin.app.reservations.dds2.free.R;

@RunWith(RobolectricTestRunner.class)
public class ClientSmsNotifierTest {

    Application app;
    DatabaseHelper db;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        db = new DatabaseHelper(app);
        // Telephony is reported as present, together with the installed package and its service
        // registered below.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        PackageInfo sms = new PackageInfo();
        sms.packageName = "gmin.app.libsms";
        shadowOf(app.getPackageManager()).installPackage(sms);
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(new ComponentName(sms.packageName, "gmin.app.libsms.CsLibSmsSrvc"));
        // Configuration values are written with DatabaseInitializer.updateConfigValue under the
        // parameter names read from string resources.
        config(R.string.app_cfg_param_useGsm, "Y");
        config(R.string.appCfg_autoSmsOnRsvCreated, "1");
        config(R.string.appCfg_autoSms2EmployeeOnRsvAction, "1");
        config(R.string.app_cfg_param_sms_sign, "Salon");
        // The first test shows how the placeholders fill: [name] is the first name, [fname] the
        // surname, [resource] the resource note rather than its short name, [employee] is "surname
        // name", and [signature] is the configured signature.
        config(R.string.appCfg_msgAutoConfirmOnRsvCreatedTemplate, "[name] [fname]: [resource] with [employee]. [signature]");
        // For action code 1, the first test expects [action] to become "NEW".
        config(R.string.appCfg_msg2employeeOnRsvActionTemplate, "[action]: [resource]");
    }

    void config(int name, String value) {
        DatabaseInitializer.updateConfigValue(app, app.getString(name), value);
    }

    /**
     * pairs alternates a column string id with a value; each value is stored as its String.valueOf
     * text, ids and timestamps included.
     */
    long insert(int table, Object... pairs) {
        ContentValues cv = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2)
            cv.put(app.getString((Integer) pairs[i]), String.valueOf(pairs[i + 1]));
        return db.getWritableDatabase().insert(app.getString(table), null, cv);
    }

    long reservation(long startInMs) {
        long ann = insert(R.string.db_tbl_user, R.string.tc_user_surname, "Lee", R.string.tc_user_name, "Ann", R.string.tc_user_tel_no, "555 0101");
        long res = insert(R.string.db_tbl_resource, R.string.tc_res_shortName, "Blue", R.string.tc_res_note, "Blue room");
        long tom = insert(R.string.tbl_employee, R.string.tc_emp_surname, "Hill", R.string.tc_emp_name, "Tom", R.string.tc_emp_tel_no, "600 1000");
        // The persons list holds the one client id, the srvc_id column holds the resource id, and
        // the reservation starts startInMs from now.
        return insert(R.string.db_tbl_reservation, R.string.tc_reservFromTs, System.currentTimeMillis() + startInMs,
                R.string.tc_reservDurMs, 3600000, R.string.tc_rsv_persons_list, ann, R.string.tc_reservation_srvc_id, res,
                R.string.tc_rsv_emp_id, tom);
    }

    @Test
    public void newReservationTextsItsClientsAndItsEmployee() {
        long id = reservation(24 * 3600000L);

        ClientSmsNotifier.notifyClients(id, 1, app, db);

        // Started services come out in order: the employee's text first, then the client's.
        Intent employee = shadowOf(app).getNextStartedService();
        assertEquals("RUN", employee.getAction());
        // The extras carry the phone numbers under "tn" and the texts under "ts"; index 0 is the
        // only recipient here.
        assertEquals("600 1000", employee.getStringArrayListExtra("tn").get(0));
        assertEquals("NEW: Blue room", employee.getStringArrayListExtra("ts").get(0));
        Intent clients = shadowOf(app).getNextStartedService();
        assertEquals("gmin.app.libsms.CsLibSmsSrvc", clients.getComponent().getClassName());
        assertEquals("555 0101", clients.getStringArrayListExtra("tn").get(0));
        assertEquals("Ann Lee: Blue room with Hill Tom. Salon", clients.getStringArrayListExtra("ts").get(0));
        // Exactly two services were started.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void reservationAlreadyStartedSendsNothing() {
        // A negative offset means the reservation began one minute ago.
        long id = reservation(-60000);

        ClientSmsNotifier.notifyClients(id, 1, app, db);

        assertNull(shadowOf(app).getNextStartedService());
    }
}
