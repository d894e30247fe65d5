/*
 * Edits one bookable resource: its short name, note, list position, colors, child discount and a
 * table of price rows, each with a name, amount and charge type. The resource id comes from the
 * "sid" extra, and -1 means a new record. onStart fills the form once from ResourceDao and
 * ResourcePriceDao. The Handler.Callback fields answer popups and pickers: they copy data from
 * other resources, change colors or delete rows, and several of them write to the database at
 * once. The OK button inserts or updates the resource first, so that its id exists, then saves
 * every complete price row. Cancel and delete end the activity through the same button handler.
 */
package gmin.app.reservations.dds2.free;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import app.booking.AdLoader;
import app.booking.AlarmScheduler;
import app.booking.ChoicePopup;
import app.booking.ConfirmDialog;
import app.booking.CopyPicker;
import app.booking.DatabaseHelper;
import app.booking.DatabaseInitializer;
import app.booking.IdValuePair;
import app.booking.ResourceDao;
import app.booking.ResourcePriceDao;
import app.booking.ThemeUtils;
import app.reminder.ReminderScheduler;

import gmin.app.lib.modcsappcommon.ColorPickerActCL;

import java.util.ArrayList;

public class ResourceEditAct_dds extends Activity
{
  /**
   * Alias of this activity, used by the anonymous callbacks and the inner view classes that need a
   * Context or findViewById.
   */
  Activity       hostActivity = this;
  DatabaseHelper dbHelper;
  /**
   * Id of the resource being edited. It is -1 until OK inserts a new record. Price copies and row
   * saves are written under whatever value it holds at that moment.
   */
  long           serviceId;
  EditText       shortNameEdit;
  EditText       descriptionEdit;
  TextView       headerLabel;
  private AdLoader settings;
  /**
   * Currency label shown after every price field. onCreate sets it to a leading space plus the
   * first configured payment unit.
   */
  private String   unitSuffix = "";
  /**
   * Price id of the row whose trash icon was tapped last. priceDeleteHandler reads it when the
   * confirm dialog returns.
   */
  private long      selectedPriceId = -1;
  /**
   * Layout for the name, price and unit cells. buttonParams is used for the charge-type button and
   * the trash icon. Both are built in onCreate before any row is added.
   */
  TableRow.LayoutParams cellParams = null;
  TableRow.LayoutParams buttonParams = null;

  // REQUEST CODES
  private final int COLOR_PICK_REQUEST      = 7092;
  // GUI VARIABLES
  private int bgColor         = Color.WHITE;
  /**
   * The value -1 is the "default" color for bgColor and textColor. Because Color.WHITE is
   * 0xFFFFFFFF, which is -1 as an int, a text color of -1 draws white.
   */
  private int textColor       = Color.WHITE;

  // for remembering name and color
  private String originalShortName = null;
  /**
   * Name and color read on the first load of an existing record. They stay null for a new
   * resource, so OK then always schedules the alarm.
   */
  private Integer originalColor = null;
  /**
   * Set by the first onStart so that later starts, such as the return from the color picker, do
   * not overwrite the user's edits with database values.
   */
  private boolean formLoaded = false;

  /**
   * Receives the id chosen in the CopyPicker as a Long in msg.obj and copies that resource's note
   * into the description field. A null or -1 id means nothing was chosen and the form is left
   * unchanged.
   */
  Handler.Callback copyDescriptionHandler = new Handler.Callback()
  {
    @Override
    public boolean handleMessage( Message msg )
    {
      if ( msg.obj == null )
        return false;
      long sId = ( Long ) msg.obj;
      if ( sId == -1 )
        return false;
      ContentValues cvSource = ResourceDao.getResource( sId, hostActivity, dbHelper );
      ( ( EditText ) findViewById( R.id.srvc_description_editText ) )
          .setText( "" + cvSource.getAsString( getString(R.string.tc_res_note) ) );
      return true;
    }
  };

  /**
   * Copies the price list of the resource chosen in the picker onto this resource in the database
   * straight away, before OK is pressed. Existing records are overwritten in order, missing ones
   * are inserted and surplus ones are deleted. The table is then rebuilt from the database.
   */
  Handler.Callback copyPricesHandler = new Handler.Callback()
  {
    @Override
    public boolean handleMessage( Message msg )
    {
      if ( msg.obj == null )
        return false;
      long rId = ( Long ) msg.obj;
      if ( rId == -1 )
        return false;

      // Current price records of this resource. A null result is treated as an empty list, so
      // every source price gets inserted.
      ArrayList<IdValuePair> pList = ResourcePriceDao.getPriceEntries( serviceId, hostActivity, dbHelper );
      if (pList == null)
      {
        // there are no names yet
        pList = new ArrayList<IdValuePair>();
      }
      // *** copy prices from given resource
      // if there are prices, replace old
      ArrayList<IdValuePair> prices = ResourcePriceDao.getPriceEntries( rId, hostActivity, dbHelper );
      // When the source has no prices, the else branch deletes all of this resource's prices and
      // clears the table by hand. reloadPriceRows returns early on an empty list and would leave
      // the old rows visible.
      if ( prices != null && prices.size() != 0 )
      {
        // i walks the target list and k the source list. They move together through the overwrite
        // loop, so target record k receives source price k with its resource id switched to
        // serviceId.
        int i = 0;
        int k = 0;
        //  => replace values
        while ( i<pList.size() )
        {
          ContentValues cvPriceSource = prices.get( k ).getValues();
          cvPriceSource.put( getString( R.string.tc_rp_resource_id ), serviceId );
          //  => update existing record
          long priceId = pList.get( k ).getId();
          ResourcePriceDao.updatePrice( priceId, cvPriceSource, hostActivity, dbHelper );
          // The loop stops after the last source price. Trace with 3 target and 2 source prices:
          // the loop updates targets 0 and 1, then breaks with i=1 and k=1.
          if ( k >= prices.size()-1 )
          {
            // all prices copied
            break;
          }
          i   ++;
          k   ++;
        }
        // With 1 target and 3 source prices, the overwrite loop leaves k=1, so sources 1 and 2 are
        // inserted. With an empty target list the loop never runs, and all sources are inserted
        // from k=0.
        if ( pList.size()<prices.size() )
        {
          // price list has less items
          //   -> copy new ones
          while ( k<prices.size() )
          {
            ContentValues cvPriceSource = prices.get( k ).getValues();
            cvPriceSource.put( getString( R.string.tc_rp_resource_id ), serviceId );
            ResourcePriceDao.insertPrice( cvPriceSource, hostActivity, dbHelper );
            k   ++;
          }
        }
        else if ( pList.size()>prices.size() )
        {
          // price list has more items
          //   -> delete extra ones
          i   ++;
          // i still points at the last overwritten target, which is why it was advanced once
          // above. In the 3-versus-2 trace this deletes only target 2.
          while ( i<pList.size() )
          {
            long priceId = pList.get( i ).getId();
            ResourcePriceDao.deletePrice( priceId, hostActivity, dbHelper );
            i   ++;
          }
        }
        // The source's child discount is copied along with its prices. This happens only in the
        // branch where the source has prices.
        ContentValues cvSource = ResourceDao.getResource( rId, hostActivity, dbHelper );
        ( ( EditText ) findViewById( R.id.child_discount_et ) )
            .setText( "" + cvSource.getAsInteger( getString( R.string.tc_res_child_discount ) ) );
      }
      else
      {
        // when source resource has no prices,
        // nothing to copy
        // => delete old prices
        ResourcePriceDao.deletePricesForResource( serviceId, hostActivity, dbHelper );
        ( ( android.widget.TableLayout ) hostActivity.findViewById( R.id.pricelistrows_ll) ).removeAllViews();
      }
      // reload prices
      reloadPriceRows();
      // re-check if child discount has to be hidden
      updateChildDiscountVisibility();
      // After the rebuild, the child-discount row is shown only if some copied row charges per
      // person.
      return true;
    }
  };


