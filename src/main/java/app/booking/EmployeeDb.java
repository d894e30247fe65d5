/*
 * Static helpers that read, write, delete, export and import rows of the employee table through a
 * DatabaseHelper, with the table and column names taken from string resources. Readers copy cursor
 * columns into ContentValues, either alone (loadRow, loadSummary) or paired with the row id as
 * IdValuePair lists (listSorted, listSummaries), and the naming helpers build display text from
 * those summaries. exportToStrings walks every id, reloads each row with loadRow and wraps eight
 * encoded fields in numbered markers; importFromStrings reads the same numbered fields back and
 * inserts one row. resetRdbIds writes -1 into the rdb-id column of every row, and deleteUnsaved
 * removes rows that still carry -1.
 */
package app.booking;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import gmin.app.reservations.dds2.free.R;

import java.util.ArrayList;
import java.util.HashMap;

public class EmployeeDb {
    /**
     * Primary key column name, written literally rather than read from resources; deleteById and
     * update2 repeat the same "_id" text in their where clauses, so all of these must stay in
     * step.
     */
    static String idColumn= "_id";

    /**
     * Returns a bit set of the contact fields that are present: 1 for a non-empty telephone number
     * and 2 for a non-empty email. A row with both gives 3, and a row with only an email gives 2.
     * A negative id returns 0 without querying.
     */
    public static int contactFlags(long pEmployeeId, Context pContext, DatabaseHelper pDatabaseHelper) {
        if (pEmployeeId < 0) return 0;
        ContentValues wEmployeeContent= loadRow(pEmployeeId, pContext, pDatabaseHelper);
        // loadRow returns an empty ContentValues rather than null when no row has this id, so the
        // size check is what turns an unknown id into 0.
        if ((wEmployeeContent== null) || (wEmployeeContent.size()== 0)) return 0;
        int wResultFlag= 0;
        String wTelNo= wEmployeeContent.getAsString(pContext.getResources().getString(R.string.tc_emp_tel_no));
        if (!wTelNo.isEmpty()) wResultFlag|= 1;
        String wEmail= wEmployeeContent.getAsString(pContext.getResources().getString(R.string.tc_emp_email));
        if (!wEmail.isEmpty()) wResultFlag|= 2;
        return wResultFlag;
    }

    /**
     * No where clause, so every employee row is marked with -1. A later deleteUnsaved removes each
     * row whose rdb-id is still -1, so only rows given another value in between survive.
     */
    public static void resetRdbIds(Activity pActivity, DatabaseHelper pDatabaseHelper) {
        String wTableName= pActivity.getResources().getString(R.string.tbl_employee);
        ContentValues wContentValues= new ContentValues();
        wContentValues.put(pActivity.getResources().getString(R.string.tc_rdb_id), -1);
        SQLiteDatabase wDB = pDatabaseHelper.getWritableDatabase();
        wDB.update(wTableName, wContentValues, null, null);
    }

    /**
     * Removes every employee row in one call and returns true when the delete count is zero or
     * more. Unlike deleteById, it does not call the absence or reservation helpers.
     */
    public static boolean deleteAll(Activity pActivity, DatabaseHelper pDatabaseHelper) {
        String wTableName = pActivity.getResources().getString(R.string.tbl_employee);
        SQLiteDatabase wDB = pDatabaseHelper.getWritableDatabase();
        int wCount = wDB.delete(wTableName, null, null);
        return (wCount >= 0);
    }

    /**
     * Removes one employee and returns true whatever the delete count is.
     */
    public static boolean deleteById(long pId, Activity pActivity, DatabaseHelper pDatabaseHelper) {
        String wTableName= pActivity.getResources().getString(R.string.tbl_employee);
        String[] wSelectionArgs= {""+pId};
        // Absence rows and reservation rows for this employee are removed before the employee row
        // itself is deleted.
        AbsenceRepository.deleteForEmployee(pId, pActivity, pDatabaseHelper);
        ReservationQueries.deleteReservationsForEmployee(pId, pActivity, pDatabaseHelper);
        SQLiteDatabase wDB= pDatabaseHelper.getWritableDatabase();
        wDB.delete(wTableName, "_id = ?", wSelectionArgs);
        return true;
    }

