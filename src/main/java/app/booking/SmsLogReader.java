/*
 * Builds a text for display from the SMS log file in the configured backup directory. The text
 * starts with a header naming the file, with "/mnt" removed from the path. Tabs in each line of
 * the file are widened to six spaces. A missing configuration gives an empty string, and a missing
 * or unreadable file gives the header alone.
 */
package app.booking;

import android.app.Activity;
import android.content.ContentValues;

import gmin.app.reservations.dds2.free.R;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;

public class SmsLogReader {

    public static String readSmsLog(Activity activity, DatabaseInitializer appConfig, DatabaseHelper dbHelper) {
        String smsLog = "";

        ContentValues configValues = DatabaseInitializer.loadConfig(activity);
        if (configValues == null) return smsLog;
        
        String backupPath = configValues.getAsString(activity.getResources().
                getString(R.string.app_cfg_param_bcp_path));
        if (backupPath==null) return smsLog;

        // The header is written before the file is opened, so it appears even when reading fails.
        smsLog = activity.getResources().getString(R.string.text_File) + ":  " 
                + backupPath.replace("/mnt","") + "/" + activity.getResources().
                getString(R.string.text_smsLogFileName)+"\n\n";
        try {
            FileInputStream fis = new FileInputStream(backupPath + "/" + activity.getResources().
                    getString(R.string.text_smsLogFileName));
            // InputStreamReader uses the platform default charset to decode the file.
            BufferedReader r = new BufferedReader(new InputStreamReader(fis));
            String line;
            while ((line =r.readLine()) != null) {
                // Example: "12:05\tsent" becomes "12:05      sent".
                line = line.replace("\t","      ");
                smsLog = smsLog + line + "\n";
            }
            r.close();
            fis.close();
        } catch (Exception e) { }

        return smsLog;
    }

}