  /**
   * Appends a blank row that exists only on screen. Its PriceEditTexts carry price id -1, so OK
   * inserts it as a new record, and its trash icon removes just the view without touching the
   * database.
   */
  private void addPriceRow()
  {
    // add empty price row
    TextView label = new PriceEditText( hostActivity, -1, NAME_COLUMN );
    label.setSingleLine();
    label.setMinEms( 7 );
    label.setGravity( Gravity.CENTER );
    // The amount field takes a decimal number. On save, a comma is turned into a dot before
    // parsing.
    PriceEditText price = new PriceEditText( hostActivity, -1, PRICE_COLUMN );
    price.setSingleLine();
    price.setMinEms( 3 );
    price.setInputType( InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL );
    price.setGravity( Gravity.RIGHT| Gravity.CENTER_VERTICAL );
    TextView unitLbl = new TextView( hostActivity );
    ThemeUtils.applyTextStyle( hostActivity, unitLbl, R.style.textInput_style );
    unitLbl.setText( unitSuffix );
    unitLbl.setTextColor( ThemeUtils.resolveColor( hostActivity, R.attr.textBlueColor) );
    unitLbl.setPadding(
          hostActivity.getResources().getDimensionPixelSize( R.dimen.dialog_btn_padding ), 1
        , hostActivity.getResources().getDimensionPixelSize( R.dimen.dialog_btn_padding ), 1
        );
    unitLbl.setGravity( Gravity.CENTER );
    // new rows are charged per hour by default
    final ChargeTypeButton chType = new ChargeTypeButton( hostActivity
          , -1, -9998 );
    // -9998 is the per-hour charge type, per the button's label switch. Since it is not per
    // person, adding the row never changes the visibility of the child discount.
    chType.setPadding(
          hostActivity.getResources().getDimensionPixelSize( R.dimen.dialog_btn_paddingLeftRight ), 0
        , hostActivity.getResources().getDimensionPixelSize( R.dimen.dialog_btn_paddingLeftRight ), 0
        );
    // Calling setOnClickListener makes the button clickable again after its constructor disabled
    // clicking. The popup reports the chosen option to onChargeTypeChosen.
    chType.setOnClickListener( new View.OnClickListener()
    {
      @Override
      public void onClick( View v )
      {
        ChoicePopup.show( hostActivity, v, getString( R.string.text_ChargeTypeC )
            , ChoicePopup.CHARGE_TYPES, new Handler.Callback() {
              @Override
              public boolean handleMessage( Message message ) {
                onChargeTypeChosen( v, message );
                return false;
              }
            } );
      }
    } );
    // A plain ImageView rather than RowDeleteIcon, because the row has no price id to delete from
    // the database. The icon color follows the theme index: below 5 uses the white icon.
    ImageView trash = new ImageView( hostActivity );
    // appearance
    trash.setImageResource(
          ThemeUtils.getThemeIndex( hostActivity ) < 5
            ? R.drawable.ic_trash_white : R.drawable.ic_trash_black );
    trash.setBackgroundResource( ThemeUtils.resolveResourceId( hostActivity, R.attr.formButtonBackground ) );
    trash.setClickable( true );
    trash.setPadding(
          hostActivity.getResources().getDimensionPixelSize( R.dimen.dialog_btn_paddingLeftRight )
        , hostActivity.getResources().getDimensionPixelSize( R.dimen.dialog_btn_padding )
        , hostActivity.getResources().getDimensionPixelSize( R.dimen.dialog_btn_paddingLeftRight )
        , hostActivity.getResources().getDimensionPixelSize( R.dimen.dialog_btn_padding ) );
    // Cells are added in the order name, price, unit, charge type, delete. The save loop depends
    // on the name and price fields coming before the charge-type button.
    TableRow tRow = new TableRow( hostActivity );
    // name, price, unit, charge type, delete button
    tRow.addView( label, cellParams );
    tRow.addView( price, cellParams );
    tRow.addView( unitLbl, cellParams );
    tRow.addView( chType, buttonParams );
    tRow.addView( trash, buttonParams );
    ( ( TableLayout ) hostActivity.findViewById( R.id.pricelistrows_ll ) ).addView( tRow );
    // Removes only the view. A row removed this way is never saved.
    trash.setOnClickListener( new View.OnClickListener() { @Override public void onClick( View v ) {
        ( ( TableLayout ) hostActivity.findViewById( R.id.pricelistrows_ll ) ).removeView( tRow ); } } );
  }


