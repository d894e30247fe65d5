/*
 * Lets the user browse writable folders and return either the folder being shown or, in pick mode,
 * a file with a given suffix. The full path goes back to the caller under the bcp_path string key.
 * onCreate reads the start path and the mode from the Intent, wires OK, Cancel and the optional
 * new-folder button, then calls listDirectory. listDirectory rebuilds every row for one folder and
 * records it both in currentPath and in the path view's content description. Each navigation row
 * carries its target path in its own content description and calls listDirectory again on click,
 * so currentPath tracks the folder on screen. onDialogButton builds its result from the path
 * view's content description.
 */
package gmin.app.reservations.dds2.free;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import app.booking.DialogUtils;
import app.booking.FileOps;
import app.booking.ThemeUtils;
import common.StorageChecker;

public class FileManagerActivity extends Activity {

    Activity                activity    = this;
    /**
     * Value of the int extra "md" that switches to file picking; together with the string extra
     * "sf", only files ending with that suffix are listed and clickable.
     */
    public static int       MODE_PICK_FILE      = 2;

    private TextView pathView; 
    private List<String> folderNames = null;
    private List<String> fileNames = null;
    /**
     * Start folder when no usable path is given; this prefix is also removed from the displayed
     * path.
     */
    private String rootPath = "/mnt";
    /**
     * Updated by every listDirectory call; the new-folder and refresh callbacks list it again.
     */
    private String currentPath = "/mnt";
    private LinearLayout rowsLayout = null;
    /**
     * These params objects are reused by every row. rowParams is used for whole rows, itemParams
     * for each icon and text, and separatorParams for separator lines. Their margins and gravity
     * are set once in onCreate.
     */
    private final LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    private final LinearLayout.LayoutParams indentParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    private final LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    private final LinearLayout.LayoutParams separatorParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    private int iconPadding = 0;
    public int MODE_BROWSE = 1;
    public int MODE_CREATE = 2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.applyTheme(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.fm_layout);
        pathView = (TextView) findViewById(R.id.fm_path);
        rowsLayout = (LinearLayout) findViewById(R.id.data_rows);
        // parameters for all rows except those nested
        rowParams.setMargins(0, 0, 0, 0);
        rowParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        // parameters for items nested inside category rows
        indentParams.setMargins(getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding) * 2, 0, 0, 0);
        indentParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        // parameters for items nested inside category rows
        itemParams.setMargins(getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding) * 3, 0, 0, 0);
        itemParams.height = LayoutParams.WRAP_CONTENT;
        itemParams.width = LayoutParams.WRAP_CONTENT;
        itemParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        // parameters for line separators
        separatorParams.setMargins(
                getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding),
                getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding),
                getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding),
                getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding)
        );

        findViewById(R.id.ok_btn).setOnClickListener(new OnClickListener() {
           public void onClick(View v) { onDialogButton(v);}
        });
        findViewById(R.id.cancel_btn).setOnClickListener(new OnClickListener() {
            public void onClick(View v) { onDialogButton(v);}
        });

        // The start folder comes from the same extra key under which the chosen path is returned.
        if (getIntent().hasExtra(getResources().getString(R.string.app_cfg_param_bcp_path))) {
            currentPath = getIntent().getStringExtra(getResources().getString(R.string.app_cfg_param_bcp_path));
        }//if

        // The new-folder button is wired only when external storage is usable and the activity is
        // not in pick mode.
        if (  (new StorageChecker()).canUseExternalStorage(getApplicationContext())  && getIntent().getIntExtra("md", -1) != MODE_PICK_FILE) {
            findViewById(R.id.add_btn).setVisibility(View.VISIBLE);
            findViewById(R.id.add_btn).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The name prompt is prefilled with the default files directory name.
                    if (currentPath != null && false == currentPath.isEmpty()) {
                        DialogUtils.showInputDialog(activity, v, getString(R.string.text_Create) + " ?", getString(R.string.app_defaultFilesDirName), new Handler.Callback() {
                            @Override
                            public boolean handleMessage(Message msg) {
                                // The callback acts only for the OK button with a non-empty
                                // String. The folder is created under currentPath with the trimmed
                                // name, a mkdir failure is ignored, and the list is refreshed
                                // either way.
                                if (msg.arg1 != R.id.ok_btn) {
                                    return false;
                                }//if
                                if (!(msg.obj instanceof String)) {
                                    return false;
                                }
                                String newDirName = (String) msg.obj;
                                if (newDirName.isEmpty()) {
                                    return false;
                                }//if
                                File newDirectory = new File(currentPath + File.separator + ((String) msg.obj).trim());
                                try {
                                    newDirectory.mkdir();
                                } catch (Exception e) {
                                }
                                listDirectory(currentPath);
                                return false;
                            }//handleMessage
                        });
                    }
                }
            });
        }

        // A null path or one of 2 characters or fewer, such as "/", falls back to rootPath.
        listDirectory(
                (null != currentPath    &&    currentPath.length() > 2) ? currentPath : rootPath
        );
    }//onCreate


    /**
     * Rebuilds the whole list for path: a Default row, a separator and a ".." row, followed by the
     * folder's writable entries. The text shows the path with rootPath removed. For example, with
     * rootPath "/mnt", "/mnt/sdcard/Docs" shows "/sdcard/Docs" and "/mnt" shows "/".
     */
    private void listDirectory(String path) {
        currentPath = path;
        // Display width minus 2, handed to every addRow call.
        int width = getWindowManager().getDefaultDisplay().getWidth() - 2;
        String itemPath = "" + path;
        itemPath = itemPath.replace(rootPath, "");
        if (itemPath.equals("")) {
            itemPath = "/";
        }


        // disply in the path view
        folderNames = new ArrayList<String>();
        fileNames = new ArrayList<String>();

        File f = new File(path);

        pathView.setText(itemPath);
        // The content description keeps the unshortened path that the OK button returns, while the
        // text shows the short form.
        pathView.setContentDescription(f.getPath());

        // remove all rows
        rowsLayout.removeAllViews();


        // The Default, separator and ".." rows are left out only at rootPath itself, unless
        // rootPath is also the external storage directory.
        if ( false == path.equals(rootPath) || path.equals(Environment.getExternalStorageDirectory().getAbsolutePath()) ) {
            LinearLayout subRowLayout = new LinearLayout(getApplicationContext());
            TextView subRowTextView = new TextView(getApplicationContext());
            // The default folder is the app's default files directory name under external storage
            // when that is usable, otherwise under the first app-specific external files
            // directory. It is created with mkdirs if missing, and errors are ignored.
            String defaultDirPath = (
                    ( (new StorageChecker()).canUseExternalStorage(getApplicationContext()) ) ? Environment.getExternalStorageDirectory() : androidx.core.content.ContextCompat.getExternalFilesDirs(getApplicationContext(), null)[0]
            ).getAbsolutePath() +File.separator + getString(R.string.app_defaultFilesDirName);
            File defaultDir = new File(defaultDirPath);
            if (false==defaultDir.isDirectory()) {
                try {
                    defaultDir.mkdirs();
                } catch (Exception ignored) {
                }
            }//if

            // The click handler reads its target from this content description.
            subRowLayout.setContentDescription(defaultDirPath);
            addRow(subRowLayout, subRowTextView, getString(R.string.text_Default), width, R.drawable.ic_folder);
            subRowTextView.setTextColor(ThemeUtils.getColor(activity, R.attr.textOrangeColor));
            // catch click on data row
            subRowLayout.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    listDirectory(v.getContentDescription().toString());
                }
            });



            // separator line in data list
            TextView line = new TextView(getApplicationContext());
            line.setBackgroundColor(0x88AFAFAF);
            line.setMaxHeight(getResources().getDimensionPixelSize(R.dimen.form_Hseparator_line));
            rowsLayout.addView(line, separatorParams);



            // No ".." row at the external storage root or at "/", so browsing cannot go higher there.
            if ( false == path.equals(Environment.getExternalStorageDirectory().getAbsolutePath()) && null != f.getParent() ) {
                subRowLayout = new LinearLayout(getApplicationContext());
                subRowTextView = new TextView(getApplicationContext());

                subRowLayout.setContentDescription(f.getParent());
                addRow(subRowLayout, subRowTextView, "..", width, R.drawable.ic_folder);

                // catch click on data row
                subRowLayout.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        listDirectory(v.getContentDescription().toString());
                    }
                });
            }//if

        }//if

        // A folder that does not exist, or whose listing is null, shows only the rows added above.
        if (false == f.exists()) {
            return;
        }//if

        File[] listFiles = f.listFiles();

        if (listFiles == null) {
            return;
        }//if
        // Sorted case-insensitively by absolute path, which for entries of one folder means by
        // name.
        Arrays.sort(listFiles, new PathComparator());

        LinearLayout subRowLayout = null;
        TextView subRowTextView = null;

        for (int i = 0; i < listFiles.length; i++) {

            final File entry = listFiles[i];
            if (entry == null) {
                continue;
            }//if
            // Only writable entries get rows; entries that cannot be written, folders or files,
            // are skipped entirely.
            if (entry.isDirectory() && entry.canWrite()) {
                subRowLayout = new LinearLayout(getApplicationContext());
                subRowTextView = new TextView(getApplicationContext());

                subRowLayout.setContentDescription(entry.getPath());
                // A folder named "osmdroid" is labelled with the text_theMapC string, colons
                // removed, in parentheses after its name.
                addRow(subRowLayout, subRowTextView, (entry.getName() != null && entry.getName().equals("osmdroid")) ? (entry.getName() + " ( " + getString(R.string.text_theMapC).replace(":", "") + " )") : entry.getName(), width, R.drawable.ic_folder);

                // catch click on data row
                subRowLayout.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        listDirectory(v.getContentDescription().toString());
                    }
                });
                // open dialog options
                subRowLayout.setOnLongClickListener(new OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // A long press opens the file options; a reply with arg1 1 relists the
                        // current folder, provided its path is longer than 2 characters.
                        FileOps.showFileOptions(activity, entry, new Handler.Callback() {
                            @Override
                            public boolean handleMessage(Message msg) {
                                if (msg.arg1 == 1) { // refresh directory
                                    if (null != currentPath && currentPath.length() > 2) {
                                        listDirectory(currentPath);
                                    }//if
                                }//if
                                return false;
                            }
                        });
                        return false;
                    }
                });
            } else if ( !entry.canWrite() ) {
                // nothing
            } else {
                    // In pick mode with "sf" given, files without the suffix are skipped before
                    // any row is built.
                    if (  getIntent().hasExtra("md")  &&  getIntent().hasExtra("sf")  &&  getIntent().getIntExtra("md", -1) == MODE_PICK_FILE  &&   false == entry.getName().endsWith(getIntent().getStringExtra("sf"))   ) {
                        continue;
                    }
                    subRowLayout = new LinearLayout(getApplicationContext());
                    subRowTextView = new TextView(getApplicationContext());
                    subRowLayout.setContentDescription(entry.getPath());
                    addRow(subRowLayout, subRowTextView, entry.getName(), width, R.drawable.ic_file);
                    subRowLayout.setOnLongClickListener(new OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            FileOps.showFileOptions(activity, entry, new Handler.Callback() {
                                @Override
                                public boolean handleMessage(Message msg) {
                                    if (msg.arg1 == 1) { // refresh directory
                                        if (null != currentPath && currentPath.length() > 2) {
                                            listDirectory(currentPath);
                                        }//if
                                    }//if
                                    return false;
                                }
                            });
                            return false;
                        }
                    });
                    // Default click that does nothing; only the rows that pass the next check get
                    // a listener that returns a result.
                    subRowLayout.setOnClickListener(new OnClickListener() {
                        public void onClick(View v) {
                        }
                    });
                    // The loop continues unless the activity is in pick mode and the name ends
                    // with "sf", so in browse mode file rows are shown but tapping them does
                    // nothing.
                    if (false == getIntent().hasExtra("md") || false == getIntent().hasExtra("sf") || getIntent().getIntExtra("md", -1) != MODE_PICK_FILE || false == entry.getName().endsWith(getIntent().getStringExtra("sf"))) {
                        continue;

                    }//if
                    // catch click on data row
                    subRowLayout.setOnClickListener(new OnClickListener() {
                        public void onClick(View v) {
                            Intent i = new Intent();
                            // Returns the shown folder's full path plus separator and file name,
                            // then closes.
                            i.putExtra(getResources().getString(R.string.app_cfg_param_bcp_path), pathView.getContentDescription().toString() + File.separator + entry.getName());
                            setResult(RESULT_OK, i);
                            finish();
                        }
                    });

            }//if

        }//for

    }//listDirectory

    // adds a row in the file browser
    private void addRow(LinearLayout layout, TextView textView, String text, int width, int icon) {
        // Builds one row from an icon and a text and appends it to rowsLayout. The text's minimum
        // width is the full display width, so the row's selector and tap area span the screen.
        ImageView iconImageView = new ImageView(getApplicationContext());
        iconImageView.setImageResource(icon);
        iconImageView.setPadding(0, iconPadding, 0, iconPadding);
        layout.setBackgroundResource(R.drawable.td_row_selector);

        textView.setPadding(
                getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding) * 2,
                getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding),
                getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding),
                getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding)
        );
        // apply file name style
        ThemeUtils.applyStyle(activity, textView, R.style.fc_fileName_style);
        textView.setTextColor(ThemeUtils.getColor(this, R.attr.textWhiteColor));
        textView.setMinWidth(getWindowManager().getDefaultDisplay().getWidth());
        textView.setText(text);
        layout.addView(iconImageView, itemParams);
        layout.addView(textView, itemParams);
        rowsLayout.addView(layout, rowParams);
    }//addRow

    public boolean onDialogButton(View buttonView) {
        // OK returns the full path of the folder shown; any other button gives RESULT_CANCELED
        // with an empty Intent. Both finish the activity.
        if (buttonView.getId() == R.id.ok_btn) {
            Intent i = new Intent();
            i.putExtra(getResources().getString(R.string.app_cfg_param_bcp_path),pathView.getContentDescription().toString());
            setResult(RESULT_OK,i);
        } else {
            setResult(RESULT_CANCELED, new Intent());
        }
            finish();
            return false;
    }//onDialogButton

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
            super.onConfigurationChanged(newConfig);
            // Rows are rebuilt for the same folder because their widths were taken from the
            // display width at build time.
            listDirectory(currentPath);
    }

    /**
     * Compares absolute paths ignoring case. For example, "a.txt", "B.txt" and "c" sort in that
     * order, where a case-sensitive sort would put "B.txt" first.
     */
    public static class PathComparator implements Comparator<File> {
        public int compare(File path1, File path2) {
            return path1.getAbsolutePath().compareToIgnoreCase(
                    path2.getAbsolutePath());
        }
    }

}