    /**
     * Builds one export string per employee row. Only the ids are queried here, and each row's
     * fields come from a separate loadRow call. Each record is the dr marker, the id and gt, then
     * eight fields, each framed as lt+index+gt … nlt+index+gt with the value encoded by
     * StringCodec, then the ndr marker. The index numbering 0 to 7 is the contract
     * importFromStrings parses.
     */
    public static ArrayList<String> exportToStrings(Context pContext, DatabaseHelper pDatabaseHelper) {
        ArrayList<String> wResultList= new ArrayList<>();
        String wTableName= pContext.getResources().getString(R.string.tbl_employee);
        String wSubscriptName= pContext.getResources().getString(R.string.a23f);
        String[] wColumns= {idColumn};
        Cursor wCursor= pDatabaseHelper.getWritableDatabase().query(wTableName,wColumns,null,null,null, null, null,null);
        int wIndex= 0;
        String lt= pContext.getResources().getString(R.string.lt);
        String nlt= pContext.getResources().getString(R.string.nlt);
        String gt= pContext.getResources().getString(R.string.gt);
        String dr= pContext.getResources().getString(R.string.dr);
        String ndr = pContext.getResources().getString(R.string.ndr);
        String wStartS= pContext.getResources().getString(R.string.ltt) + wSubscriptName + pContext.getResources().getString(R.string.nltt);
        if ((wCursor != null) && (wCursor.moveToFirst())) {  // EMPLOYEE
            do {
                String wRecord= wStartS + dr;
                Long id= new Long(wCursor.getLong(wCursor.getColumnIndex(idColumn)));
                wRecord+= id + gt;
                ContentValues wTmpContentValues= loadRow(id, pContext, pDatabaseHelper);
                IdValuePair wEmployee= new IdValuePair(id, wTmpContentValues);
                // Field 0 is the surname, then name (1), label (2), telephone (3), email (4), note
                // (5), enabled (6) and phonebook id (7).
                String wEmpString= lt + "0" + gt;
                // The "" + prefix turns a null column into the text null before it is encoded, so
                // a missing value is exported as those four letters rather than as an empty field.
                wEmpString+= StringCodec.encode("" + wEmployee.getValues().getAsString(pContext.getResources().getString(R.string.tc_emp_surname)));
                wEmpString= wEmpString + nlt + "0" + gt;
                wRecord= wRecord + wEmpString;
                wEmpString= lt + "1" + gt;
                wEmpString+= StringCodec.encode("" + wEmployee.getValues().getAsString(pContext.getResources().getString(R.string.tc_emp_name)));
                wEmpString= wEmpString + nlt + "1" + gt;
                wRecord= wRecord + wEmpString;
                wEmpString= lt + "2" + gt;
                wEmpString+= StringCodec.encode("" + wEmployee.getValues().getAsString(pContext.getResources().getString(R.string.tc_emp_label)));
                wEmpString= wEmpString + nlt + "2" + gt;
                wRecord= wRecord + wEmpString;
                wEmpString= lt + "3" + gt;
                wEmpString+= StringCodec.encode("" + wEmployee.getValues().getAsString(pContext.getResources().getString(R.string.tc_emp_tel_no)));
                wEmpString= wEmpString + nlt + "3" + gt;
                wRecord= wRecord + wEmpString;
                wEmpString= lt + "4" + gt;
                wEmpString+= StringCodec.encode("" + wEmployee.getValues().getAsString(pContext.getResources().getString(R.string.tc_emp_email)));
                wEmpString= wEmpString + nlt + "4" + gt;
                wRecord= wRecord + wEmpString;
                wEmpString= lt + "5" + gt;
                wEmpString+= StringCodec.encode("" + wEmployee.getValues().getAsString(pContext.getResources().getString(R.string.tc_emp_note)));
                wEmpString= wEmpString + nlt + "5" + gt;
                wRecord= wRecord + wEmpString;
                wEmpString= lt + "6" + gt;
                // loadRow stores enabled as a string, and getAsInteger converts it back so that
                // the integer text is what gets encoded.
                wEmpString+= StringCodec.encode("" + wEmployee.getValues().getAsInteger(pContext.getResources().getString(R.string.tc_emp_enabled)));
                wEmpString= wEmpString + nlt + "6" + gt;
                wRecord= wRecord + wEmpString;
                wEmpString= lt + "7" + gt;
                wEmpString+= StringCodec.encode("" + wEmployee.getValues().getAsInteger(pContext.getResources().getString(R.string.tc_emp_phonebook_id)));
                wEmpString= wEmpString + nlt + "7" + gt;
                wRecord= wRecord + wEmpString;
                wRecord+= ndr;
                // Adding at the running index appends, so records keep the cursor's row order.
                wResultList.add(wIndex++, wRecord);
                wStartS= "";
            } while (wCursor.moveToNext());
        }
        if (wCursor != null) wCursor.close();
        return wResultList;
    }