  /**
   * Shows the child-discount block if at least one row in the price table has a per-person charge
   * type, and hides it otherwise. Every ChargeTypeButton calls this whenever its type changes.
   */
  private void updateChildDiscountVisibility()
  {
    boolean hasForChild = false;
    for ( int i=0; i<( ( TableLayout ) hostActivity.findViewById( R.id.pricelistrows_ll ) ).getChildCount(); i++ )
    {
      if ( ( ( TableLayout ) hostActivity.findViewById( R.id.pricelistrows_ll ) ).getChildAt( i ) instanceof TableRow )
      {
        TableRow tRow = ( TableRow ) ( ( TableLayout ) hostActivity.findViewById( R.id.pricelistrows_ll ) ).getChildAt( i );
        for ( int k=0; k<tRow.getChildCount(); k++ )
        {
          if ( tRow.getChildAt( k ) instanceof ChargeTypeButton )
          {
            // -9996 is per day and person and -9995 is per hour and person, matching the labels in
            // ChargeTypeButton.applyChargeTypeLabel.
            int chType = ( ( ChargeTypeButton ) tRow.getChildAt( k ) ).getChargeType();
            // per person charges (per day or per hour)
            if ( chType == -9996
               || chType == -9995 )
            {
              hasForChild = true;
            }
          }
        }
      }
    }
    // The block is hidden (GONE) rather than disabled, so its field value stays and is still saved
    // by OK.
    if ( hasForChild == true )
    {
      findViewById( R.id.child_discount_ll ).setVisibility( View.VISIBLE );
    }
    else
    {
      findViewById( R.id.child_discount_ll ).setVisibility( View.GONE );
    }
  }


  /**
   * Maps the id of the option picked in the charge-type popup, passed in message.arg1, to a
   * charge-type code, then applies it to the button that opened the popup.
   */
  private void onChargeTypeChosen( View v, Message message )
  {
    if ( ! ( v instanceof ChargeTypeButton ) )
      return;
    // defaults
    int newType = -9997;
    // Both layout id variants of the per-day choices map to the same code. The per-hour choices
    // exist only as the _dds ids.
    switch( message.arg1 )
    {
      case R.id.btn_resChargePerDayAndPerson_dds:
      case R.id.btn_resChargePerDayAndPerson_ds:
      {
        newType = -9996;
        break;
      }
      case R.id.btn_resChargePerDay_dds:
      case R.id.btn_resChargePerDay_ds:
      {
        newType = -9997;
        break;
      }
      case R.id.btn_resChargePerHourAndPerson_dds:
      {
        newType = -9995;
        break;
      }
      case R.id.btn_resChargePerHour_dds:
      {
        newType = -9998;
        break;
      }
      // An unknown option id gives -1, which the check below uses to leave the button's current
      // type in place.
      default:
      {
        newType = -1;
        break;
      }
    }
    // setChargeType relabels the button and re-runs the child-discount visibility check.
    if ( newType != -1 )
    {
      ( ( ChargeTypeButton ) v ).setChargeType( newType );
    }
  } // onChargeTypeChosen


