/*
 * Lets the user pick recipients from one of five lists and send one SMS text to all of them. Each
 * list mode (CuGroup, employee, reservation group, reservation date and resource) clears and
 * rebuilds two parallel LinearLayouts: cb_rows_ll gets one row per item holding a
 * SelectableCheckBox built with the item's record id, and text_rows_ll gets the matching label
 * line. Both are added through handler posts in the same order, so the two columns line up. Each
 * checkbox change, while listenersEnabled is true, rescans all checked boxes, resolves them to
 * user ids whose phone number has at least four characters, stores them without duplicates in
 * selectedUserIds and shows their count in msgsnum_tv. The send button joins those users' numbers
 * with commas and passes them with the edited text to PhoneActions.sendSms.
 */
package gmin.app.reservations.dds2.free;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils.TruncateAt;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import app.booking.ReservationQueries;
import app.booking.PhoneActions;
import app.booking.ResourceDao;
import app.booking.DatabaseHelper;
import app.booking.CopyPicker;
import app.booking.IdValuePair;
import app.booking.TimeFormat;
import app.booking.GroupMsgDialog;
import app.booking.DatabaseInitializer;
import app.booking.ThemeUtils;
import app.booking.GroupColorRepository;
import app.booking.EmployeeDb;
import app.booking.UserRepository;

/**
 * All state lives on the instance except the theme colors, which are static; the shared
 * listenersEnabled flag is switched off around programmatic check changes so listeners don't
 * recount or clear one another.
 */
public class MassMessageActivity2 extends Activity
{
	/**
	 * Theme colors are resolved from attributes in onCreate before any row is built. Being static,
	 * every instance shares them and the latest onCreate wins. Reservation rows use colorText2 for
	 * the start time, colorText3 for the duration, colorText4 for the employee, colorText5 for the
	 * resource, colorText6 for the persons list and colorTextTrd for the note.
	 */
	static int colorOrange = 0;
	static int colorLightPurple = 0;
	static int colorWhite = 0;
	static int colorOrangeAccent = 0;
	static int colorText1 = 0;
	static int colorText2 = 0;
	static int colorText3 = 0;
	static int colorText4 = 0;
	static int colorText5 = 0;
	static int colorText6 = 0;
	static int colorTextTrd = 0;

    Activity activity = this;
    /**
     * Built in onCreate; getConfigValue supplies the message template and the signature that
     * replaces its signature placeholder.
     */
    DatabaseInitializer appPrefs= null;
    /**
     * Opened in onCreate and closed in onDestroy; every repository and query call in this class is
     * passed this helper.
     */
    DatabaseHelper dbHelper= null;;
    ContentValues appConfig= null; 

    /**
     * Created in onCreate on the UI thread, so runnables posted by the show methods run there, one
     * after another, in the order they were posted.
     */
    Handler handler =null;
    /**
     * User ids of the current recipients, without duplicates. The selection routines clear and
     * refill it on each checkbox change, and the send button refuses to send while it is empty.
     */
    ArrayList<Long> selectedUserIds =  new ArrayList< Long>();
    /**
     * Epoch millisecond bounds of the date window, restored from saved settings in onCreate and
     * replaced in onActivityResult. A reservation is kept when its span touches the window.
     */
    long fromTime = -1;
    long toTime = -1;

    /**
     * View id of the date button clicked last; onActivityResult uses it to decide whether the
     * picked day sets fromTime or toTime.
     */
    int pickedDateButtonId = -1;
    
	/**
	 * Codes for smsTextMode. sendMessage and sendToSelected act only when smsTextMode equals
	 * modeCuGroupCode, its starting value.
	 */
	final int modeCuGroupCode = 1;
    final int modeEmployeeCode = 2;;
    
    int smsTextMode = modeCuGroupCode;

    /**
     * Codes for mode, the list currently shown. modeMenuCallback, updateModeButton,
     * onActivityResult and showReservationMode branch on them. Their values overlap the
     * smsTextMode codes, but each set is compared only with its own field.
     */
    final int codeCuGroupCode = 1;
    final int codeEmployeeCode = 2;
    final int codeRsvGroup = 3;
    final int codeRsvDate = 4;
    final int codeResource = 5;
   
    final int codeFromBtn = 1;
    final int codeToBtn = 2;

    /**
     * Starts as codeRsvGroup, but onCreate ends with showCuGroupMode, which sets codeCuGroupCode
     * before the first list is built.
     */
    int mode = codeRsvGroup;
    
    /**
     * Resource id used in resource mode. Starts as -9999L; onCreate replaces it with the first
     * listed resource that is not a group separator, and serviceCallback replaces it with the
     * picked one.
     */
    long serviceId = -9999L;

	final String SMS_SENT_ACTION = "SMS_SENT";

    
    /**
     * Set by sendMessage: null at the start of each call, then 0 once the text has been handed to
     * sendSmsTo.
     */
    Integer  sendResult = null;

    /**
     * Built once in onCreate and reused for every generated row, so onCreate must build them
     * before it calls showCuGroupMode.
     */
    private LinearLayout.LayoutParams wrapLayoutParams = null;
    private LinearLayout.LayoutParams fullLayoutParams = null;
    private LinearLayout.LayoutParams rowLayoutParams = null;
    private LinearLayout.LayoutParams lineLayoutParams = null;
    private LinearLayout.LayoutParams boxLayoutParams = null;
    
    private LinearLayout.LayoutParams colorBoxLayoutParams = null;
    private LinearLayout.LayoutParams buttonRowParams = null;
 
    /**
     * Shared guard for every checkbox listener. Code that checks boxes itself sets it to false
     * first so the listeners return at once, then sets it back to true.
     */
    boolean listenersEnabled = true;
    /**
     * Called by the target dialog opened from to_mode_btn. It sets mode and rebuilds the list for
     * the chosen entry.
     */
    Handler.Callback modeMenuCallback = new  Handler.Callback() {
 	 	   @Override
 		   public boolean handleMessage(Message item) {

 		        // arg1 holds the view id of the chosen menu entry; an id that matches no case
 		        // leaves mode and the list unchanged.
 		        switch (item.arg1)
 		        {
	 		        case R.id.btn_grpmsg_mode_cugrp:
	 		        		mode = codeCuGroupCode;
	 		        		showCuGroupMode();
	 		        	break;
       		        // Mode is set before showReservationMode runs because that method does not set
       		        // mode itself; it reads mode to decide whether to show the resource button and
       		        // the resource column.
       		        case R.id.btn_grpmsg_mode_resource :
			        		mode = codeResource;
			        		showReservationMode(serviceId);
	 		        	break;
	 		        // Date mode passes -9999L where resource mode passes serviceId, the same value
	 		        // the selection routines pass for the id arguments of queryReservations.
	 		        case R.id.btn_grpmsg_mode_rsvdate :
			        		mode = codeRsvDate;
			        		showReservationMode(-9999L);
		 		        break;
 		                case R.id.btn_grpmsg_mode_rsvgrp :
			        		mode = codeRsvGroup;
			        		showReservationGroupMode(); 		        	
       		        	break; 		                
 		                case R.id.btn_grpmsg_mode_employee :
 		                	mode = codeEmployeeCode;
 		               		showEmployeeMode();
 		                break;
 		                    		        		
 		        }    
			// Returning true tells the caller the message was handled.
			return  true;
		   }
    }; 