    /**
     * Chooses a display name from the summary columns. It uses the label if that is non-empty,
     * otherwise the surname, a space and the given name, otherwise the given name alone, and "?"
     * when nothing is left. Example: label empty, surname S, name N gives "S N".
     */
    public static String displayName(long pEmployeeId, Context pContext, DatabaseHelper pDatabaseHelper) {
        ContentValues wContentValues= loadSummary(pEmployeeId, pContext, pDatabaseHelper);
        if (wContentValues== null) return "?";
        String wEmployeeName= wContentValues.getAsString(pContext.getResources().getString(R.string.tc_emp_label));
        if ((wEmployeeName== null) || (wEmployeeName.isEmpty())) {
            wEmployeeName= wContentValues.getAsString(pContext.getResources().getString(R.string.tc_emp_surname));
            if ((wEmployeeName== null) || wEmployeeName.isEmpty()) {
                wEmployeeName= wContentValues.getAsString(pContext.getResources().getString(R.string.tc_emp_name));
            } else if (!wEmployeeName.isEmpty()) {
                wEmployeeName= wEmployeeName + " " + wContentValues.getAsString(pContext.getResources().getString(R.string.tc_emp_name));
            }
        }
        // Also catches an id with no row: loadSummary then returns an empty ContentValues, every
        // lookup yields null, and the method returns "?".
        if ((wEmployeeName== null) || wEmployeeName.isEmpty()) {
            return "?";
        }
        return wEmployeeName;
    }

    /**
     * Maps each employee id to a display label: the label if present, otherwise the surname and
     * the given name. Ids whose resulting text is null or empty are left out. The HashMap does not
     * keep listSummaries' sort order.
     */
    public static HashMap<Long, String> nameMap(Context pContext, DatabaseHelper pDatabaseHelper) {
        HashMap<Long, String> wResult= new HashMap<>();
        ArrayList<IdValuePair> wEmployeeList= EmployeeDb.listSummaries(pContext, pDatabaseHelper);
        for (IdValuePair wEmployee : wEmployeeList) {
            String wEmployeeName = wEmployee.getValues().getAsString(pContext.getResources().getString(R.string.tc_emp_label));
            if ((wEmployeeName== null) || (wEmployeeName.isEmpty())) {
                String wSurname= wEmployee.getValues().getAsString(pContext.getResources().getString(R.string.tc_emp_surname));
                // The separating space is added only after a non-empty surname, so an empty
                // surname yields just the given name with no leading space.
                if ((wSurname!= null) && (!wSurname.isEmpty())) wSurname+= " ";
                wEmployeeName= wSurname + wEmployee.getValues().getAsString(pContext.getResources().getString(R.string.tc_emp_name));
            }
            if ((wEmployeeName== null) || (wEmployeeName.isEmpty())) continue;
            wResult.put(wEmployee.getId(), wEmployeeName);
        }
        return wResult;
    }