  /** Handles the OK, delete and cancel buttons. */
  private void onFormButtonClick(View v)
  {
    // Shared by the OK and cancel buttons, dispatching on the id of the clicked view. Each path
    // closes dbHelper and finishes with RESULT_OK or RESULT_CANCELED.
    Intent i;
    // OK first builds the resource values and stores them, then saves the price rows under the
    // resulting serviceId, then decides whether to schedule the alarm.
    if (v.getId() == R.id.ok_btn)
    {
      // prepare values
      ContentValues cv = new ContentValues();
      // An empty discount field is stored as 0. Otherwise the text is parsed with
      // Integer.parseInt.
      String childDiscount = ( ( EditText ) findViewById( R.id.child_discount_et ) ).getText().toString();
      if ( childDiscount != null && !childDiscount.isEmpty() )
      {
        cv.put( getString( R.string.tc_res_child_discount ), Integer.parseInt( childDiscount ) );
      }
      else
      {
        cv.put( getString( R.string.tc_res_child_discount ), 0 );
      }
      // The short name is required. If it is empty, a hint is shown and nothing is saved or
      // closed, and the stored value is trimmed.
      if ( shortNameEdit.getText().toString() != null &&  ! shortNameEdit.getText().toString().isEmpty() )
      {
        cv.put( getApplicationContext().getResources().getString( R.string.tc_res_shortName )
            , shortNameEdit.getText().toString().trim() );
      }
      else
      {
        ThemeUtils.showHint( hostActivity, getString( R.string.text_service_shortName_label_text) );
        return;
      }
      cv.put( getApplicationContext().getResources().getString( R.string.tc_res_note )
          , descriptionEdit.getText().toString().trim() );
      cv.put( getApplicationContext().getResources().getString( R.string.tc_res_color )
          , bgColor );
      cv.put( getApplicationContext().getResources().getString( R.string.tc_res_textcolor )
          , textColor );
      // A list position that does not parse as an int is left out of cv, so an update keeps the
      // stored position.
      if ( ( ( EditText ) findViewById( R.id.listposition_value_et ) ).getText().toString() != null &&  ! ( ( EditText ) findViewById( R.id.listposition_value_et ) ).getText().toString().isEmpty() )
      {
        try
        {
          cv.put( getApplicationContext().getResources().getString( R.string.tc_res_list_position )
              , Integer.parseInt( ( ( EditText ) findViewById( R.id.listposition_value_et ) )
                  .getText().toString() ) );
        }
        catch( Exception e )
        {
          // invalid number: list position is not saved
        }
      }
      // save
      if ( serviceId != -1 )
      {
        // An existing record is updated in place. The price rows below then use the same id.
        ResourceDao.updateResource( serviceId, cv, hostActivity, dbHelper );
      }
      else
      {
        // new resources are available
        cv.put( getApplicationContext().getResources().getString( R.string.tc_res_available )
            , 1 );
        // The inserted row id replaces -1, so the price rows that follow are saved under the new
        // resource.
        serviceId = ResourceDao.insertResource( cv, hostActivity, dbHelper );
      }
      // A failed insert leaves -1, and the activity stays open without saving any price rows.
      if ( serviceId == -1 )
        return;  // error saving data

      // price rows
      String rowName = null;
      // These hold the last values read. They are declared outside the row loop, but a row is
      // saved only when both of its fields were non-empty and valid, so each saved row has set its
      // own name and amount.
      double rowDP = 0;
      int rowChargeType = -1;

      // Walks every TableRow in the price table, whether loaded or newly added, reading its cells
      // in view order.
      for ( int i1=0; i1<( ( TableLayout ) hostActivity.findViewById( R.id.pricelistrows_ll ) ).getChildCount(); i1++ )
      {
        if ( ( ( TableLayout ) hostActivity.findViewById( R.id.pricelistrows_ll ) ).getChildAt( i1 ) instanceof TableRow )
        {
          // get contents
          TableRow tRow = ( TableRow ) ( ( TableLayout ) hostActivity.findViewById( R.id.pricelistrows_ll ) ).getChildAt( i1 );
          // paramsGot turns false on an empty field or an unparsable amount, and the row is then
          // skipped.
          boolean paramsGot = true;
          // -9999 marks a row in which no PriceEditText was found. -1 is the id carried by newly
          // added rows.
          long priceId = -9999;
          for ( int k=0; k<tRow.getChildCount(); k++ )
          {
            if ( tRow.getChildAt( k ) instanceof PriceEditText )
            {
              priceId = ( ( PriceEditText ) tRow.getChildAt( k ) ).getPriceId();
              if ( ( ( PriceEditText ) tRow.getChildAt( k ) ).getText().toString() != null &&  ! ( ( PriceEditText ) tRow.getChildAt( k ) ).getText().toString().isEmpty() )
              {
                if ( ( ( PriceEditText ) tRow.getChildAt( k ) ).getColumn() == NAME_COLUMN )
                  rowName = ( ( PriceEditText ) tRow.getChildAt( k ) ).getText().toString();
                else
                {
                  try
                  {
                    // For example "12,5" becomes "12.5" and parses to 12.5, so both decimal
                    // separators are accepted.
                    rowDP = Double.parseDouble( ( ( PriceEditText ) tRow.getChildAt( k ) ).getText().toString().replace( ",", "." ) );
                  }
                  catch( Exception e )
                  {
                    paramsGot = false;
                  }
                }
              }
              else paramsGot = false;
            }
            // The charge-type button comes after both text fields, so it is reached only when both
            // were valid.
            if ( tRow.getChildAt( k ) instanceof ChargeTypeButton )
            {
              rowChargeType = ( ( ChargeTypeButton ) tRow.getChildAt( k ) ).getChargeType();
            }
            // Stops reading the row at the first bad field, so its charge type is never read.
            if ( paramsGot == false )
              break;
          }
          // Valid rows are written under serviceId with their name, amount and charge type.
          if ( paramsGot == true && priceId != -9999 )
          {
            ContentValues rowCv = new ContentValues();
            rowCv.put( hostActivity.getString( R.string.tc_rp_resource_id ), serviceId );
            rowCv.put( hostActivity.getString( R.string.tc_rp_name ), rowName );
            rowCv.put( hostActivity.getString( R.string.tc_rp_price ), rowDP );
            rowCv.put( hostActivity.getString( R.string.tc_rp_charge_type ), rowChargeType );
            // Rows made by addPriceRow carry id -1 and are inserted. Loaded rows carry their
            // record id and are updated.
            if ( priceId == -1 )
              ResourcePriceDao.insertPrice( rowCv, hostActivity, dbHelper );
            else
              ResourcePriceDao.updatePrice( priceId, rowCv, hostActivity, dbHelper );
          }
        }
      }
      // if name or color changed, schedule an alarm
      if ( originalShortName == null || originalColor == null
        || originalShortName != null && (!originalShortName.equals( cv.getAsString( hostActivity.getString( R.string.tc_res_shortName ) ) ) || !originalColor.equals( cv.getAsInteger( getString( R.string.tc_res_color ) ) ) ) )
      {
        // For a new resource both originals are null, so this always runs. For an existing one it
        // runs when the short name or background color differs from the first load.
        AlarmScheduler alarmScheduler = new AlarmScheduler();
        alarmScheduler.schedule( hostActivity, System.currentTimeMillis(), 2 );
      }
      // Closes the helper before finishing. onDestroy calls close again.
      dbHelper.close();
      i = new Intent();
      setResult( RESULT_OK, i );
      finish();
      return;
    }
    else if (v.getId() == R.id.delete_btn)
    {
      // A new resource has nothing to delete.
      if (serviceId == -1)
        return;
      ResourceDao.deleteResource( serviceId, hostActivity, dbHelper );
      dbHelper.close();
      i = new Intent();
      setResult( RESULT_OK, i );
      finish();
      return;
    }
    else if (v.getId() == R.id.cancel_btn)
    {
      // prices copied to a new resource stand under -1 until OK: they go with it
      if (serviceId == -1)
        ResourcePriceDao.deletePricesForResource( -1, hostActivity, dbHelper );
      // Cancel discards unsaved form edits only. Price copies and row deletions were already
      // written to the database when they happened.
      dbHelper.close();
      i = new Intent();
      setResult( RESULT_CANCELED, i );
      finish();
      return;
    }
  } // onFormButtonClick(View v)


