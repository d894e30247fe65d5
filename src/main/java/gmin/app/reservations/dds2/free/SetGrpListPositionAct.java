/*
 * Shows the groups as coloured buttons, and up or down swaps the selected group with its neighbour
 * in the database. One transaction covers the two group rows and every customer and reservation
 * that points at them. Each move reads the group list again, so the order and position come from
 * the table rather than from the buttons. showRows redraws after each change. OK only reports
 * RESULT_OK, because every move is already committed when it is made.
 */
package gmin.app.reservations.dds2.free;

import android.app.Activity;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.ArrayList;

import app.booking.DatabaseHelper;
import app.booking.GroupColorRepository;
import app.booking.IdValuePair;
import app.booking.ThemeUtils;

/**
 * Orders the customer groups. Every list of groups follows the table order (_id), so moving a
 * group swaps it with its neighbour: the two rows exchange their contents, and the customers and
 * reservations of each group follow it to its new _id. Extra "id": the group selected first.
 */
public class SetGrpListPositionAct extends Activity {

    private DatabaseHelper dbHelper;
    /**
     * Id of the highlighted group; the -1 from a missing extra matches no group, so up and down do
     * nothing until a group is tapped.
     */
    private long selectedId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.applyTheme(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.set_grp_position_act);
        dbHelper = new DatabaseHelper(getApplicationContext());
        selectedId = getIntent().getLongExtra("id", -1);

        findViewById(R.id.up_btn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { move(-1); }
        });
        findViewById(R.id.down_btn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { move(1); }
        });
        findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setResult(RESULT_OK);
                finish();
            }
        });
        showRows();
    }

    @Override
    protected void onDestroy() {
        dbHelper.close();
        super.onDestroy();
    }

    /** One button per group in its colour; the selected one is marked with an arrow. */
    private void showRows() {
        LinearLayout rows = (LinearLayout) findViewById(R.id.grp_rows_ll);
        rows.removeAllViews();
        for (IdValuePair g : GroupColorRepository.listGroups(this, dbHelper)) {
            final long id = g.getId();
            Button b = new Button(this);
            b.setBackgroundResource(GroupColorRepository.getColorResource(this,
                    g.getValues().getAsInteger(getString(R.string.tc_servant_const_id))));
            b.setTextColor(0xffffffff);
            // Surname and name are joined with no separator, with "> " in front of the selected
            // group.
            b.setText((id == selectedId ? "> " : "") + g.getValues().getAsString(getString(R.string.tc_servant_surname))
                    + g.getValues().getAsString(getString(R.string.tc_servant_name)));
            b.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // A tap only changes the selection and redraws; nothing is written.
                    selectedId = id;
                    showRows();
                }
            });
            rows.addView(b, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
        }
    }

    /** Swaps the selected group with the one step places away (-1 up, 1 down), if there is one. */
    private void move(int step) {
        ArrayList<IdValuePair> groups = GroupColorRepository.listGroups(this, dbHelper);
        int i = 0;
        // Linear search by id; if selectedId is absent, i ends at groups.size().
        while (i < groups.size() && groups.get(i).getId() != selectedId)
            i++;
        int j = i + step;
        // Example with 4 groups: the first group with step -1 gives j = -1, and the last with step
        // 1 gives j = 4, so both return without writing.
        if (i == groups.size() || j < 0 || j >= groups.size())
            return;
        long a = selectedId, b = groups.get(j).getId();
        // Copies are taken so removing _id leaves the listed entries untouched; with _id still
        // present, each update would also set the key column.
        ContentValues va = new ContentValues(groups.get(i).getValues()), vb = new ContentValues(groups.get(j).getValues());
        va.remove("_id");
        vb.remove("_id");
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String table = getString(R.string.db_tbl_servant);
        db.beginTransaction();
        try {
            // Row a receives b's contents and row b receives a's, so each _id stays in place and
            // only the contents change position in _id order.
            db.update(table, vb, "_id = ?", new String[]{"" + a});
            db.update(table, va, "_id = ?", new String[]{"" + b});
            // Customers and then reservations are re-pointed, so each group's members follow its
            // contents to the other _id.
            swapReferences(db, getString(R.string.db_tbl_user), getString(R.string.tc_user_group_id), a, b);
            swapReferences(db, getString(R.string.db_tbl_reservation), getString(R.string.tc_rsv_group_dbId), a, b);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // The selected contents now live under b, so the selection follows them.
        selectedId = b;
        showRows();
    }

    /**
     * Swaps the references in three steps through a placeholder: rows holding a are parked at
     * Long.MIN_VALUE, rows holding b become a, and the parked rows become b. Two direct updates
     * would leave both sets at the same id. Rows that already hold Long.MIN_VALUE also end up
     * holding b.
     */
    private static void swapReferences(SQLiteDatabase db, String table, String column, long a, long b) {
        ContentValues cv = new ContentValues();
        String where = column + " = ?";
        cv.put(column, Long.MIN_VALUE);
        db.update(table, cv, where, new String[]{"" + a});
        cv.put(column, a);
        db.update(table, cv, where, new String[]{"" + b});
        cv.put(column, b);
        db.update(table, cv, where, new String[]{"" + Long.MIN_VALUE});
    }
}
