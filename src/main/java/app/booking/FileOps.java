/*
 * Shows an options popup for one file or folder with two actions, and each action closes the
 * options popup before opening the next one. Rename asks for a new name through
 * DialogUtils.showTextInput, and delete asks through ConfirmDialog. A change reaches the caller
 * through changed only when File.renameTo or File.delete reports success. Failed or cancelled
 * actions send nothing.
 */
package app.booking;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.PopupWindow;

import gmin.app.reservations.dds2.free.R;
import popup.PopupBuilder;

import java.io.File;

/**
 * Options for a long-pressed file or folder: rename it, or delete it (a folder only when empty)
 * after a confirmation. A change sends msg.arg1 = 1 so the caller refreshes its listing.
 */
public class FileOps {

    public static void showFileOptions(final Activity activity, final File file, final Handler.Callback callback) {
        PopupBuilder builder = new PopupBuilder();
        builder.init(activity, R.layout.file_ops_dlg);
        final View content = builder.getContentView();
        final PopupWindow popup = builder.getPopupWindow();
        builder.setTitle(file.getName());
        content.findViewById(R.id.edit_btn).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                popup.dismiss();
                // The rename prompt starts with the current name, so the user edits it rather than
                // typing it anew.
                DialogUtils.showTextInput(activity, null, activity.getString(R.string.text_rename), file.getName(),
                        new Handler.Callback() {
                            @Override public boolean handleMessage(Message msg) {
                                String name = ((String) msg.obj).trim();
                                // A blank or whitespace-only name is ignored. The new file stays
                                // in the same parent folder, so the name "a.txt" for /x/b.txt
                                // gives /x/a.txt. renameTo returns false on failure, and then no
                                // change is reported.
                                if (!name.isEmpty() && file.renameTo(new File(file.getParentFile(), name)))
                                    changed(callback);
                                return true;
                            }
                        });
            }
        });
        content.findViewById(R.id.delete_btn).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                popup.dismiss();
                // The confirm popup is anchored on the activity's root content view and asks with
                // the file name followed by "?".
                ConfirmDialog.show(activity.findViewById(android.R.id.content), file.getName(), "?", new Handler.Callback() {
                    @Override public boolean handleMessage(Message msg) {
                        // Only the OK button counts. File.delete returns false for a folder that
                        // still holds entries, so such a folder stays and no change is sent.
                        if (msg.arg1 == R.id.ok_btn && file.delete()) changed(callback);
                        return true;
                    }
                }, false);
            }
        });
        builder.show(activity, null, ThemeUtils.getPopupStyle(activity));
    }

    /**
     * Builds a fresh Message and Handler per call. arg1 = 1 is the only signal, and what and obj
     * stay unset.
     */
    private static void changed(Handler.Callback callback) {
        Message m = new Message();
        m.arg1 = 1;
        new Handler(callback).sendMessage(m);
    }
}