  /**
   * Rebuilds the price table from this resource's stored prices, one row per record. Each row
   * carries the record id in its fields, charge button and trash icon, so saving and deleting can
   * find the record.
   */
  private void reloadPriceRows()
  {
    // load price rows for display on form
    ArrayList<IdValuePair> prices = ResourcePriceDao.getPriceEntries( serviceId, hostActivity, dbHelper );
    // With no stored prices the table is not cleared, so rows added on screen stay. The
    // child-discount block is hidden.
    if ( prices == null || prices.size() == 0 )
    {
      // no prices assigned
      //   -> do not display "child discount" field and controls
      findViewById( R.id.child_discount_ll ).setVisibility( View.GONE );
      return;
    }
    // there are prices
    ( ( TableLayout ) hostActivity.findViewById( R.id.pricelistrows_ll) ).removeAllViews();
    // Existing rows were removed just above, so the table mirrors the database after this loop.
    for ( int i=0; i<prices.size(); i++ )
    {
      TextView label = new PriceEditText( hostActivity, prices.get( i ).getId(), NAME_COLUMN );
      label.setSingleLine();
      label.setMinEms( 7 );
      label.setGravity( Gravity.CENTER );
      label.setText( prices.get( i ).getValues().getAsString( hostActivity.getString( R.string.tc_rp_name ) ) );
      PriceEditText editDaily = new PriceEditText( hostActivity, prices.get( i ).getId(), PRICE_COLUMN );
      editDaily.setSingleLine();
      editDaily.setMinEms( 3 );
      editDaily.setInputType( InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL );
      editDaily.setGravity( Gravity.RIGHT| Gravity.CENTER_VERTICAL );
      // The amount field shows two decimals only when there is a fraction. 12.5 shows as "12.50"
      // and 12.0 as "12". The separator follows the default locale, which the save path handles by
      // turning a comma into a dot.
      double dp = prices.get( i ).getValues().getAsDouble( hostActivity.getString( R.string.tc_rp_price ) );
      editDaily.setText( String.format( dp %1 > 0 ? "%.2f" : "%.0f", dp ) );
      TextView unitLbl = new TextView( hostActivity );
      ThemeUtils.applyTextStyle( hostActivity, unitLbl, R.style.textInput_style );
      unitLbl.setText( unitSuffix );
      unitLbl.setTextColor( ThemeUtils.resolveColor( hostActivity, R.attr.textBlueColor) );
      unitLbl.setPadding(
            hostActivity.getResources().getDimensionPixelSize( R.dimen.dialog_btn_padding ), 1
          , hostActivity.getResources().getDimensionPixelSize( R.dimen.dialog_btn_padding ), 1
          );
      unitLbl.setGravity( Gravity.CENTER );
      // The stored charge type sets the button label. Each constructor call also re-checks the
      // child-discount visibility against the rows already in the table.
      final ChargeTypeButton chType = new ChargeTypeButton( hostActivity
            , prices.get( i ).getId(), prices.get( i ).getValues().getAsInteger( getString( R.string.tc_rp_charge_type ) ) );
      chType.setPadding(
            hostActivity.getResources().getDimensionPixelSize( R.dimen.dialog_btn_paddingLeftRight ), 0
          , hostActivity.getResources().getDimensionPixelSize( R.dimen.dialog_btn_paddingLeftRight ), 0
          );
      chType.setOnClickListener( new View.OnClickListener()
      {
        @Override
        public void onClick( View v )
        {
          ChoicePopup.show( hostActivity, v, getString( R.string.text_ChargeTypeC )
              , ChoicePopup.CHARGE_TYPES, new Handler.Callback() {
                @Override
                public boolean handleMessage( Message message ) {
                  onChargeTypeChosen( v, message );
                  return false;
                }
              });
        }
      } );
      // The trash icon keeps the record id so that the delete confirmation knows which price to
      // remove.
      RowDeleteIcon trash = new RowDeleteIcon( hostActivity, prices.get( i ).getId() );
      trash.setClickable( true );
      trash.setPadding(
            hostActivity.getResources().getDimensionPixelSize( R.dimen.dialog_btn_paddingLeftRight )
          , hostActivity.getResources().getDimensionPixelSize( R.dimen.dialog_btn_padding )
          , hostActivity.getResources().getDimensionPixelSize( R.dimen.dialog_btn_paddingLeftRight )
          , hostActivity.getResources().getDimensionPixelSize( R.dimen.dialog_btn_padding )
        );
      // The id is stored in selectedPriceId before the dialog opens, because priceDeleteHandler
      // receives only the dialog's button id.
      trash.setOnClickListener( new View.OnClickListener()
      {
        @Override
        public void onClick( View v )
        {
          selectedPriceId = trash.getPriceId();
          ConfirmDialog.show( v, "?", "", priceDeleteHandler, false );
        }
      } );
      TableRow tRow = new TableRow( hostActivity );
      // name, price, unit, charge type, delete button
      tRow.addView( label, cellParams );
      tRow.addView( editDaily, cellParams );
      tRow.addView( unitLbl, cellParams );
      tRow.addView( chType, buttonParams );
      tRow.addView( trash, buttonParams );
      ( ( TableLayout ) hostActivity.findViewById( R.id.pricelistrows_ll) ).addView( tRow, cellParams );
    }
    // Runs once more after all rows are in the table. Each button's own check ran before its row
    // was added, so it did not see itself.
    updateChildDiscountVisibility();
  } // reloadPriceRows()


  /**
   * Takes the color chosen in ColorPickerActCL from the "cb" extra, stores it in bgColor and
   * paints the color button with it. The result code is not examined, only the presence of the
   * extra.
   */
  @Override
  protected void onActivityResult( int requestCode, int resultCode, Intent data )
  {
    super.onActivityResult( requestCode, resultCode, data );
    // This arrives after onStart and before onResume, so the picked color replaces the one shown.
    if ( requestCode == COLOR_PICK_REQUEST && data != null )
    {
      // color picked,
      if ( data.hasExtra( "cb" ) )
      {
        // new color assigned
        bgColor = data.getIntExtra( "cb", -1 );
        // The picked color is kept in bgColor until OK saves it.
        findViewById( R.id.bgcolor_btn ).setBackgroundColor( bgColor );
      }
    }
  }