    /**
     * Loads one employee's eight data columns by id into ContentValues keyed by the resource
     * column names. The id itself is not copied even though "*" is selected. Phonebook id is read
     * as an int and enabled as a string. When no row matches, it returns an empty ContentValues,
     * not null.
     */
    public static ContentValues loadRow(long pEmployeeRowId, Context pContext, DatabaseHelper pDatabaseHelper) {
        ContentValues wResult= new ContentValues();
        String wTableName= pContext.getResources().getString(R.string.tbl_employee);
        String[] wColumnList= {"*"};
        String wSelection= idColumn + " = ?";
        String[] wSelectionArgs= {""+pEmployeeRowId};
        Cursor wCursor= pDatabaseHelper.getWritableDatabase().query(wTableName,wColumnList,wSelection,wSelectionArgs,null, null, null,null);
        if ((wCursor != null) && (wCursor.moveToFirst())) {
            wResult.put(pContext.getResources().getString(R.string.tc_emp_surname),wCursor.getString(wCursor.getColumnIndex(pContext.getResources().getString(R.string.tc_emp_surname))));
            wResult.put(pContext.getResources().getString(R.string.tc_emp_name),wCursor.getString(wCursor.getColumnIndex(pContext.getResources().getString(R.string.tc_emp_name))));
            wResult.put(pContext.getResources().getString(R.string.tc_emp_label),wCursor.getString(wCursor.getColumnIndex(pContext.getResources().getString(R.string.tc_emp_label))));
            wResult.put(pContext.getResources().getString(R.string.tc_emp_tel_no),wCursor.getString(wCursor.getColumnIndex(pContext.getResources().getString(R.string.tc_emp_tel_no))));
            wResult.put(pContext.getResources().getString(R.string.tc_emp_email),wCursor.getString(wCursor.getColumnIndex(pContext.getResources().getString(R.string.tc_emp_email))));
            wResult.put(pContext.getResources().getString(R.string.tc_emp_note),wCursor.getString(wCursor.getColumnIndex(pContext.getResources().getString(R.string.tc_emp_note))));
            wResult.put(pContext.getResources().getString(R.string.tc_emp_phonebook_id),wCursor.getInt(wCursor.getColumnIndex(pContext.getResources().getString(R.string.tc_emp_phonebook_id))));
            wResult.put(pContext.getResources().getString(R.string.tc_emp_enabled),wCursor.getString(wCursor.getColumnIndex(pContext.getResources().getString(R.string.tc_emp_enabled))));
        }
        if (wCursor != null) wCursor.close();
        return wResult;
    }

    /**
     * Narrower version of loadRow that selects only surname, name, label and enabled, which is
     * enough for displayName and formatName. Callers must not expect contact fields or the
     * phonebook id in the result. An unknown id gives an empty ContentValues.
     */
    public static ContentValues loadSummary(long pEmployeeRowId, Context pContext, DatabaseHelper pDatabaseHelper) {
        ContentValues wResult= new ContentValues();
        String wTableName= pContext.getResources().getString(R.string.tbl_employee);
        String[] wColumnList= {pContext.getResources().getString(R.string.tc_emp_surname),
                                pContext.getResources().getString(R.string.tc_emp_name),
                                pContext.getResources().getString(R.string.tc_emp_label),
                                pContext.getResources().getString(R.string.tc_emp_enabled)};
        String wSelection= idColumn + " = ?";
        String[] wSelectionArgs= {""+pEmployeeRowId};
        Cursor wCursor= pDatabaseHelper.getWritableDatabase().query(wTableName,wColumnList,wSelection,wSelectionArgs,null, null, null,null);
        if ((wCursor != null) && (wCursor.moveToFirst())) {
            wResult.put(pContext.getResources().getString(R.string.tc_emp_surname),wCursor.getString(wCursor.getColumnIndex(pContext.getResources().getString(R.string.tc_emp_surname))));
            wResult.put(pContext.getResources().getString(R.string.tc_emp_name),wCursor.getString(wCursor.getColumnIndex(pContext.getResources().getString(R.string.tc_emp_name))));
            wResult.put(pContext.getResources().getString(R.string.tc_emp_label),wCursor.getString(wCursor.getColumnIndex(pContext.getResources().getString(R.string.tc_emp_label))));
            wResult.put(pContext.getResources().getString(R.string.tc_emp_enabled),wCursor.getString(wCursor.getColumnIndex(pContext.getResources().getString(R.string.tc_emp_enabled))));
        }
        if (wCursor != null) wCursor.close();
        return wResult;
    }