    /**
     * Lists every available group as a checkbox and label. Checking groups selects all users whose
     * group id is checked, with no date filter.
     */
    private void showCuGroupMode()
    {
    	mode = codeCuGroupCode;
		updateModeButton();
		// Everything from the previous mode is removed or hidden first. The all-checkbox row stays
		// hidden until the runnable posted after the loop shows it, and the count restarts at 0
		// because the new boxes start unchecked.
		findViewById(R.id.allCboxRow_ll).setVisibility( View.GONE);
		((LinearLayout)findViewById(R.id.cb_rows_ll)).removeAllViews();
		((LinearLayout)findViewById(R.id.text_rows_ll)).removeAllViews();
		findViewById(R.id.srvc_ll).setVisibility( View.GONE);
		// The date bar is hidden because selectServantRecipients picks users by group only.
		findViewById(R.id.set_dates_ll).setVisibility( View.GONE);
		((TextView)findViewById(R.id.msgsnum_tv)).setText("0");

		// A null list leaves the screen cleared, with the all-checkbox row hidden.
		final ArrayList<IdValuePair>  groups = GroupColorRepository.listGroups(activity, dbHelper);
		if(groups==null)
		{
		    	return;
		}
        int cboxDrawable = ThemeUtils.resolveResourceAttr(activity, R.attr.cb_custom);
    	for( IdValuePair entry : groups )
    	{
    		// Groups whose tc_servant_available value is 0 get no row.
    		if(entry.getValues().getAsInteger(getString(R.string.tc_servant_available))==0)
    		{
    			continue;
    		}
    		// The label background is looked up by tc_servant_const_id. The checkbox below carries
    		// the entry id, which selectServantRecipients compares with each user's
    		// tc_user_group_id.
    		int  groupId = entry.getValues().getAsInteger( activity.getString(R.string.tc_servant_const_id));
    		// Surname and name are joined with no separator between them.
    		String  groupName = entry.getValues().getAsString(activity.getString(R.string.tc_servant_surname))
    				+	entry.getValues().getAsString(activity.getString(R.string.tc_servant_name));
    		final  TextView tv = new TextView( activity );
			ThemeUtils.applyTextStyle(activity,  tv,R.style.dataForm_labelStyle );
			tv.setTextColor( Color.WHITE );
			tv.setText( groupName );    
			tv.setMaxLines(1);
			tv.setEllipsize( TruncateAt.END );
			tv.setGravity( Gravity.CENTER );
			tv.setBackgroundResource(GroupColorRepository.getGroupBackground(activity, groupId) );
 			tv.setPadding( activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight),
 						   activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin),
 						   activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight),
 						   activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin) );

    		// The checkbox keeps the row's record id; the selection routines read it back with
    		// getRecordId.
    		SelectableCheckBox userCb = new  SelectableCheckBox(activity,  entry.getId());
    		userCb.setButtonDrawable( cboxDrawable);
    		userCb.setOnCheckedChangeListener( 
    				new OnCheckedChangeListener()
    				{
    					@Override
    					public void onCheckedChanged(CompoundButton cb, boolean state) 
    					{						
    						// Changes made while listenersEnabled is false skip the recount.
    						if( listenersEnabled == false) return;
    						selectServantRecipients();
 
    						// Unchecking one box also clears all_cb. Listeners are off meanwhile
    						// so the all_cb listener does not uncheck every other box.
    						if(state == false)
    						{
    							listenersEnabled = false;
    							((CheckBox)(activity.findViewById(R.id.all_cb) )).setChecked(false);
    							listenersEnabled = true;
    						}    						
    					
    					} 
    				}
    		);

    		// A checkbox with the same drawable opens each text line. setWidth(1) and
    		// boxLayoutParams keep it one pixel wide.
    		CheckBox spaceCb = new  CheckBox(activity );
    		spaceCb.setButtonDrawable( cboxDrawable);
    		spaceCb.setWidth(1);
    		spaceCb.setBackgroundColor(0x112233);
    		
       		 // The checkbox sits alone in its own row view, so each child of cb_rows_ll holds one
       		 // SelectableCheckBox. The selection loops still scan every child of each row and skip
       		 // anything that is not a SelectableCheckBox.
       		 final LinearLayout  buttonRow =  new LinearLayout(activity); 
       		 buttonRow.setLayoutParams( new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
       		 buttonRow.setOrientation( LinearLayout.HORIZONTAL );     		 
       		 buttonRow.setPadding( getResources().getDimensionPixelSize(R.dimen.dialog_layout_margin),0,
       				 				getResources().getDimensionPixelSize(R.dimen.dialog_layout_margin),0 );
       		 buttonRow.addView( userCb, buttonRowParams);    			             
       	 
       		 final  Handler.Callback activityCallback = new Handler.Callback() {
	   			  @Override
	   			  public boolean handleMessage(Message msg) 
	   			  {
	   				((LinearLayout)findViewById(R.id.cb_rows_ll)).addView( buttonRow, 
		  		    			 rowLayoutParams);
	   				  
	   				return  true;
	   			  }
	   	   	 };

            // The row is added in a posted runnable rather than right away, so it appears after
            // this method returns. Each item posts its checkbox row and then its text line to the
            // same queue, so both columns keep the same order.
            handler.post(   new Runnable() 
            {
             	  @Override
             	  public void run() 
             	  {
           		 	   activityCallback.handleMessage(null); 
             	  }
             });     			             

       		 // The text line pairs the one-pixel box with the label stretched to full width; it
       		 // goes into text_rows_ll beside the checkbox row.
       		 final LinearLayout  line =  new LinearLayout(activity); 
       		line.setOrientation( LinearLayout.HORIZONTAL );
       		line.addView( spaceCb, boxLayoutParams );
       		line.addView( tv, fullLayoutParams);
       		line.setPadding(0, 0, 0, 0);

       		 final  Handler.Callback activityCallback2 = new Handler.Callback() {
	   			  @Override
	   			  public boolean handleMessage(Message msg) 
	   			  {
                      ((LinearLayout)activity.findViewById(R.id.text_rows_ll)).addView(line, 
                    			  lineLayoutParams);
   
	   				  
	   				return  true;
	   			  }
	   	   	 };
           handler.post(   new Runnable() 
            {
          	  @Override
          	  public void run() 
          	  {
         		 	   activityCallback2.handleMessage(null); 
          	  }
            });     			             
        } 
    	
    	// Posted after all row additions, so the all-checkbox row becomes visible only once the
    	// rows are in place. A list of size zero keeps it hidden.
    	if(groups.size() > 0 )
    	{
    	     handler.post(   new Runnable() 
             {
           	  @Override
           	  public void run() 
           	  {
         		findViewById(R.id.allCboxRow_ll).setVisibility( View.VISIBLE);
           	  }
             });     			             
    	 
    	}

    	
		// all_cb is reset without running its listener, so no recount happens while the new boxes
		// are still unchecked.
		listenersEnabled = false;
		((CheckBox)(activity.findViewById(R.id.all_cb) )).setChecked(false);
		listenersEnabled = true;
     
        return  ;
    }
    
    /**
     * Lists every employee summary as a checkbox and label. Checking employees selects the people
     * booked on their reservations inside the date window.
     */
    private void showEmployeeMode()
    {
    	mode = codeEmployeeCode;
		updateModeButton();
		findViewById(R.id.allCboxRow_ll).setVisibility( View.GONE);
		((LinearLayout)findViewById(R.id.cb_rows_ll)).removeAllViews();
		((LinearLayout)findViewById(R.id.text_rows_ll)).removeAllViews();
		findViewById(R.id.srvc_ll).setVisibility( View.GONE);
		// The date bar is shown because selectEmployeeRecipients keeps only reservations that
		// touch fromTime..toTime.
		findViewById(R.id.set_dates_ll).setVisibility( View.VISIBLE);
		((TextView)findViewById(R.id.msgsnum_tv)).setText("0");

		// A null list leaves the screen cleared, with the all-checkbox row hidden.
		final ArrayList<IdValuePair>  resources = EmployeeDb.listSummaries
		(activity, dbHelper);
		if(resources==null)
		{
		    	return;
		}
		
        int cboxDrawable = ThemeUtils.resolveResourceAttr(activity, R.attr.cb_custom);
    	for( IdValuePair entry : resources )
    	{
    		// If tc_emp_label is empty the label becomes surname, then a space when the surname is
    		// not empty, then name; an empty surname with name N gives just N.
    		String  resourceName = entry.getValues().getAsString(activity.getString(R.string.tc_emp_label));
    		if(resourceName.isEmpty())
    		{
    			resourceName = entry.getValues().getAsString(activity.getString(R.string.tc_emp_surname));
    			if(!resourceName.isEmpty()) resourceName += " ";
    			resourceName += entry.getValues().getAsString(activity.getString(R.string.tc_emp_name));
    		}
    		
    		final  TextView tv = new TextView( activity );
			ThemeUtils.applyTextStyle(activity,  tv,R.style.dataForm_labelStyle );

			// Theme indexes below 4 get white label text, all others black.
			int themeColor = ThemeUtils.getThemeIndex(activity);
            if(themeColor < 4) tv.setTextColor( Color.WHITE );
        	else               tv.setTextColor( Color.BLACK );;
			
			tv.setText( resourceName );    
			tv.setMaxLines(1);
			tv.setEllipsize( TruncateAt.END );
			tv.setGravity(  Gravity.CENTER );
  			tv.setPadding( activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight),
  						   activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin),
  						   activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight),
  						   activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin) );

     		// The checkbox carries the employee entry id, which selectEmployeeRecipients compares
     		// with each reservation's tc_rsv_emp_id.
     		SelectableCheckBox userCb = new  SelectableCheckBox(activity, entry.getId() );
    		userCb.setButtonDrawable( cboxDrawable);
    		userCb.setOnCheckedChangeListener( 
    				new OnCheckedChangeListener()
    				{
    					@Override
    					public void onCheckedChanged(CompoundButton cb, boolean state) 
    					{						
    						if( listenersEnabled == false) return;
    						// Rescans all boxes each time, so the count reflects every checked
    						// employee, not just this one.
    						selectEmployeeRecipients();
    						
    						if(state == false)
    						{
    							listenersEnabled = false;
    							((CheckBox)(activity.findViewById(R.id.all_cb) )).setChecked(false);
    							listenersEnabled = true;
    						}    						
    					
    					} 
    				}
    		);

    		CheckBox spaceCb = new  CheckBox(activity );
    		spaceCb.setButtonDrawable( cboxDrawable);
    		spaceCb.setWidth(1);
    		spaceCb.setBackgroundColor(0x112233);
    		
       		 final LinearLayout  buttonRow =  new LinearLayout(activity); 
       		 buttonRow.setLayoutParams( new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
       		 buttonRow.setOrientation( LinearLayout.HORIZONTAL );     		 
       		 buttonRow.setPadding( getResources().getDimensionPixelSize(R.dimen.dialog_layout_margin),0,
       				 				getResources().getDimensionPixelSize(R.dimen.dialog_layout_margin),0 );
       		 buttonRow.addView( userCb, buttonRowParams);    			             
       	 
       		 final  Handler.Callback activityCallback = new Handler.Callback() {
	   			  @Override
	   			  public boolean handleMessage(Message msg) 
	   			  {
	   				((LinearLayout)findViewById(R.id.cb_rows_ll)).addView( buttonRow, 
		  		    			 rowLayoutParams);
	   				  
	   				return  true;
	   			  }
	   	   	 };

            handler.post(   new Runnable() 
            {
             	  @Override
             	  public void run() 
             	  {
           		 	   activityCallback.handleMessage(null); 
             	  }
             });     			             

       		 final LinearLayout  line =  new LinearLayout(activity); 
       		line.setOrientation( LinearLayout.HORIZONTAL );
       		line.addView( spaceCb, boxLayoutParams );
       		line.addView( tv, fullLayoutParams);
       		line.setPadding(0, 0, 0, 0);

       		 final  Handler.Callback activityCallback2 = new Handler.Callback() {
	   			  @Override
	   			  public boolean handleMessage(Message msg) 
	   			  {
                      ((LinearLayout)activity.findViewById(R.id.text_rows_ll)).addView(line, 
                    			  lineLayoutParams);
   
	   				  
	   				return  true;
	   			  }
	   	   	 };
           handler.post(   new Runnable() 
            {
          	  @Override
          	  public void run() 
          	  {
         		 	   activityCallback2.handleMessage(null); 
          	  }
            });     			             
        } 
    	
    	// Posted after all rows, so the all-checkbox row shows only once they exist; a size-zero
    	// list keeps it hidden.
    	if(resources.size() > 0 )
    	{
    	     handler.post(   new Runnable() 
             {
           	  @Override
           	  public void run() 
           	  {
         		findViewById(R.id.allCboxRow_ll).setVisibility( View.VISIBLE);
           	  }
             });     			             
    	 
    	}

		// all_cb is cleared without running its listener.
		listenersEnabled = false;
		((CheckBox)(activity.findViewById(R.id.all_cb) )).setChecked(false);
		listenersEnabled = true;

        return  ;
    }

    /**
     * Builds the same group rows as showCuGroupMode, but the date bar stays visible and each
     * checkbox calls selectGroupRecipients. That method selects the people booked on reservations
     * of the checked groups inside the date window.
     */
    private void showReservationGroupMode()
    {
    	mode = codeRsvGroup;
		updateModeButton();
		findViewById(R.id.allCboxRow_ll).setVisibility( View.GONE);
		((LinearLayout)findViewById(R.id.cb_rows_ll)).removeAllViews();
		((LinearLayout)findViewById(R.id.text_rows_ll)).removeAllViews();
		findViewById(R.id.srvc_ll).setVisibility( View.GONE);
		findViewById(R.id.set_dates_ll).setVisibility( View.VISIBLE);
		((TextView)findViewById(R.id.msgsnum_tv)).setText("0");

		final ArrayList<IdValuePair>  groups = GroupColorRepository.listGroups(activity, dbHelper);
		if(groups==null)
		{
		    	return;
		}
        int cboxDrawable = ThemeUtils.resolveResourceAttr(activity, R.attr.cb_custom);
    	for( IdValuePair entry : groups )
    	{
    		// Groups whose tc_servant_available value is 0 get no row.
    		if(entry.getValues().getAsInteger(getString(R.string.tc_servant_available))==0)
    		{
    			continue;
    		}
    		int  groupId = entry.getValues().getAsInteger( activity.getString(R.string.tc_servant_const_id));
    		String  groupName = entry.getValues().getAsString(activity.getString(R.string.tc_servant_surname))
    				+	entry.getValues().getAsString(activity.getString(R.string.tc_servant_name));
    		final  TextView tv = new TextView( activity );
			ThemeUtils.applyTextStyle(activity,  tv,R.style.dataForm_labelStyle );
			tv.setTextColor( Color.WHITE );
			tv.setText( groupName );    
			tv.setMaxLines(1);
			tv.setEllipsize( TruncateAt.END );
			tv.setGravity( Gravity.CENTER );
			tv.setBackgroundResource(GroupColorRepository.getGroupBackground(activity, groupId) );
 			tv.setPadding( activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight),
 						   activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin),
 						   activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight),
 						   activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin) );

    		// The checkbox id is the group entry id, which selectGroupRecipients compares with
    		// each reservation's tc_rsv_group_dbId.
    		SelectableCheckBox userCb = new  SelectableCheckBox(activity,  entry.getId());
    		userCb.setButtonDrawable( cboxDrawable);
    		userCb.setOnCheckedChangeListener( 
    				new OnCheckedChangeListener()
    				{
    					@Override
    					public void onCheckedChanged(CompoundButton cb, boolean state) 
    					{						
    						if( listenersEnabled == false) return;
    						// Rescans every box and reruns the reservation query, so the count
    						// always covers all checked groups.
    						selectGroupRecipients();
    						
    						if(state == false)
    						{
    							listenersEnabled = false;
    							((CheckBox)(activity.findViewById(R.id.all_cb) )).setChecked(false);
    							listenersEnabled = true;
    						}    						
    					
    					} 
    				}
    		);

    		CheckBox spaceCb = new  CheckBox(activity );
    		spaceCb.setButtonDrawable( cboxDrawable);
    		spaceCb.setWidth(1);
    		spaceCb.setBackgroundColor(0x112233);
    		
       		 final LinearLayout  buttonRow =  new LinearLayout(activity); 
       		 buttonRow.setLayoutParams( new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
       		 buttonRow.setOrientation( LinearLayout.HORIZONTAL );     		 
       		 buttonRow.setPadding( getResources().getDimensionPixelSize(R.dimen.dialog_layout_margin),0,
       				 				getResources().getDimensionPixelSize(R.dimen.dialog_layout_margin),0 );
       		 buttonRow.addView( userCb, buttonRowParams);    			             
       	 
       		 final  Handler.Callback activityCallback = new Handler.Callback() {
	   			  @Override
	   			  public boolean handleMessage(Message msg) 
	   			  {
	   				((LinearLayout)findViewById(R.id.cb_rows_ll)).addView( buttonRow, 
		  		    			 rowLayoutParams);
	   				  
	   				return  true;
	   			  }
	   	   	 };

            handler.post(   new Runnable() 
            {
             	  @Override
             	  public void run() 
             	  {
           		 	   activityCallback.handleMessage(null); 
             	  }
             });     			             

       		 final LinearLayout  line =  new LinearLayout(activity); 
       		line.setOrientation( LinearLayout.HORIZONTAL );
       		line.addView( spaceCb, boxLayoutParams );
       		line.addView( tv, fullLayoutParams);
       		line.setPadding(0, 0, 0, 0);

       		 final  Handler.Callback activityCallback2 = new Handler.Callback() {
	   			  @Override
	   			  public boolean handleMessage(Message msg) 
	   			  {
                      ((LinearLayout)activity.findViewById(R.id.text_rows_ll)).addView(line, 
                    			  lineLayoutParams);
   
	   				  
	   				return  true;
	   			  }
	   	   	 };
            handler.post(   new Runnable() 
             {
           	  @Override
           	  public void run() 
           	  {
          		 	   activityCallback2.handleMessage(null); 
           	  }
             });     			             
        } 
    	
    	// Shows the all-checkbox row after the posted rows; a size-zero list keeps it hidden.
    	if(groups.size() > 0 )
    	{
    	     handler.post(   new Runnable() 
             {
           	  @Override
           	  public void run() 
           	  {
         		findViewById(R.id.allCboxRow_ll).setVisibility( View.VISIBLE);
           	  }
             });     			             
    	 
    	}

		listenersEnabled = false;
		((CheckBox)(activity.findViewById(R.id.all_cb) )).setChecked(false);
		listenersEnabled = true;
     
        return  ;
    }

    /**
     * Lists reservations in the APPOINTMENT_STATE_OK state that touch fromTime..toTime, filtered
     * by srvcId, with one checkbox per reservation. The caller sets mode first: in resource mode
     * the row omits the resource column and srvc_btn shows the chosen resource. In date mode
     * srvc_ll is hidden.
     */
    private void showReservationMode(long  srvcId)
    {
     	// updateModeButton reads mode, which the caller has already set.
     	updateModeButton();
		findViewById(R.id.allCboxRow_ll).setVisibility( View.GONE);
		((LinearLayout)findViewById(R.id.cb_rows_ll)).removeAllViews();
		((LinearLayout)findViewById(R.id.text_rows_ll)).removeAllViews();
		((TextView)findViewById(R.id.msgsnum_tv)).setText("0");
		findViewById(R.id.set_dates_ll).setVisibility( View.VISIBLE);

		 // Resource mode refreshes srvc_btn from the stored record for serviceId before listing.
		 if(mode == codeResource)
 		{
			 ContentValues  buttonResourceData =  ResourceDao.getResource(serviceId, activity, dbHelper);
		   	 // A missing or empty resource record ends the rebuild after the lists are cleared,
		   	 // leaving srvc_ll as it was.
		   	 if(buttonResourceData  == null || buttonResourceData.size() == 0 )
	         {
		   		 return;
	         } 
	  		 ((Button)findViewById(R.id.srvc_btn)).setText( 
	  				 buttonResourceData.getAsString(  getString(R.string.tc_res_shortName) ));
	  		 // A color of -1 selects the drawable background and forces white text. Any other
	  		 // value becomes the button background, with the stored text color.
	  		 int color = buttonResourceData.getAsInteger( getString(R.string.tc_res_color));
            int textColor = buttonResourceData.getAsInteger( getString(R.string.tc_res_textcolor) );
            if(color == -1)
            {
                    findViewById(R.id.srvc_btn).setBackgroundResource(R.drawable.resource_slctr_ds);
                    textColor = Color.WHITE; 
            }  
            else
            {
              findViewById(R.id.srvc_btn).setBackgroundColor(color);
            }  
                                            
            ((TextView)findViewById(R.id.srvc_btn)).setTextColor(textColor);
            findViewById(R.id.srvc_ll).setVisibility( View.VISIBLE);
        }
       else
       {
   			findViewById(R.id.srvc_ll).setVisibility( View.GONE);
       } 

		// The state filter and date bounds are passed to the query. The overlap check inside the
		// loop is applied again to each returned row.
		final ArrayList<IdValuePair>  reservations = 
		ReservationQueries.queryReservations(-9999L, srvcId,
				                             activity, dbHelper,fromTime, 
				                             toTime,
				                             activity.getResources().getInteger(R.integer.APPOINTMENT_STATE_OK) );
		if(reservations==null)
		{
		    	return;
		}
		
		// One Calendar is reused for every row's start time.
		Calendar  beginTime = Calendar.getInstance();
		// Name maps are loaded once per rebuild, so each row needs only a map lookup instead of a
		// query.
		final  HashMap<Long,String>  serviceNames = EmployeeDb.nameMap(activity,dbHelper);
		final  HashMap<Long, String>  resourceNames = ResourceDao.getShortNameMap(activity, dbHelper);
        final int cboxDrawable = ThemeUtils.resolveResourceAttr(activity, R.attr.cb_custom);
        
   		// Group background resources keyed by group id; each row's color box is looked up here.
   		final HashMap<Long,Integer>  colorResourceIds = GroupColorRepository.getGroupBackgroundMap(activity, dbHelper);
    	for( IdValuePair entry : reservations )
    	{
    		// End is start plus duration. For example, a start of 1000 ms and a duration of 500 ms
    		// give an end of 1500 ms.
    		long  beginEpochTimeStamp = entry.getValues().getAsLong( activity.getString(R.string.tc_reservFromTs));
            long  endEpochTimeStamp = beginEpochTimeStamp + entry.getValues().getAsLong( activity.getString(R.string.tc_reservDurMs)); 

            // Rows outside the window are skipped. With fromTime 2000 and toTime 5000, a
            // reservation running 1000 to 1500 is skipped because it ends before the window. One
            // running 1000 to 2000 is kept, since touching the lower bound counts as overlap.
            if(endEpochTimeStamp < fromTime || beginEpochTimeStamp > toTime)
            {
        	    continue;
            }
	
    		long  reservationId =  entry.getId();
    		// Kept as long: the lookup in colorResourceIds boxes it to Long, matching the map's
    		// keys, while an int would box to Integer and match no key.
    		long  groupId =  entry.getValues().getAsInteger(activity.getString(R.string.tc_rsv_group_dbId) );
   			String  persons = entry.getValues().getAsString( activity.getString(R.string.tc_rsv_persons_list) );
    		
            beginTime.setTimeInMillis( beginEpochTimeStamp );
    		final  TextView reservationTv = new TextView(getApplicationContext()  );
    		reservationTv.setPadding( activity.getResources().getDimensionPixelSize( R.dimen.formTextInput_paddingH),0,0,0);
			ThemeUtils.applyTextStyle(activity,  reservationTv,R.style.dataForm_labelStyle );
			reservationTv.setText( TimeFormat.formatDateTime(activity, beginTime) );
			reservationTv.setTextColor( colorText2 );
			reservationTv.setSingleLine(true);
			reservationTv.setEllipsize( TruncateAt.END );
			reservationTv.setGravity( Gravity.RIGHT | Gravity.CENTER_VERTICAL );
            // The duration column shows the stored duration in milliseconds, formatted by
            // TimeFormat, not the end time.
            String  reservationEndTime  =  TimeFormat.formatDuration(activity, entry.getValues().getAsLong(activity.getString(R.string.tc_reservDurMs)) ); 
     
            // Reservations whose employee id has no name in serviceNames are left out of the list.
            String  server = serviceNames.get(entry.getValues().getAsLong(activity.getString(R.string.tc_rsv_emp_id)));
    		   		
    		 if(server==null || server.isEmpty())
    		 {
    			 continue;
    		 }
    		    		  
    		 final  TextView serviceTv= new TextView(activity .getApplicationContext()  );
    		 serviceTv.setPadding( activity.getResources().getDimensionPixelSize( R.dimen.formTextInput_paddingH),0,0,0);
			 ThemeUtils.applyTextStyle(activity,  serviceTv,R.style.dataForm_labelStyle );
			 serviceTv.setText( server );
			 serviceTv.setTextColor( colorText4 );
			 serviceTv.setSingleLine(true);
		     serviceTv.setEllipsize( TruncateAt.END );
			 serviceTv.setGravity( Gravity.CENTER_VERTICAL );	
			 
			 TextView   resourceTv = null;
		     // Outside resource mode each row also names its resource, and reservations whose
		     // resource has no short name are skipped. In resource mode the column is left out,
		     // because srvc_btn already shows the resource.
		     if(mode != codeResource )
	         {
	 		 String  resource = resourceNames.get(entry.getValues().getAsLong(activity.getString(R.string.tc_reservation_srvc_id)));
	 		        		  		    			 
	 		 if(resource==null || resource.isEmpty())
	 		 {
	 			 continue;
	 		 }
					 
	 		   resourceTv= new TextView(activity .getApplicationContext()  );
	 		   resourceTv.setPadding( activity.getResources().getDimensionPixelSize( R.dimen.formTextInput_paddingH),0,0,0);
			   ThemeUtils.applyTextStyle(activity,  resourceTv,R.style.dataForm_labelStyle );
			   resourceTv.setText( resource );
			   resourceTv.setTextColor( colorText5 );
			   resourceTv.setSingleLine(true);
			   resourceTv.setEllipsize( TruncateAt.END );
			   resourceTv.setGravity( Gravity.CENTER_VERTICAL );	
			 			 			 
	         }
	         
	    		  final  TextView durationTv= new TextView(getApplicationContext()  );
	    		  durationTv.setPadding( activity.getResources().getDimensionPixelSize( R.dimen.formTextInput_paddingH),0,0,0);
				  ThemeUtils.applyTextStyle(activity,  durationTv,R.style.dataForm_labelStyle );
				  durationTv.setText( reservationEndTime );
				  durationTv.setTextColor( colorText3 );
				  durationTv.setSingleLine(true);
				  durationTv.setEllipsize( TruncateAt.END );
				  durationTv.setGravity( Gravity.CENTER_VERTICAL );
			 
			  // A small box filled with the reservation group's background marks each row's group.
			  final View groupColorBox   = new  View(activity );
			  groupColorBox.setClickable(false);
			  groupColorBox.setBackgroundResource(colorResourceIds.get(groupId) );

			  // Builds "( A, B )" from the persons list, each entry being surname, a space if the
			  // surname is not empty, then name. Ids with no user record are skipped.
			  String  servants = "";
   			  if(persons!=null && persons.isEmpty()==false)
    			{
    					for( Long personId : ReservationQueries.parseIdList( persons ) )
    					{
    						ContentValues  person =  UserRepository.getUser( personId, activity, dbHelper );
    						if(person == null ) continue;
    						String  personName =  person.getAsString(activity.getString(R.string.tc_user_surname));
    						if(personName.isEmpty()==false) personName += " ";
    						personName += person.getAsString(activity.getString( R.string.tc_user_name));
    						
       						if(servants.isEmpty()==false)
    						{
    							servants += ", ";
    						}
       						else
       						{
        						servants += "( ";
       						}	
       						servants += personName;
       						// Once the text passes 100 characters it is cut to the first 100,
       						// "..." is appended and no more names are added; the closing " )"
       						// still follows.
       						if(servants.length() > 100)
       						{
        						servants = servants.substring(0,100 ) + "...";;
    							break;
        						
       						}	
    					}
        					 
   					   					 
   					// The closing parenthesis is added only when at least one name was added, so
   					// an empty list leaves the text empty and no persons column is added.
   					if(servants.isEmpty()==false) servants+=" )";
    					
   			 }
   			  
   			  // Created for every row, but styled and added to the line only when the persons text
   			  // is not empty.
   			  final  TextView servantsTv= new TextView(activity .getApplicationContext()  );
   			 if(servants.isEmpty()==false)
   			 {
   		    	servantsTv.setPadding( activity.getResources().getDimensionPixelSize( R.dimen.formTextInput_paddingH),0,
   		    	activity.getResources().getDimensionPixelSize( R.dimen.formTextInput_paddingH),0);
   				servantsTv.setGravity( Gravity.CENTER_VERTICAL );	
   				ThemeUtils.applyTextStyle(activity,  servantsTv,R.style.dataForm_labelStyle );
   				servantsTv.setText( servants );
   				servantsTv.setTextColor( colorText6 );
   				servantsTv.setTypeface( Typeface.DEFAULT, Typeface.NORMAL);
   				servantsTv.setSingleLine(true);
   				servantsTv.setEllipsize( TruncateAt.END );
   				 
   			 }
   			   			 
   			 // Line breaks in the note become spaces so it fits the single-line view.
   			 String  note = entry.getValues().getAsString(activity.getString( R.string.tc_reservation_note)).toString().replace("\n", " ");
   			 // A note longer than 100 characters is cut to its first 100 and gets "...", so a
   			 // 130-character note is shown as 103 characters.
   			 if(note.length()>100)
   			 {
   				 note = note.substring(0,100 ) + "...";
   			 }
   			 
   			 final  TextView noteTv= new TextView( activity.getApplicationContext()  );
    		    noteTv.setPadding( activity.getResources().getDimensionPixelSize( R.dimen.formTextInput_paddingH),0,
    		    				   activity.getResources().getDimensionPixelSize( R.dimen.formTextInput_paddingH),0 );
   			    noteTv.setGravity( Gravity.CENTER_VERTICAL );		
   			    ThemeUtils.applyTextStyle(activity,  noteTv,R.style.dataForm_labelStyle );
   			    noteTv.setText( note );
   			    noteTv.setTextColor( colorTextTrd );
   			    noteTv.setTypeface( Typeface.DEFAULT, Typeface.ITALIC);
   			    noteTv.setSingleLine(true);
   			    noteTv.setEllipsize( TruncateAt.END );
    		
	     		 
    		// The checkbox carries the reservation id, which the listener below reloads to find
    		// the booked people.
    		SelectableCheckBox  userCb = new  SelectableCheckBox(activity,  reservationId);
    		userCb.setButtonDrawable( cboxDrawable);
    		userCb.setOnCheckedChangeListener( 
    				new OnCheckedChangeListener()
    				{
    					@Override
    					public void onCheckedChanged(CompoundButton cb, boolean state) 
    					{						
    						if( listenersEnabled == false) return;
    						// Unlike the other modes, the recount is done inline. Each checked
    						// reservation is reloaded by id and its persons list is resolved to
    						// users, so a person booked on several checked reservations is counted
    						// once.
    						selectedUserIds.clear();
    						
    						int  recepientsNum = 0;
    						for( int count = 0; count < ((LinearLayout)findViewById(R.id.cb_rows_ll)) .getChildCount(); count++)
    						{
    							ViewGroup	 row =   (LinearLayout)((LinearLayout)findViewById(R.id.cb_rows_ll)).getChildAt(count);
    							for( int countc = 0;  countc < row.getChildCount(); countc++)
    							{
    								if( (row.getChildAt(countc) instanceof SelectableCheckBox) == false) continue;
    								if( (( SelectableCheckBox )row.getChildAt(countc) ).isChecked() == false)
    								{
    									   continue;
    								}
    								
    								long  selReservationId = ( ( SelectableCheckBox )row.getChildAt(countc) ).getRecordId();
      		    					ContentValues  tableRow =   ReservationQueries.getReservationValues( selReservationId, activity, dbHelper );
      		    					// A reservation that can no longer be loaded adds no
      		    					// recipients.
      		    					if(tableRow==null) continue;
      		    						
      		    					for( Long personId : ReservationQueries.parseIdList( tableRow.getAsString( activity.getString(R.string.tc_rsv_persons_list) ) ) )
      		    					{
      		    						ContentValues  person =  UserRepository.getUser( personId, activity, dbHelper );
      		    						if(person==null) continue;
       		    						// Numbers shorter than four characters after trimming are
       		    						// skipped, so "123" is dropped and "1234" is kept.
       		    						if(person.getAsString( activity.getString(R.string.tc_user_tel_no)).trim().length()<4) continue;
         		    					if( selectedUserIds.contains(personId)) continue;
       		    						selectedUserIds.add(personId);
        		    					recepientsNum++;
      		    					}
      		    				}    								
      		    		 }
    						
    						((TextView)(findViewById(R.id.msgsnum_tv)) ).setText(""+recepientsNum);    								
    						
    					    // Unchecking a reservation clears all_cb without running its listener.
    					    if(state== false  )
    					    {
    					    	listenersEnabled = false;
                    			((CheckBox)(activity.findViewById( R.id.all_cb))).setChecked(false);
    					    	listenersEnabled = true;
    				        }
						
    					}
    				}
    		);

    		// A one-pixel box with the same drawable opens the text line, as in the other modes.
    		CheckBox spaceCb = new  CheckBox(activity );
    		spaceCb.setButtonDrawable( cboxDrawable);
    		spaceCb.setWidth(1);
    		spaceCb.setBackgroundColor(0x112233);
    		
     		 final LinearLayout  buttonRow =  new LinearLayout(activity); 
     		 buttonRow.setLayoutParams( new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
     		 buttonRow.setOrientation( LinearLayout.HORIZONTAL );     		 
     		 buttonRow.setPadding( getResources().getDimensionPixelSize(R.dimen.dialog_layout_margin),0,
     				 getResources().getDimensionPixelSize(R.dimen.dialog_layout_margin),0 );
     		 buttonRow.addView( userCb, buttonRowParams);    			             
     		
       	 
	   		 final  Handler.Callback activityCallback = new Handler.Callback() {
 	   			  @Override
 	   			  public boolean handleMessage(Message msg) 
 	   			  {
 	   				((LinearLayout)findViewById(R.id.cb_rows_ll)).addView( buttonRow, 
 	   		    			 rowLayoutParams);
 	   				  
 	   				return  true;
 	   			  }
 	   	   	 };

             handler.post(   new Runnable() 
             {
              	  @Override
              	  public void run() 
              	  {
            		 	   activityCallback.handleMessage(null); 
              	  }
              });     			             

    		 final LinearLayout  line =  new LinearLayout(activity); 
    		line.setOrientation( LinearLayout.HORIZONTAL );
    		line.addView( spaceCb, boxLayoutParams );
    		// The line holds, in order: box, group color, resource (outside resource mode), start,
    		// duration, employee, persons (when present) and note.
    		line.addView( groupColorBox, colorBoxLayoutParams );

    		// resourceTv is created only outside resource mode, so it is added only there.
    		if(mode != codeResource )
            {
    		line.addView( resourceTv, wrapLayoutParams);
    		}
    		
    		line.addView( reservationTv, wrapLayoutParams);
    		line.addView( durationTv, wrapLayoutParams);
    		line.addView( serviceTv, wrapLayoutParams);
    	 	if(servants.isEmpty()==false)
   			{
    		line.addView( servantsTv, wrapLayoutParams);
    		}
    		line.addView( noteTv, wrapLayoutParams); 		
    		
    		line.setPadding(0, 0, 0, 0);
 
    		 final  Handler.Callback activityCallback2 = new Handler.Callback() {
	   			  @Override
	   			  public boolean handleMessage(Message msg) 
	   			  {
                     ((LinearLayout)activity.findViewById(R.id.text_rows_ll)).addView(line, 
                    			  lineLayoutParams);
  	   				return  true;
	   			  }
	   	   	 };
           handler.post(  new Runnable() 
            {
          	  @Override
          	  public void run() 
          	  {
         		 	   activityCallback2.handleMessage(null); 
          	  }
            });     			             
        } 
    	
    	// The size counts all returned reservations, including those skipped above, so the
    	// all-checkbox row can show even when no row was built.
    	if(reservations.size() > 0 )
    	{
    	     handler.post(   new Runnable() 
             {
           	  @Override
           	  public void run() 
           	  {
         		findViewById(R.id.allCboxRow_ll).setVisibility( View.VISIBLE);
           	  }
             });     			             
    	 
    	}

		// all_cb is cleared without running its listener.
		listenersEnabled = false;
		((CheckBox)(activity.findViewById(R.id.all_cb) )).setChecked(false);
		listenersEnabled = true;
        
        return  ;
    }

    /**
     * Recipients for CuGroup mode: every user whose tc_user_group_id matches a checked group and
     * whose phone number has at least four characters.
     */
    private void selectServantRecipients()
    {
		// Returns without touching the current selection while listeners are off.
		if( listenersEnabled == false) return;
		
		selectedUserIds.clear();
		((TextView)findViewById(R.id.msgsnum_tv)).setText(""+0);
		ArrayList<Long> groups = new ArrayList<Long>();
		int recepientsNum = 0;
        // Collects the distinct record ids of the checked boxes across all rows of cb_rows_ll.
        for( int count = 0; count<((LinearLayout)findViewById(R.id.cb_rows_ll)).getChildCount(); count++ )
        {
        	ViewGroup	 row =   (LinearLayout)((LinearLayout)findViewById(R.id.cb_rows_ll)).getChildAt(count);
        	for( int countc = 0;  countc < row.getChildCount(); countc++)
        	{
        		if( (row.getChildAt(countc) instanceof SelectableCheckBox) == false) continue;
        		if( ((SelectableCheckBox)row.getChildAt(countc)).isChecked() == false)
        		{
        			continue;
        		} 	
        		if(groups.contains(  ((SelectableCheckBox)row.getChildAt(countc)).getRecordId()   ) ) continue;
                groups.add( ((SelectableCheckBox)row.getChildAt(countc)).getRecordId() );
         	}
         }
 
     	  // With nothing checked, the selection stays empty and the count stays at 0.
     	  if(groups.size()==0)
     	  {
     		 return;
     	  }
     	  
       	 // -9999 is passed as the first argument, as with the other id arguments in this class;
       	 // each returned user is then filtered below.
       	 final  ArrayList<IdValuePair> users = UserRepository.listUsers(-9999, activity, dbHelper);
	 	 if(users == null)
	 	 {
	 		 return;
	 	 }

		 for(IdValuePair entry : users)
	 	 {
			 TableRow  currencyRow = new  TableRow(getApplicationContext());
			 currencyRow.setPadding(0, 0, 0,0);

		 	 
 		     // Users outside the checked groups are skipped. A user in group 7 is kept when the
 		     // checked groups are {7, 9} and dropped when they are {9}.
 		     if(groups.contains( entry.getValues().getAsLong( activity.getString(R.string.tc_user_group_id) )) == false ) continue;
   		     // Numbers shorter than four characters after trimming are skipped.
   		     if(entry.getValues().getAsString( activity.getString(R.string.tc_user_tel_no)).trim().length()<4) continue;
    		 if( selectedUserIds.contains(entry.getId())) continue;
  		
    		 // Each user is added at most once, so the count equals the number of distinct users
    		 // kept.
    		 selectedUserIds.add(entry.getId());
 		 	 recepientsNum++;
		 }
		 
		 ((TextView)(findViewById(R.id.msgsnum_tv)) ).setText(""+recepientsNum);
     }

    /**
     * Recipients for employee mode: the people booked on reservations of the checked employees
     * that touch the date window.
     */
    private void selectEmployeeRecipients()
    {
    	selectedUserIds.clear();
		((TextView)findViewById(R.id.msgsnum_tv)).setText(""+0);
		// Distinct employee ids of the checked boxes.
		ArrayList<Long> resources = new ArrayList<Long>();;
		int recepientsNum = 0;
        for( int count = 0; count<((LinearLayout)findViewById(R.id.cb_rows_ll)).getChildCount(); count++ )
        {
        	ViewGroup	 row =   (LinearLayout)((LinearLayout)findViewById(R.id.cb_rows_ll)).getChildAt(count);
        	for( int countc = 0;  countc < row.getChildCount(); countc++)
        	{
        		if( (row.getChildAt(countc) instanceof SelectableCheckBox) == false) continue;
        		if( ((SelectableCheckBox)row.getChildAt(countc)).isChecked() == false)
        		{
        			continue;
        		} 	
        		if(resources.contains(  ((SelectableCheckBox)row.getChildAt(countc)).getRecordId()   ) ) continue;
                
        		resources.add(  ((SelectableCheckBox)row.getChildAt(countc)).getRecordId()   );;

        			 
        	}
        }
 
     	  // With no employee checked, the selection stays empty and the count stays at 0.
     	  if(resources.size()==0)
     	  {
     		 return;
     	  }
	
    	  Calendar  beginTime = Calendar.getInstance();

		  // The query itself is bounded by fromTime and toTime. The loop below filters by employee
		  // and repeats the overlap check.
		  final ArrayList<IdValuePair> reservations = ReservationQueries
					.queryReservations(-9999L, -9999L, 
										activity, dbHelper, fromTime, toTime, 
										activity.getResources().getInteger(R.integer.APPOINTMENT_STATE_OK) );  
		if(reservations==null)
		{
	     	return;
		}
		
  
			for (IdValuePair entry : reservations) {
				TableRow currencyRow = new TableRow(getApplicationContext());
				currencyRow.setPadding(0, 0, 0, 0);

				// Reservations of employees that are not checked are skipped.
				if (resources.contains(entry.getValues().getAsLong(activity.getString(R.string.tc_rsv_emp_id))) == false
						)
					continue;
				long beginEpochTimeStamp = entry.getValues().getAsLong(
										activity.getString(R.string.tc_reservFromTs));
				long endEpochTimeStamp = beginEpochTimeStamp + entry.getValues().getAsLong( activity.getString(R.string.tc_reservDurMs));
	
				// Reservations outside the window are skipped. One that ends exactly at fromTime
				// is still kept, since only an end before fromTime excludes it.
				if (endEpochTimeStamp < fromTime || beginEpochTimeStamp > toTime)
					continue;
	
	
				String persons = entry.getValues().getAsString(	activity.getString(R.string.tc_rsv_persons_list));
	
				// Each booked person is kept once if a user record exists and the trimmed phone
				// number has at least four characters.
				for( Long personId : ReservationQueries.parseIdList(persons) )
				{
	    			ContentValues  person =  UserRepository.getUser( personId, activity, dbHelper );
	    			if(person == null ) continue;
	    			if( person.getAsString(activity.getString(R.string.tc_user_tel_no)).trim().length()<4) continue;
	     			if( selectedUserIds.contains(personId)) continue;
	    			
	    			selectedUserIds.add(personId);
	    			recepientsNum++;
				}

			}
				
  	

	     ((TextView)(findViewById(R.id.msgsnum_tv)) ).setText(""+recepientsNum);    															

        
        return;
    }

    /**
     * Recipients for reservation group mode: the people booked on reservations of the checked
     * groups that touch the date window.
     */
    private void selectGroupRecipients()
    {
		selectedUserIds.clear();
		((TextView)findViewById(R.id.msgsnum_tv)).setText(""+0);
		// Distinct group ids of the checked boxes.
		ArrayList<Long> groups = new ArrayList<Long>();;
		int recepientsNum = 0;
        for( int count = 0; count<((LinearLayout)findViewById(R.id.cb_rows_ll)).getChildCount(); count++ )
        {
        	ViewGroup	 row =   (LinearLayout)((LinearLayout)findViewById(R.id.cb_rows_ll)).getChildAt(count);
        	for( int countc = 0;  countc < row.getChildCount(); countc++)
        	{
        		if( (row.getChildAt(countc) instanceof SelectableCheckBox) == false) continue;
        		if( ((SelectableCheckBox)row.getChildAt(countc)).isChecked() == false)
        		{
        			continue;
        		} 	
        		if(groups.contains(  ((SelectableCheckBox)row.getChildAt(countc)).getRecordId()   ) ) continue;
                
        		groups.add(  ((SelectableCheckBox)row.getChildAt(countc)).getRecordId()   );;

        			 
        	}
        }
 
     	  // With no group checked, the selection stays empty and the count stays at 0.
     	  if(groups.size()==0)
     	  {
     		 return;
     	  }
	
    	  Calendar  beginTime = Calendar.getInstance();

		  // Unlike the employee routine, -1L is passed for both time bounds, and the window is
		  // applied only by the overlap check in the loop.
		  final ArrayList<IdValuePair> reservations = ReservationQueries
					.queryReservations(-9999L, -9999L, 
										activity, dbHelper, -1L, -1L, 
										activity.getResources().getInteger(R.integer.APPOINTMENT_STATE_OK) );  
		if(reservations==null)
		{
	     	return;
		}
		
  
			for (IdValuePair entry : reservations) {
				TableRow currencyRow = new TableRow(getApplicationContext());
				currencyRow.setPadding(0, 0, 0, 0);

				// Reservations whose tc_rsv_group_dbId is not checked are skipped.
				if(groups.contains(entry.getValues().getAsLong(activity.getString(R.string.tc_rsv_group_dbId))) == false) continue;
				long beginEpochTimeStamp = entry.getValues().getAsLong(
										activity.getString(R.string.tc_reservFromTs));
				long endEpochTimeStamp = beginEpochTimeStamp + entry.getValues().getAsLong( activity.getString(R.string.tc_reservDurMs));
	
				// Keeps reservations that touch fromTime..toTime, including one that ends exactly
				// at fromTime.
				if (endEpochTimeStamp < fromTime || beginEpochTimeStamp > toTime)
					continue;
	
	
				String persons = entry.getValues().getAsString(	activity.getString(R.string.tc_rsv_persons_list));
	
				// Each booked person is added once, when a user record exists and the trimmed
				// phone number has at least four characters.
				for( Long personId : ReservationQueries.parseIdList(persons) )
				{
	    			ContentValues  person =  UserRepository.getUser( personId, activity, dbHelper );
	    			if(person == null ) continue;
	    			if( person.getAsString(activity.getString(R.string.tc_user_tel_no)).trim().length()<4) continue;
	     			if( selectedUserIds.contains(personId)) continue;
	    			
	    			selectedUserIds.add(personId);
	    			recepientsNum++;
				}

			}
				
  	

	     ((TextView)(findViewById(R.id.msgsnum_tv)) ).setText(""+recepientsNum);    															

        
        return;
    }
    
    
    /**
     * Synchronized on the activity. In modeCuGroupCode it sends and returns 0; otherwise
     * sendResult stays null and it returns 1. The text sent is read from msg_text by sendSmsTo.
     */
    private  synchronized  int   sendMessage(String telNumbers, String  message)
    {
    	long startTick = System.currentTimeMillis();
    	 
        sendResult = null;
 
    	if( smsTextMode == modeCuGroupCode)
    	{
    		sendSmsTo(telNumbers) ;
    		sendResult = 0;
    	}
    	
    	if(sendResult == null)
    	{
    		return  1;
    	}
    	
    	return  sendResult;
    }

    boolean  sendAllowed = true;
    
    /**
     * Returns 1 without sending when the shown count is 0 or the message is blank; otherwise
     * returns 0, having sent when a number was collected.
     */
    private int  sendToSelected()
    {
 		// msgsnum_tv holds the count written by the selection routines; a text that is not a
 		// number would make parseInt throw.
 		if(Integer.parseInt(((TextView)findViewById(R.id.msgsnum_tv)).getText().toString())==0 ||
	 			((EditText)(activity.findViewById(R.id.msg_text))).getText().toString().trim().length()==0	)
		{
	     		return	1; 	
		}
 		
 		sendAllowed = true;
 		
 		String  telList = "";

     	// Each user is reloaded so the number sent is the one stored now. Users that no longer
     	// load are left out.
     	for( Long userId : selectedUserIds )
     	{

      	    ContentValues  userData = UserRepository.getUser(userId, activity, dbHelper);
     	    if(userData==null) continue;
     	    
     	   if( sendAllowed == false) break;
     	    
     	    if( smsTextMode == modeCuGroupCode)
     	    {
     			// A comma goes in front of each number except the first, so numbers 111222 and
     			// 333444 give "111222,333444".
     			telList += telList.trim().length()==0 ? ""	:"," ;
     			telList += userData.getAsString(activity.getString( R.string.tc_user_tel_no) );   			

     	    }

     	}
     	 
     	// The list is sent when it holds a number: counted recipients have at least 4 characters.
     	if(telList.trim().length() > 3 )
     	{
      		int sendResult = sendMessage( telList, null );
     	}
         	
     	return  0;
    }


    /**
     * Sends the trimmed text of msg_text to the given number string in a single sendSms call; an
     * empty text sends nothing.
     */
    private void sendSmsTo(String phoneNo)
    {
    	if(  ((EditText)activity.findViewById(R.id.msg_text)).getText() == null ) return ;
    	if(  ((EditText)activity.findViewById(R.id.msg_text)).getText().toString().isEmpty() == true
    	   ) return ;
    	
    	// The whole comma-joined number string goes to PhoneActions in one call.
    	PhoneActions.sendSms(activity, phoneNo, ((EditText)activity.findViewById(R.id.msg_text)).getText().toString().trim() );
     }
  
     /**
      * Sets the title and left icon of to_mode_btn to match mode.
      */
     private void updateModeButton()
     {
    	 String title;
    	 int drawableId = -1;
    	 
    	 switch( mode )
    	 {
    	 case codeCuGroupCode:
       		 title = activity.getString( R.string.text_smsCuGroup);
       	     // Theme indexes above 4 pick the alternate icon. Reservation group mode has a single
       	     // icon for every theme.
       	     drawableId = ThemeUtils.getThemeIndex(activity) > 4 ? R.drawable.ic_group_thl3: R.drawable.ic_group;
       	  break;
    	 case codeEmployeeCode:
       		 title = activity.getString( R.string.text_smsEmployee);
       	     drawableId = ThemeUtils.getThemeIndex(activity) > 4 ? R.drawable.ic_employees_thl: R.drawable.ic_employees;
       	 	break;
    	 case codeResource:
       		 title = activity.getString( R.string.text_smsResource);
       	     drawableId = ThemeUtils.getThemeIndex(activity) > 4 ? R.drawable.ic_resources_thl: R.drawable.ic_resources;
       	 	break;
    	 case codeRsvDate:
       		 title = activity.getString( R.string.text_smsRsvDate);
        	 drawableId = ThemeUtils.getThemeIndex(activity) > 4 ? R.drawable.ic_go2cal_thl: R.drawable.ic_go2cal;
       	 	break;
    	 case codeRsvGroup:
       		 title = activity.getString( R.string.text_smsRsvGroup);
        	 drawableId = R.drawable.ic_group2;
       		break;
    	 // An unknown mode gets an empty title.
    	 default: title = ""; break;
    	 } 
    	 
    	 ((Button)findViewById(R.id.to_mode_btn)).setText( title );
    	 ((Button)findViewById(R.id.to_mode_btn)).setCompoundDrawablesWithIntrinsicBounds( drawableId, 0, 0, 0);
     }

  

    /**
     * Receives the day chosen in DatePickerAct, stores it as the from or to bound according to
     * pickedDateButtonId, saves it, updates the button text and rebuilds the current list.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
      // A cancelled picker leaves both bounds unchanged.
      if (resultCode != RESULT_OK) 
      {
    	  return;
      }
      // The result must carry y, m and d; m uses the zero-based Calendar.MONTH numbering sent by
      // the date button listeners.
      if( (data.hasExtra("y") == false ) ||
          (data.hasExtra("m") == false ) ||
    	  (data.hasExtra("d") == false ) 
    	)
      {
    	  return;
      }
       
 	 // Starts from the current time; only the fields set below are changed.
 	 Calendar  pickedCal =   Calendar.getInstance();  
	 
	 pickedCal.set( Calendar.SECOND, 0);

     // pickedDateButtonId was set by whichever date button opened the picker.
     if(pickedDateButtonId ==  R.id.from_btn)
	 {
		pickedCal.set(Calendar.YEAR, data.getExtras().getInt("y") );
	    pickedCal.set(Calendar.MONTH, data.getExtras().getInt("m"));
		pickedCal.set(Calendar.DAY_OF_MONTH, data.getExtras().getInt("d")  );
		// The from bound is the picked day at hour 0, minute 0 and second 0, so reservations later
		// that day overlap it.
		pickedCal.set(Calendar.HOUR_OF_DAY, 0);
		pickedCal.set(Calendar.MINUTE, 0);
		fromTime = pickedCal.getTimeInMillis();
		// Saved so the next onCreate restores it through getSavedTime.
		ReservationListHelper.saveTime( getApplicationContext(), true, fromTime);
		((Button)(findViewById(R.id.from_btn) )).setText(  String .format( Locale.getDefault(), "%te %tb %tY",  pickedCal,
																																  pickedCal,
																																  pickedCal)  );
	 }
	 else
	 {
		pickedCal.set(Calendar.YEAR, data.getExtras().getInt("y") );
	    pickedCal.set(Calendar.MONTH, data.getExtras().getInt("m"));
		pickedCal.set(Calendar.DAY_OF_MONTH, data.getExtras().getInt("d")  );
		// The to bound is the last millisecond of the picked day, so every booking starting that
		// day is kept by the overlap checks.
		pickedCal.set(Calendar.HOUR_OF_DAY, 23);
		pickedCal.set(Calendar.MINUTE, 59);
		pickedCal.set(Calendar.SECOND, 59);
		pickedCal.set(Calendar.MILLISECOND, 999);
		toTime = pickedCal.getTimeInMillis();
		// Saved so the next onCreate restores it as the to bound.
		ReservationListHelper.saveTime( getApplicationContext(), false, toTime);

		((Button)(findViewById(R.id.to_btn) )).setText(  String .format( Locale.getDefault(), "%te %tb %tY",  pickedCal,
				  																					     pickedCal,
				  																					     pickedCal)  );
	 }

   	  // Date-dependent lists are rebuilt, which also drops the current checks. CuGroup mode is not
   	  // rebuilt because its selection ignores dates.
   	  if(mode == codeEmployeeCode )
 	  {
   		showEmployeeMode();
 	  }
	 else if (mode == codeRsvGroup )
 	  {
   		showReservationGroupMode();;
 	  }
	 else if ((mode == codeResource) || (mode == codeRsvDate) )
 	  {
   		// Resource mode keeps its resource filter; date mode passes -9999L as in modeMenuCallback.
   		showReservationMode( ((mode == codeResource) ? serviceId : -9999L) );
 	  }
    }
    
    /**
     * Sets up theme colors, the message text, the date buttons, the mode, resource, send and
     * cancel buttons, the layout params and the all_cb listener, then shows CuGroup mode.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
 
        // Applied before the colors are resolved and before setContentView, so attributes and
        // inflated views use the chosen theme.
        ThemeUtils.applyTheme( activity );

        colorOrange = ThemeUtils.resolveColorAttr( activity, R.attr.textOrangeColor);
        colorLightPurple = ThemeUtils.resolveColorAttr( activity, R.attr.textLightPurpleColor);
        colorWhite = ThemeUtils.resolveColorAttr( activity, R.attr.textWhiteColor);
        colorOrangeAccent = ThemeUtils.resolveColorAttr( activity, R.attr.textOrangeColor);
  
        colorText1 = ThemeUtils.resolveColorAttr( activity, R.attr.textColor_r1);  
        colorText2 = ThemeUtils.resolveColorAttr( activity, R.attr.textColor_r2);  
        colorText3 = ThemeUtils.resolveColorAttr( activity, R.attr.textColor_r3);
        colorText4 = ThemeUtils.resolveColorAttr( activity, R.attr.textColor_r4);  
        colorText5 = ThemeUtils.resolveColorAttr( activity, R.attr.textColor_r5);  
        colorText6 = ThemeUtils.resolveColorAttr( activity, R.attr.textColor_r6);
 
        colorTextTrd = ThemeUtils.resolveColorAttr( activity, R.attr.textColor_trd);

  
        // Android requires window features to be requested before setContentView.
        requestWindowFeature( Window.FEATURE_NO_TITLE);
         
        setContentView( R.layout.mass_msg_act);
        appPrefs = new DatabaseInitializer( getApplicationContext() ); 
        appConfig = DatabaseInitializer.loadConfig( getApplicationContext() ); 
      
        dbHelper= new DatabaseHelper( getApplicationContext() );; 

        // Must exist before showCuGroupMode runs at the end, since every show method posts to it.
        handler = new Handler();
    	
        String bcpDirectoryStr = appConfig.getAsString(getResources().getString( R.string.app_cfg_param_bcp_path ));
         
        // The message starts from the stored simple template, with its signature placeholder
        // replaced by the configured SMS signature.
        String  usrMsg = appPrefs.getConfigValue(activity.getString( R.string.appCfg_msgSimpleTemplate));
        		
        usrMsg = usrMsg.replace( activity.getString(R.string.smsPattern_signature),
        							 appPrefs.getConfigValue( activity.getString(R.string.app_cfg_param_sms_sign) ));
        
        // Per-person name placeholders are removed, because one text is sent unchanged to every
        // recipient.
        usrMsg = usrMsg.replace( activity.getString(R.string.smsPattern_fname), "" );
       	usrMsg = usrMsg.replace( activity.getString(R.string.smsPattern_name), "" );

        ((EditText)(findViewById(R.id.msg_text) )).setText(usrMsg);
        
        
 		Calendar  pickedCal =   Calendar.getInstance();  
		// Restores the saved from bound. "%te %tb %tY" shows day of month, abbreviated month name
		// and four-digit year in the default locale.
		fromTime = ReservationListHelper.getSavedTime( getApplicationContext(), true );
    	pickedCal.setTimeInMillis(fromTime);
 		((Button)(findViewById(R.id.from_btn) )).setText( String .format( Locale.getDefault(), "%te %tb %tY",  pickedCal,
				  																					     pickedCal,
				  																					     pickedCal)  );
	            
		Button  fromBtn =  ((Button)(findViewById(R.id.from_btn) ));
		  fromBtn.setOnClickListener( 
				new OnClickListener()
				{
 
					@Override
					public void onClick(View fromBtn) 
					{
						Calendar  pickedCal =   Calendar.getInstance(); 
						pickedCal.setTimeInMillis(fromTime); 
						
						// Records which bound the picker result should set.
						pickedDateButtonId = fromBtn.getId();
			   		Intent i = new Intent( getApplicationContext(), DatePickerAct.class);
			   		// The picker opens on the current bound. y, m and d are the keys
			   		// onActivityResult reads back.
			   		i.putExtra( "svi", R.id.from_btn );
			   		i.putExtra( "y", pickedCal.get(Calendar.YEAR) );
			   		i.putExtra( "m", pickedCal.get(Calendar.MONTH) );
			   		i.putExtra( "d", pickedCal.get(Calendar.DAY_OF_MONTH) );
			        // onActivityResult does not check this request code; it relies on
			        // pickedDateButtonId.
			        startActivityForResult( i, getApplicationContext().getResources().getInteger(R.integer.SEARCH_RESERVATIONS_ACTIVITY_ID));
					}
				}	
	         ); 
		  
		  
	 		pickedCal =   Calendar.getInstance();  
			// Restores the saved to bound, shown in the same format as the from bound.
			toTime = ReservationListHelper.getSavedTime( getApplicationContext(), false );
	    	pickedCal.setTimeInMillis(toTime);
	 		((Button)(findViewById(R.id.to_btn) )).setText( String .format( Locale.getDefault(), "%te %tb %tY",  pickedCal,
					  																					     pickedCal,
					  																					     pickedCal)  );
		            
			Button  toBtn =  ((Button)(findViewById(R.id.to_btn) ));
			  toBtn.setOnClickListener( 
					new OnClickListener()
					{
	 
						@Override
						public void onClick(View toBtn) 
						{
							Calendar  pickedCal =   Calendar.getInstance(); 
							pickedCal.setTimeInMillis(toTime); 
							
							// Records that the picker result should set toTime.
							pickedDateButtonId = toBtn.getId();
				   		Intent i = new Intent( getApplicationContext(), DatePickerAct.class);
				   		i.putExtra( "svi", R.id.to_btn );
				   		i.putExtra( "y", pickedCal.get(Calendar.YEAR) );
				   		i.putExtra( "m", pickedCal.get(Calendar.MONTH) );
				   		i.putExtra( "d", pickedCal.get(Calendar.DAY_OF_MONTH) );
				        startActivityForResult( i, getApplicationContext().getResources().getInteger(R.integer.SEARCH_RESERVATIONS_ACTIVITY_ID));
						}
					}	
		         ); 
		  
			  // Opens the target dialog; the chosen entry reaches modeMenuCallback.
			  findViewById(R.id.to_mode_btn).setOnClickListener(new View.OnClickListener() 
		        {
		         @Override
		         public void onClick(View view) 
		         {
		        	 GroupMsgDialog.showTargetDialog( activity, view, activity.getString(R.string.app_options_label_text), modeMenuCallback );   
		         }
		        });


			  // The default resource is the first entry whose tc_res_isGroupSeparator is 0; if
			  // none is found, serviceId stays -9999L and the button text is not set.
			  final ArrayList<IdValuePair>  resources = 
					     ResourceDao.listResources(activity, dbHelper);
					if(resources!=null)
					{
				    	for( IdValuePair entry : resources )
				    	{
				    		if( entry.getValues().getAsInteger(getString(R.string.tc_res_isGroupSeparator)) == 0)
				    		{  
				    			serviceId = entry.getId();
						        ((Button)findViewById(R.id.srvc_btn)).setText( 
						        		(""+	entry.getValues().getAsString( getApplicationContext()
												                                    .getResources()
												                                    .getString(R.string.tc_res_shortName))) );
			    				break;
				    		}	
				    	}
					} 			
				// The picked resource comes back through serviceCallback with its id in obj.
				findViewById(R.id.srvc_btn).setOnClickListener(  new OnClickListener() {
						@Override
						public void onClick(View v) 
						{
							CopyPicker.show( activity, v, dbHelper, serviceCallback );
						}
				});     
				 
        ((TextView)findViewById(R.id.msgsnum_tv)).setText(""+0);
                
        // Sends only when the device can send SMS and at least one recipient is selected, showing
        // a message otherwise.
        findViewById(R.id.send_btn).setOnClickListener(
                new OnClickListener() 
            	{
                    public void onClick(View v) 
                    {
            	    	if(PhoneActions.canSendSms(activity)==false)
                    	{
                    		ThemeUtils.showMessage( activity, activity.getString(R.string.text_noGsm_warn) );
                        	 
              	    		return;
                    	}
                	 
                    	// The selection, not the count text, decides here; sendToSelected checks
                    	// the count and the message text again.
                    	if(selectedUserIds==null || selectedUserIds.size()==0)
                    	{
                    		ThemeUtils.showMessage( activity,  activity.getString( R.string.text_setMsgAndTargets) );
                        	 
                    		return;
                    	}
                    	
                    	sendToSelected();
                	  	return;
                    }
                }
            ); 

        (( ImageButton)findViewById(R.id.cancel_btn)).setOnClickListener(
 		   		new OnClickListener()
		        {
		         @Override
		         public void onClick(View v)
		         { 
  
		       	  // Closes the screen and reports RESULT_CANCELED with an empty intent.
		       	  setResult( RESULT_CANCELED, new Intent());
		       	  finish();
		         }
		        } 
        );
        
        // srvc_ll stays hidden until showReservationMode shows it in resource mode.
        findViewById(R.id.srvc_ll).setVisibility( View.GONE);
        
        
        // The layout params are built before showCuGroupMode below, because every row built there
        // is added with them.
        fullLayoutParams = new LinearLayout.LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT); 
        fullLayoutParams.setMargins(0, 0, 0, 0 );                                        
        fullLayoutParams.gravity= Gravity.CENTER_VERTICAL;
        
        wrapLayoutParams = new LinearLayout.LayoutParams( LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT); 
        wrapLayoutParams.setMargins(0, 0, 0, 0 );                                        
        wrapLayoutParams.gravity= Gravity.CENTER_VERTICAL;
        
        // Rows and text lines share the edit_text_height height, so a checkbox row and its label
        // line match and the two columns stay aligned.
        rowLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
			    	(int)(getResources().getDimensionPixelSize(R.dimen.edit_text_height)*1.0f)); 
        rowLayoutParams.setMargins(0, 0, getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding), 0 );                                        
        rowLayoutParams.gravity= Gravity.CENTER_VERTICAL;
          
        lineLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
			    (int)(getResources().getDimensionPixelSize(R.dimen.edit_text_height)*1.0f)); 
        lineLayoutParams.setMargins(0, 0, 0, 0 );                                        
        lineLayoutParams.gravity= Gravity.CENTER_VERTICAL;
    	            
        // One pixel wide, matching the spacer checkbox at the start of each text line.
        boxLayoutParams =   new LinearLayout.LayoutParams( 1, LayoutParams.WRAP_CONTENT);
        boxLayoutParams.setMargins(0, 0, 0, 0  );                                        
        boxLayoutParams.gravity= Gravity.CENTER_VERTICAL;
        
        // Fixed size for the group color box in reservation rows, with a right margin of twice
        // formInputLabel_paddingV.
        colorBoxLayoutParams = new LinearLayout.LayoutParams( getResources().getDimensionPixelSize( R.dimen.grpColorBox_w),
        											  getResources().getDimensionPixelSize( R.dimen.grpColorBox_h));
   
        colorBoxLayoutParams.setMargins( getResources().getDimensionPixelSize( R.dimen.dialog_btn_margin), 0,
        		       					 2*getResources().getDimensionPixelSize( R.dimen.formInputLabel_paddingV), 0  );                                        
        colorBoxLayoutParams.gravity= Gravity.CENTER_VERTICAL;


        
        // The left margin is 0.73 times dialog_layout_padding, truncated to int; 20 px gives 14
        // px.
        buttonRowParams =  new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        buttonRowParams.gravity= Gravity.CENTER_VERTICAL;
        buttonRowParams.setMargins(  (int)(0.73f*getResources().getDimensionPixelSize(R.dimen.dialog_layout_padding)), 0, 0, 0  );                                          
        


		((CheckBox)activity.findViewById(R.id.all_cb)).setOnCheckedChangeListener( 
				new OnCheckedChangeListener()
				{
					// Checks or unchecks every row's box to match all_cb, leaving the recount to a
					// single listener call.
					@Override
					public void onCheckedChanged(CompoundButton cb, boolean state) 
					{       						
						if( listenersEnabled == false) return;
						// Listeners stay off while the boxes change, so they neither recount on
						// each box nor clear all_cb again.
						listenersEnabled = false;

						int  controlsCount =  ((LinearLayout)(activity.findViewById(R.id.cb_rows_ll))).getChildCount();
						for( int count = 0; count < controlsCount;  count++)
						{
							ViewGroup	 row =   (LinearLayout)((LinearLayout)(activity.findViewById(R.id.cb_rows_ll))).getChildAt(count);
							for( int countc = 0;  countc < row.getChildCount(); countc++)
							{
								// Only SelectableCheckBox children are changed.
								if(row.getChildAt(countc) instanceof SelectableCheckBox == false) continue;
								// the last box is toggled with listeners on again, so its listener recounts the recipients once
 							    if(count == controlsCount - 1 ) 
								{
									((SelectableCheckBox)row.getChildAt(countc)).setChecked( ! state );
									listenersEnabled	= true;
								}
								
							    ((SelectableCheckBox)row.getChildAt(countc)).setChecked( state );
								
							}
						}
					} 
				}
		);
        
        
        // CuGroup mode is the first list shown, whatever value mode had before.
        showCuGroupMode();
    	    	
        return;
    }
	
	 
	 
	/**
	 * Closes the database helper opened in onCreate once the activity is destroyed.
	 */
	@Override
	protected  void onDestroy()
	{
		super.onDestroy();
		
	    if(dbHelper!=null )
      	{
          	dbHelper.close();
      	}
	}
	
	@Override
	protected void onStart()
	{ 
		super.onStart();	
	}

	
	/**
	 * Receives the resource picked from srvc_btn, refreshes the button and rebuilds the
	 * reservation list filtered by that resource.
	 */
	Handler.Callback serviceCallback = new Handler.Callback() {
		  
		   @Override
		   public boolean handleMessage(Message item) 
		   {
			 // obj must be a Long resource id; another type would make the cast throw.
			 serviceId =    (Long )item.obj;
   		     ContentValues  buttonResourceData =  ResourceDao.getResource( serviceId, activity, dbHelper );
   		     // If the record is missing, serviceId is already replaced but the button and list are
   		     // left as they were.
   		     if(buttonResourceData == null ) return true;
   		     
   		     ((Button)findViewById(R.id.srvc_btn)).setText( "" + 
   	                              buttonResourceData.getAsString( getApplicationContext()
   	                        		.getResources()
   	                        		.getString(R.string.tc_res_shortName))  );
  
   		     
   		  int  color =   buttonResourceData.getAsInteger( getString(R.string.tc_res_color));
   		 int  textColor =   buttonResourceData.getAsInteger( getString(R.string.tc_res_textcolor)  );
   		            
    	        // A color of -1 gives the drawable background and white text, as in
    	        // showReservationMode.
    	        if(color == -1)
    	        {
    	        	findViewById(R.id.srvc_btn).setBackgroundResource(R.drawable.resource_slctr_ds);
    	        	textColor = Color.WHITE;
    	        }	
    	        else
    	        {
  	                 findViewById(R.id.srvc_btn).setBackgroundColor(color);
    	        } 
    	        
 	            ((TextView)findViewById(R.id.srvc_btn)).setTextColor(textColor);
 		     
   		     // Rebuilds with the current mode, which decides whether the resource column and
   		     // srvc_ll are shown.
   		     showReservationMode(serviceId);
 		     
			  return  true;
		   }
	 }; 

}