  /**
   * Handles the add-price popup. One option appends a blank row, and the other opens the resource
   * picker whose choice goes to copyPricesHandler.
   */
  Handler.Callback addPriceHandler = new Handler.Callback()
  {
    @Override
    public boolean handleMessage(Message msg)
    {
      // The chosen option's view id arrives in msg.arg1.
      if ( msg.arg1 == R.id.btn_add_new )
      {
        addPriceRow();
      }
      else if ( msg.arg1 == R.id.btn_copy_from  )
      {
        // The picker is anchored to the add-price icon.
        CopyPicker.pickResource( hostActivity, findViewById( R.id.add_price_iv )
            , dbHelper, copyPricesHandler );
      }
      return true;
    }
  };


  /**
   * Handles the color popup: pick a new background, copy colors from another resource, reset to
   * the default, or toggle the text color. Every path updates bgColor or textColor together with
   * the color button's look.
   */
  Handler.Callback colorPickHandler = new Handler.Callback()
  {
    @Override
    public boolean handleMessage( Message msg )
    {
      if ( msg.arg1 == R.id.btn_color_pick )
      {
        // The current theme index goes along as "thx". The result returns through onActivityResult
        // under COLOR_PICK_REQUEST.
        Intent iColor = new Intent( hostActivity, ColorPickerActCL.class );
        iColor.putExtra( "thx", ThemeUtils.getThemeIndex( hostActivity ) );
        startActivityForResult( iColor, COLOR_PICK_REQUEST );
      }
      else if ( msg.arg1 == R.id.btn_color_copy )
      {
        // Copies both the background and text colors of the chosen resource. A missing id, a
        // missing helper or an empty record leaves the colors unchanged.
        CopyPicker.pickResource( hostActivity, findViewById( R.id.bgcolor_btn ), dbHelper, new Handler.Callback()
        {
          @Override
          public boolean handleMessage( Message msg )
          {
            if ( msg.obj == null )
              return false;
            long rId = ( Long ) msg.obj;
            if ( rId == -1
               || dbHelper == null
               )
              return false;
            ContentValues cvSource = ResourceDao.getResource( rId, hostActivity, dbHelper );
            if ( cvSource == null || cvSource.size() == 0 )
              return false;
            // A source with the default background (-1) gets the selector drawable, and its text
            // color is forced to -1 (white).
            bgColor = cvSource.getAsInteger( getString( R.string.tc_res_color ) );
            textColor = cvSource.getAsInteger( getString( R.string.tc_res_textcolor ) );
            if ( bgColor == -1 )
            {
              findViewById( R.id.bgcolor_btn ).setBackgroundResource(
                  R.drawable.resource_slctr_ds );
              textColor = -1;
            }
            else
            {
              findViewById( R.id.bgcolor_btn ).setBackgroundColor( bgColor );
            }
            ( ( TextView ) findViewById( R.id.bgcolor_btn ) ).setTextColor( textColor );
            return false;
          }
        } );
      }
      else
      {
        // Reset sets both colors to -1 and shows the selector drawable. Any option not matched
        // below returns without touching the text color.
        if ( msg.arg1 == R.id.btn_color_default )
        {
          bgColor = -1;
          textColor = -1;
          findViewById( R.id.bgcolor_btn ).setBackgroundResource(
              R.drawable.resource_slctr_ds );
        }
        else if ( msg.arg1 == R.id.btn_textcolor )
        {
          // Toggles between black and white. Since -1 equals Color.WHITE, white text becomes black
          // and any other color becomes white.
          if ( textColor == -1 )
            textColor = Color.BLACK;
          else
            textColor = Color.WHITE;
        }
        else return true;
        ( ( TextView ) findViewById( R.id.bgcolor_btn ) ).setTextColor( textColor );
      }
      return true;
    }
  };


  /**
   * Runs when the delete confirmation returns. Only its OK button deletes the resource, and the
   * activity then finishes with RESULT_OK.
   */
  Handler.Callback deleteHandler = new Handler.Callback()
  {
    /* For deleting the resource */
    @Override
    public boolean handleMessage( Message msg )
    {
      if ( msg.arg1 == R.id.ok_btn )
      {
        // delete current resource
        if ( ResourceEditAct_dds.this.serviceId == -1 )
        {
          return false;
        }
        // The resource is removed from the database at once, and the reminders are then
        // reprocessed against the changed data.
        ResourceDao.deleteResource( serviceId, hostActivity, dbHelper );
        ReminderScheduler s = new ReminderScheduler();
        s.processReminders( getApplicationContext(), dbHelper );
        setResult( RESULT_OK );
        finish();
      }
      return false;
    }
  };


  /**
   * Runs when a price row's delete confirmation returns. On OK it deletes the record named by
   * selectedPriceId and removes the first table row whose price field carries that id.
   */
  Handler.Callback priceDeleteHandler = new Handler.Callback()
  {
    /* For deleting a price row */
    @Override
    public boolean handleMessage( Message msg )
    {
      if ( msg.arg1 != R.id.ok_btn )
        return false;
      // A selectedPriceId of -1 has no record to delete. The loop below still removes a matching
      // row from the table.
      if ( selectedPriceId != -1 )
      {
        ResourcePriceDao.deletePrice( selectedPriceId, hostActivity, dbHelper );
      }
      // remove table row
      for ( int i=0; i<( ( android.widget.TableLayout ) hostActivity.findViewById( R.id.pricelistrows_ll) ).getChildCount(); i++ )
      {
        // Rows are matched by the price id stored in their PriceEditText. The loaded rows all have
        // distinct record ids.
        if ( ( ( android.widget.TableLayout ) hostActivity.findViewById( R.id.pricelistrows_ll) ).getChildAt( i ) instanceof TableRow )
        {
          TableRow tRow = ( TableRow ) ( ( android.widget.TableLayout ) hostActivity.findViewById( R.id.pricelistrows_ll) ).getChildAt( i );
          for ( int i4 = 0; i4<tRow.getChildCount(); i4++ )
          {
            if ( tRow.getChildAt( i4 ) instanceof PriceEditText )
            {
              if ( selectedPriceId == ( ( PriceEditText ) tRow.getChildAt( i4 ) ).getPriceId() )
              {
                // delete row
                ( ( android.widget.TableLayout ) hostActivity.findViewById( R.id.pricelistrows_ll) ).removeViewAt( i );
                // Returns after the first match, so the index shift caused by the removal does not
                // matter.
                return false;
              }
            }
          }
        }
      }
      return false;
    }
  };