    /**
     * Returns every employee as an IdValuePair holding the same eight columns as loadRow, ordered
     * by label, then surname, then given name.
     */
    public static ArrayList<IdValuePair> listSorted(int pSortBy, Activity pActivity, DatabaseHelper pDatabaseHelper) {
        ArrayList<IdValuePair> wResultList= new ArrayList<>();
        String wTableName= pActivity.getResources().getString(R.string.tbl_employee);
        String[] wColumns= {"*"};
        // COLLATE NOCASE binds only to the last term, the given name. Label and surname compare
        // with the default collation, so letter case affects their order: for example "b" sorts
        // after "C" there.
        String wSortOrder= pActivity.getResources().getString(R.string.tc_emp_label) + "," + pActivity.getResources().getString(R.string.tc_emp_surname) + "," + pActivity.getResources().getString(R.string.tc_emp_name) + " COLLATE NOCASE ASC";
        Cursor wCursor= pDatabaseHelper.getWritableDatabase().query(wTableName,wColumns,null,null,null, null, wSortOrder,null);
        int wIndex= 0;
        if ((wCursor != null) && (wCursor.moveToFirst())) {
            do {
                Long id= new Long(wCursor.getLong(wCursor.getColumnIndex(idColumn)));
                ContentValues wEmployeeRow= new ContentValues();
                wEmployeeRow.put(pActivity.getResources().getString(R.string.tc_emp_surname),wCursor.getString(wCursor.getColumnIndex(pActivity.getResources().getString(R.string.tc_emp_surname))));
                wEmployeeRow.put(pActivity.getResources().getString(R.string.tc_emp_name),wCursor.getString(wCursor.getColumnIndex(pActivity.getResources().getString(R.string.tc_emp_name))));
                wEmployeeRow.put(pActivity.getResources().getString(R.string.tc_emp_label),wCursor.getString(wCursor.getColumnIndex(pActivity.getResources().getString(R.string.tc_emp_label))));
                wEmployeeRow.put(pActivity.getResources().getString(R.string.tc_emp_tel_no),wCursor.getString(wCursor.getColumnIndex(pActivity.getResources().getString(R.string.tc_emp_tel_no))));
                wEmployeeRow.put(pActivity.getResources().getString(R.string.tc_emp_email),wCursor.getString(wCursor.getColumnIndex(pActivity.getResources().getString(R.string.tc_emp_email))));
                wEmployeeRow.put(pActivity.getResources().getString(R.string.tc_emp_note),wCursor.getString(wCursor.getColumnIndex(pActivity.getResources().getString(R.string.tc_emp_note))));
                wEmployeeRow.put(pActivity.getResources().getString(R.string.tc_emp_phonebook_id),wCursor.getInt(wCursor.getColumnIndex(pActivity.getResources().getString(R.string.tc_emp_phonebook_id))));
                wEmployeeRow.put(pActivity.getResources().getString(R.string.tc_emp_enabled),wCursor.getString(wCursor.getColumnIndex(pActivity.getResources().getString(R.string.tc_emp_enabled))));
                // The id travels in the pair rather than in the ContentValues, so the row map
                // holds only data columns.
                IdValuePair wIdValue= new IdValuePair(id, wEmployeeRow);
                wResultList.add(wIndex++, wIdValue);
            } while (wCursor.moveToNext());
        }
        if (wCursor != null) wCursor.close();
        return wResultList;
    }

    /**
     * Formats the name by style. Style 1 gives the given name alone, style 0 the surname alone,
     * style 2 surname, a space (only if the surname is non-empty) and the name, and any other
     * style surname and name joined with no space. Example with surname S and name N: 0 → "S", 1 →
     * "N", 2 → "S N", 5 → "SN". An id with no row returns "".
     */
    public static String formatName(Context pContext, DatabaseHelper pDatabaseHelper, long pEmployeeId, int pStyle) {
        ContentValues wEmployee= loadSummary(pEmployeeId, pContext, pDatabaseHelper);
        if (wEmployee== null || wEmployee.size() == 0) return "";
        String wEmployeeDisplayName;
        if (pStyle == 1) {
            wEmployeeDisplayName= "" + wEmployee.getAsString(pContext.getResources().getString(R.string.tc_emp_name));
        } else {
            wEmployeeDisplayName= wEmployee.getAsString(pContext.getResources().getString(R.string.tc_emp_surname));
            if (pStyle == 0) return wEmployeeDisplayName;
            if ((pStyle == 2) && (!wEmployeeDisplayName.isEmpty())) wEmployeeDisplayName+= " ";
            wEmployeeDisplayName+= wEmployee.getAsString(pContext.getResources().getString(R.string.tc_emp_name));
        }
        return wEmployeeDisplayName;
    }

