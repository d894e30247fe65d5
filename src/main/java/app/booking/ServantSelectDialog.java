/*
 * Shows an anchored popup that lists available servants as colored buttons and reports the tapped
 * servant's id to a Handler.Callback. Entries come from GroupColorRepository, and each button's
 * background is chosen from the entry's const id.
 */
package app.booking;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import popup.PopupBuilder;

import gmin.app.reservations.dds2.free.R;

import java.util.ArrayList;

public class ServantSelectDialog {

	/**
	 * Posts the id boxed in msg.obj through a Handler on the caller's Looper, so the callback runs
	 * later. The result is always true.
	 */
	public static boolean notifyServantSelected(View v, Handler.Callback receiver, long id){
		Handler handler = new Handler(receiver);
		Message msg = new Message();
		msg.obj = new Long(id);
		handler.sendMessage(msg);
		return true;
	}

	public static void showServantSelectDialog(
			final Activity activity,
			final View viewAnchor,
			final DatabaseHelper mDbHelper,
			final Handler.Callback receiver) {
		PopupBuilder pu = new PopupBuilder();
		pu.create(activity, R.layout.cu_group_select_dialog);
		final View popupView = pu.getView();
		final PopupWindow popupWindow = pu.getPopupWindow();

		String title = activity.getString(R.string.text_Group);
		pu.setTitle(title);

		ArrayList<IdValuePair> menuItems = GroupColorRepository.getServantEntries(activity, mDbHelper);
		// With a null or empty list the method returns before show, so nothing appears.
		if( menuItems==null )
			return;
		
		if( menuItems.size()==0 )
			return;

		((LinearLayout) popupView.findViewById(R.id.items_list_ll)).removeAllViews();
		LinearLayout.LayoutParams llP = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// The side margins are 0.6 and the bottom margin 0.52 of the layout margin dimension,
		// truncated to whole pixels; the top margin is 0.
		llP.leftMargin = (int) (0.6f*activity
				.getResources().getDimensionPixelSize(R.dimen.dialog_layout_margin));
		llP.rightMargin = llP.leftMargin;
		llP.bottomMargin = (int) (0.52f*activity
				.getResources().getDimensionPixelSize(R.dimen.dialog_layout_margin));
		llP.topMargin = 0;
		for(int i=0; i<menuItems.size(); i++) {
			// Rows whose available flag is 0 get no button.
			if( menuItems.get(i).getValues().getAsInteger(activity.getString(R.string.tc_servant_available))==0 )
				continue;

			final long servantId = menuItems.get(i).getId();
			// The const id is used only to pick the button's color resource.
			final int groupId = menuItems.get(i).getValues().getAsInteger(activity.getString(R.string.tc_servant_const_id));
			String menuText =  menuItems.get(i).getValues().getAsString(activity.getString(R.string.tc_servant_surname))
							+ menuItems.get(i).getValues().getAsString(activity.getString(R.string.tc_servant_name));
			
			Button lb = new Button(activity);
			lb.setBackgroundResource( GroupColorRepository.getServantColorRes(activity, groupId) );
			ThemeUtils.applyStyle( activity, lb, R.style.dialog_menu_item_style);
			lb.setSingleLine();
			lb.setEllipsize(TextUtils.TruncateAt.END);
			lb.setTextColor(0xFFFFFFFF);
			lb.setText(menuText);
			lb.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight),
					activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding),
					activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight),
                    activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding));
			lb.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick(View view){
					// The popup is dismissed before the notification, and the id sent is the final
					// local captured for this row.
					popupWindow.dismiss();
					notifyServantSelected(view, receiver, servantId);
				}
			});
			((LinearLayout) popupView.findViewById(R.id.items_list_ll)).addView(lb, llP);
		}
		pu.show(activity, viewAnchor, ThemeUtils.getPopupBackground(activity));
	}
	

}