  // implementation /////////////////////////////////////////////////////////

  static final int NAME_COLUMN = 1;
  /**
   * These two values are the column tags used by PriceEditText.getColumn to tell a row's name
   * field from its amount field.
   */
  static final int PRICE_COLUMN = 2;

  /**
   * Text field in a price row that remembers which price record it edits (-1 for a new row) and
   * whether it holds the name or the amount.
   */
  class PriceEditText extends EditText
  {
    private long priceId;
    private int column;

    public PriceEditText(Context context, long priceId, int column )
    {
      super( context );
      this.priceId = priceId;
      this.column = column;
      this.setTextAppearance( R.style.textInput_style );
      this.setTextColor( ThemeUtils.resolveColor( context, R.attr.textWhiteColor ) );
      this.setBackgroundResource( ThemeUtils.resolveResourceId( context, R.attr.textInputBackground ) );
    }

    public long getPriceId() { return priceId; }
    /**
     * Returned as long, but compared directly with the int column constants.
     */
    public long getColumn() { return column; }
  }


  /**
   * Button in a price row that holds the row's charge-type code and shows a matching label. The
   * code is read back by the save loop and the visibility check.
   */
  class ChargeTypeButton extends Button
  {

    private int chargeType;
    private long priceId;

    public ChargeTypeButton(Context context, long priceId, int chargeType )
    {
      super( context );
      this.priceId = priceId;
      this.chargeType = chargeType;
      // Starts unclickable. The row builders' setOnClickListener makes it clickable again.
      this.setClickable( false );
      ThemeUtils.applyButtonStyle( hostActivity, this, R.style.dataForm_labelStyle );
      this.setTextColor( ThemeUtils.resolveColor( hostActivity, R.attr.formBtnTextColor ) );
      this.setBackgroundResource( ThemeUtils.resolveResourceId( context, R.attr.formButtonBackground) );
      applyChargeTypeLabel();
    }


    /**
     * Maps each code to its label: -9998 per hour, -9997 per day, -9996 per day and person, -9995
     * per hour and person. Any other code leaves the text unchanged.
     */
    private void applyChargeTypeLabel()
    {
      switch ( chargeType )
      {
        case -9998:
        {
          setText( ResourceEditAct_dds.this.getString( R.string.text_chargePerHour ) );
          break;
        }
        case -9997:
        {
          setText( ResourceEditAct_dds.this.getString( R.string.text_chargePerDay ) );
          break;
        }
        case -9996:
        {
          setText( ResourceEditAct_dds.this.getString( R.string.text_chargePerDayPerson ) );
          break;
        }
        case -9995:
        {
          setText( ResourceEditAct_dds.this.getString( R.string.text_chargePerHourPerson ) );
          break;
        }
        default:
        {
          break;
        }
      }
      // Every label change re-checks whether the child-discount block should be visible, including
      // during construction.
      updateChildDiscountVisibility();
    }


    public int getChargeType()
    {
      return chargeType;
    }


    /**
     * Called by onChargeTypeChosen with a code from the popup. The new value is saved only when OK
     * walks the rows.
     */
    public void setChargeType( int chargeType )
    {
      this.chargeType = chargeType;
      applyChargeTypeLabel();
    }

  }


  /**
   * Trash icon for a stored price row that keeps the record id for the delete confirmation. The
   * theme index picks the icon the same way addPriceRow does.
   */
  class RowDeleteIcon extends ImageView
  {
    private long priceId;

    public RowDeleteIcon(Context context, long priceId)
    {
      super( context );
      this.priceId = priceId;
      // appearance
      this.setImageResource(
          ThemeUtils.getThemeIndex( hostActivity ) < 5
          ? R.drawable.ic_trash_white : R.drawable.ic_trash_black );
      this.setBackgroundResource( ThemeUtils.resolveResourceId( context, R.attr.formButtonBackground) );
    }

    public long getPriceId() { return priceId; }
  }


  /**
   * Sets the theme before the layout is inflated, wires the buttons, opens the database helper and
   * builds the shared row layouts. Filling the form with data is left to onStart.
   */
  @Override
  protected void onCreate( Bundle savedInstanceState ) {
    super.onCreate( savedInstanceState );
    ThemeUtils.applyTheme( hostActivity );
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.resource_edit_act);

    // -1 when the caller passes no id, which puts the form in new-resource mode.
    serviceId       = getIntent().getLongExtra( "sid", -1 );

    headerLabel     = ( TextView ) findViewById( R.id.hdr_label );
    shortNameEdit   = ( EditText ) findViewById( R.id.srvc_shortName_editText );
    descriptionEdit = ( EditText ) findViewById( R.id.srvc_description_editText );

    findViewById( R.id.bgcolor_btn ).setOnClickListener( new View.OnClickListener()
    {
      @Override
      public void onClick( View v )
      {
        ChoicePopup.show( hostActivity, v, "?", ChoicePopup.COLOR_OPTIONS, colorPickHandler );
      }
    } );

    findViewById( R.id.add_price_iv ).setOnClickListener( new View.OnClickListener()
    {
      @Override
      public void onClick( View v )
      {
        ChoicePopup.show( hostActivity, v, "?", ChoicePopup.ADD_PRICE_OPTIONS, addPriceHandler );
      }
    } );

    findViewById( R.id.cp_descr_btn ).setOnClickListener( new View.OnClickListener()
    {
      @Override
      public void onClick( View v )
      {
        CopyPicker.pickResource( hostActivity, v, dbHelper, copyDescriptionHandler );
      }
    } );