    /**
     * Lists every employee as an id plus the four summary columns, ordered like listSorted;
     * nameMap builds its map from this list.
     */
    public static ArrayList<IdValuePair> listSummaries(Context pContext, DatabaseHelper pDatabaseHelper) {
        ArrayList<IdValuePair> wResultList= new ArrayList<>();
        String wTableName= pContext.getResources().getString(R.string.tbl_employee);
        String[] wColumns= {idColumn, pContext.getResources().getString(R.string.tc_emp_surname),pContext.getResources().getString(R.string.tc_emp_name), pContext.getResources().getString(R.string.tc_emp_label), pContext.getResources().getString(R.string.tc_emp_enabled)};
        String wSortOrder= pContext.getResources().getString(R.string.tc_emp_label) + "," + pContext.getResources().getString(R.string.tc_emp_surname) + "," + pContext.getResources().getString(R.string.tc_emp_name) + " COLLATE NOCASE ASC";
        Cursor wCursor= pDatabaseHelper.getWritableDatabase().query(wTableName, wColumns, null, null, null, null, wSortOrder, null);
        int wIndex= 0;
        if ((wCursor != null) && (wCursor.moveToFirst())) {
            do {
                Long id= new Long(wCursor.getLong(wCursor.getColumnIndex(idColumn)));
                ContentValues wTmpContentValues = new ContentValues();
                wTmpContentValues.put(pContext.getResources().getString(R.string.tc_emp_surname), wCursor.getString(wCursor.getColumnIndex(pContext.getResources().getString(R.string.tc_emp_surname))));
                wTmpContentValues.put(pContext.getResources().getString(R.string.tc_emp_name), wCursor.getString(wCursor.getColumnIndex(pContext.getResources().getString(R.string.tc_emp_name))));
                wTmpContentValues.put(pContext.getResources().getString(R.string.tc_emp_label), wCursor.getString(wCursor.getColumnIndex(pContext.getResources().getString(R.string.tc_emp_label))));
                wTmpContentValues.put(pContext.getResources().getString(R.string.tc_emp_enabled), wCursor.getString(wCursor.getColumnIndex(pContext.getResources().getString(R.string.tc_emp_enabled))));
                IdValuePair wIdValue= new IdValuePair(id, wTmpContentValues);
                wResultList.add(wIndex++, wIdValue);
            } while (wCursor.moveToNext());
        }
        if (wCursor != null) wCursor.close();
        return wResultList;
    }

    /**
     * Inserts one row and returns the new row id. insertOrThrow throws SQLException on failure
     * instead of returning -1, so the error reaches the caller; importFromStrings calls this
     * outside its try block, so the exception passes through it as well.
     */
    public static long insert(ContentValues pContentValues, Activity pActivity, DatabaseHelper pDatabaseHelper) {
        String wTableName = pActivity.getResources().getString(R.string.tbl_employee);
        SQLiteDatabase wDB = pDatabaseHelper.getWritableDatabase();
        long wNewId = wDB.insertOrThrow(wTableName, null, pContentValues);
        return wNewId;
    }