    findViewById( R.id.ok_btn ).setOnClickListener( new View.OnClickListener()
    {
      @Override
      public void onClick( View view )
      {
        ResourceEditAct_dds.this.onFormButtonClick( view );
      }
    } );
    // A new resource has nothing to delete, so its delete button is hidden. An existing one asks
    // for confirmation and is handled by deleteHandler.
    if ( serviceId == -1 ) {
      findViewById( R.id.delete_btn ).setVisibility( View.GONE );
    }
    else
    {
      findViewById( R.id.delete_btn ).setOnClickListener( new View.OnClickListener()
      {
        @Override
        public void onClick( View v )
        {
          ConfirmDialog.show( v, "", "", deleteHandler, false );
        }
      } );
    }
    findViewById( R.id.cancel_btn ).setOnClickListener( new View.OnClickListener()
    {
      @Override
      public void onClick( View view )
      {
        ResourceEditAct_dds.this.onFormButtonClick( view );
      }
    } );

    // The helper is created after the listeners are attached. Those listeners only fire once
    // onCreate has returned.
    dbHelper = new DatabaseHelper( getApplicationContext() );

    // PREPARE THE INPUT FIELDS
    InputFilter[] fltr={new InputFilter.LengthFilter( 25 )};
    // Limits the short name to 25 characters.
    shortNameEdit.setFilters( fltr );

    // get configuration values
    DatabaseInitializer dbInit = new DatabaseInitializer( getApplicationContext() );
    // Takes the first token of the configured payment units, splitting on commas and spaces: "EUR,
    // USD" gives " EUR".
    unitSuffix = " " + dbInit.getConfigValue( hostActivity.getString( R.string.appCfg_paymentUnits ) ).trim().split( "[,\\ ]" )[0];

    // generate params
    cellParams = new TableRow.LayoutParams( TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT );
    // Text cells get half the button padding as margin on each side and are centered vertically in
    // their row.
    cellParams.setMargins(
          hostActivity.getResources().getDimensionPixelSize( R.dimen.dialog_btn_padding )/2
        , hostActivity.getResources().getDimensionPixelSize( R.dimen.dialog_btn_padding )/2
        , hostActivity.getResources().getDimensionPixelSize( R.dimen.dialog_btn_padding )/2
        , hostActivity.getResources().getDimensionPixelSize( R.dimen.dialog_btn_padding )/2 );
    cellParams.gravity = Gravity.CENTER_VERTICAL;
    // The charge and trash buttons fill the row's height.
    buttonParams = new TableRow.LayoutParams( TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.MATCH_PARENT );
    buttonParams.setMargins(
          hostActivity.getResources().getDimensionPixelSize( R.dimen.dialog_btn_padding )
        , hostActivity.getResources().getDimensionPixelSize( R.dimen.dialog_layout_margin )
        , hostActivity.getResources().getDimensionPixelSize( R.dimen.dialog_btn_padding )
        , hostActivity.getResources().getDimensionPixelSize( R.dimen.dialog_layout_margin ) );
    buttonParams.gravity = Gravity.CENTER_VERTICAL;


    // The loaded object is kept in the settings field.
    settings = new AdLoader();
    settings.load( hostActivity );

  } // onCreate

  /**
   * Releases the database helper when the activity is destroyed, including after the button paths
   * have already closed it.
   */
  @Override
  protected void onDestroy() {
    super.onDestroy();
    dbHelper.close();
  }

  /**
   * Fills the form once, either with defaults for a new resource or with the stored record, then
   * builds the price table.
   */
  @Override
  protected void onStart() {
    super.onStart();
    // Later starts, for example after the color picker returns, leave the form as the user left
    // it.
    if ( formLoaded )
      return;
    formLoaded = true;
    Resources r = getApplicationContext().getResources();
    // A new resource starts with list position 1, child discount 0 and default colors.
    if ( serviceId == -1 ) {
      headerLabel.setText( r.getString( R.string.text_new_service_data_text ) );
      ( ( EditText ) findViewById( R.id.listposition_value_et ) ).setText( "1" );
      ( ( EditText ) findViewById( R.id.child_discount_et ) ).setText( "0" );
      bgColor = -1;
      textColor = -1;
      findViewById( R.id.bgcolor_btn ).setBackgroundResource(
          R.drawable.resource_slctr_ds );
    } else {
      // The stored values replace the form fields. The short name is also kept as the original for
      // the change check in OK.
      ContentValues cv = ResourceDao.getResource( serviceId,hostActivity, dbHelper );
      // onStart fills the fields from the database on the first start only, so edits survive a
      // return from the color picker. The originals used for the change check are kept from the
      // first load only.
      String shortName = cv.getAsString(
          r.getString( R.string.tc_res_shortName ) );
      // remember name of existing record
      if ( originalShortName == null )  // only first time
        originalShortName = shortName;
      String description = cv.getAsString( r.getString( R.string.tc_res_note ) );
      shortNameEdit.setText( shortName );
      descriptionEdit.setText( description );
      ( ( EditText ) findViewById( R.id.listposition_value_et ) ).setText(
          ""
          + cv.getAsInteger( r.getString(
          R.string.tc_res_list_position ) ) );
      ( ( EditText ) findViewById( R.id.child_discount_et ) ).setText(
          ""
          + cv.getAsInteger( getString(
          R.string.tc_res_child_discount ) ) );
      bgColor = cv.getAsInteger( getString( R.string.tc_res_color ) );
      textColor = cv.getAsInteger( getString( R.string.tc_res_textcolor ) );
      // The original color is captured once and compared with bgColor when OK is pressed.
      if ( originalColor == null )
        originalColor = new Integer( bgColor );  // only first time
      // With the default background, the selector drawable is shown and the text is set to white.
      if ( bgColor == -1 )
      {
        findViewById( R.id.bgcolor_btn ).setBackgroundResource(
            R.drawable.resource_slctr_ds );
        textColor = Color.WHITE;
      }
      else
      {
        findViewById( R.id.bgcolor_btn ).setBackgroundColor( bgColor );
      }
    }
    ( ( TextView ) findViewById( R.id.bgcolor_btn ) ).setTextColor( textColor );
    // Builds the price rows and sets the child-discount visibility from their charge types.
    reloadPriceRows();
  } // onStart()

} // EOC