    /**
     * Rebuilds one employee from the field strings of an exported record and inserts it under the
     * id the caller chooses. Each string is matched by its lt+index+gt prefix, using the same 0 to
     * 7 numbering that exportToStrings writes. Strings with any other prefix are ignored, and a
     * field with no matching string is left out of the insert.
     */
    public static void importFromStrings(Activity pActivity, DatabaseHelper pDatabaseHelper, long pNewId, String[] pEmployeeStrings, boolean pFresh) {
        ContentValues wEmployeeContentValues= new ContentValues();
        String lt= pActivity.getResources().getString(R.string.lt);
        String gt= pActivity.getResources().getString(R.string.gt);
        try {
            // Setting _id explicitly stores the row under the caller's id instead of letting the
            // database assign one.
            wEmployeeContentValues.put(idColumn, pNewId);
            for (String wStr : pEmployeeStrings) {
                if (wStr.startsWith(lt + "0" + gt)) {
                    // The value is everything after the first '>' in the string, decoded by
                    // StringCodec.
                    wEmployeeContentValues.put(pActivity.getResources().getString(R.string.tc_emp_surname), StringCodec.decode(wStr.substring(wStr.indexOf(">") + 1, wStr.length())));
                } else if (wStr.startsWith(lt + "1" + gt)) {
                    wEmployeeContentValues.put(pActivity.getResources().getString(R.string.tc_emp_name), StringCodec.decode(wStr.substring(wStr.indexOf(">") + 1, wStr.length())));
                } else if (wStr.startsWith(lt + "2" + gt)) {
                    wEmployeeContentValues.put(pActivity.getResources().getString(R.string.tc_emp_label), StringCodec.decode(wStr.substring(wStr.indexOf(">") + 1, wStr.length())));
                } else if (wStr.startsWith(lt + "3" + gt)) {
                    wEmployeeContentValues.put(pActivity.getResources().getString(R.string.tc_emp_tel_no), StringCodec.decode(wStr.substring(wStr.indexOf(">") + 1, wStr.length())));
                } else if (wStr.startsWith(lt + "4" + gt)) {
                    wEmployeeContentValues.put(pActivity.getResources().getString(R.string.tc_emp_email), StringCodec.decode(wStr.substring(wStr.indexOf(">") + 1, wStr.length())));
                } else if (wStr.startsWith(lt + "5" + gt)) {
                    wEmployeeContentValues.put(pActivity.getResources().getString(R.string.tc_emp_note), StringCodec.decode(wStr.substring(wStr.indexOf(">") + 1, wStr.length())));
                } else if (wStr.startsWith(lt + "6" + gt)) {
                    // The decoded text must parse as an integer; otherwise the Integer constructor
                    // throws NumberFormatException, which the catch below handles.
                    Integer wEnabled = new Integer(StringCodec.decode(wStr.substring(wStr.indexOf(">") + 1, wStr.length())));
                    wEmployeeContentValues.put(pActivity.getResources().getString(R.string.tc_emp_enabled), wEnabled);
                } else if (wStr.startsWith(lt + "7" + gt)) {
                    Integer wPhonebookId = new Integer(StringCodec.decode(wStr.substring(wStr.indexOf(">") + 1, wStr.length())));
                    wEmployeeContentValues.put(pActivity.getResources().getString(R.string.tc_emp_phonebook_id), wPhonebookId);
                }
            }
        } catch (Exception wExc) {
            // Any exception while parsing or decoding discards the whole record, so nothing is
            // inserted rather than a partial row.
            wEmployeeContentValues= null;
        }
        if (wEmployeeContentValues!= null) {
            insert(wEmployeeContentValues, pActivity, pDatabaseHelper);
        }
    }

    /**
     * Deletes each employee whose rdb-id column equals -1, the value resetRdbIds writes into every
     * row. The -1 is bound as a string selection argument.
     */
    public static void deleteUnsaved(Activity pActivity, DatabaseHelper pDatabaseHelper) {
        String wTableName= pActivity.getResources().getString(R.string.tbl_employee);
        pActivity.getResources().getString(R.string.tc_rdb_id);
        String wSelection= pActivity.getResources().getString(R.string.tc_rdb_id) + " = ?";
        String[] wSelectionArgs= {"-1"};
        SQLiteDatabase wDB= pDatabaseHelper.getWritableDatabase();
        wDB.delete(wTableName, wSelection, wSelectionArgs);
    }

    /**
     * Overwrites only the columns present in pEmployeeContentValues for the row with this id;
     * other columns keep their values. Returns true whatever the number of rows updated.
     */
    public static boolean update2(long pEmployeeId, ContentValues pEmployeeContentValues, Activity pActivity, DatabaseHelper pDatabaseHelper) {
        String wTableName = pActivity.getResources().getString(R.string.tbl_employee);
        String[] wSelectionArgs= {""+pEmployeeId};
        SQLiteDatabase wDB= pDatabaseHelper.getWritableDatabase();
        wDB.update(wTableName, pEmployeeContentValues,"_id = ?", wSelectionArgs);
        return true;
    }
}
