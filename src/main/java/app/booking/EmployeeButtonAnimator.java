/*
 * Toggles a footer employee button by animating the employee-name view: each click plays one of
 * two loaded animations, chosen by that view's current visibility. The out animation's listener
 * shows the name view at its start and sets the hide icon at its end. The in animation's listener
 * makes the name view invisible at its end and restores the button icon. employeeId, given through
 * setEmployeeId, picks between the all-employees icon and the single-employee icon.
 */
package app.booking;

import android.app.Activity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;

import gmin.app.reservations.dds2.free.R;

public class EmployeeButtonAnimator {

    private Animation hideAnimation;
    private Animation showAnimation;

    /**
     * The -1 sentinel is read when binding and again at the end of each in animation, so a later
     * setEmployeeId affects the icon shown after the next toggle.
     */
    private long     employeeId    = -1;

    public void setEmployeeId(long employeeId){
        this.employeeId   = employeeId;
    }

    /**
     * Views are looked up through the captured activity at each event, so the layout holding both
     * ids must be set before this runs.
     */
    public void bindEmployeeButton(final Activity activity) {

        hideAnimation = AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.anim_ft_employee_out);
        hideAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Made visible at the start so the out animation plays on a shown view.
                activity.findViewById(R.id.cp_employee_name_btn).setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                ((ImageButton) activity.findViewById(R.id.cp_employee_btn)).setImageResource( ThemeUtils.getAttrResourceId(activity, R.attr.fotterMenuRoundEmployeeHide_ico));
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

        });

        showAnimation = AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.anim_ft_employee_in);
        showAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                activity.findViewById(R.id.cp_employee_name_btn).setVisibility(View.INVISIBLE);
                // Checked at animation end rather than bind time: after setEmployeeId(5), this
                // picks the single-employee icon.
                if( employeeId==-1) {
                    ((ImageButton) activity.findViewById(R.id.cp_employee_btn)).setImageResource( ThemeUtils.getAttrResourceId(activity, R.attr.fotterMenuRoundEmployeeAll_ico));
                } else {
                    ((ImageButton) activity.findViewById(R.id.cp_employee_btn)).setImageResource( ThemeUtils.getAttrResourceId(activity, R.attr.fotterMenuRoundEmployee_ico));
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        // -1 means no single employee is selected
        if( employeeId==-1) {
            ((ImageButton) activity.findViewById(R.id.cp_employee_btn)).setImageResource( ThemeUtils.getAttrResourceId(activity, R.attr.fotterMenuRoundEmployeeAll_ico));
        } else {
            ((ImageButton) activity.findViewById(R.id.cp_employee_btn)).setImageResource( ThemeUtils.getAttrResourceId(activity, R.attr.fotterMenuRoundEmployee_ico));
        }
        // Starting INVISIBLE makes the first click play hideAnimation.
        activity.findViewById(R.id.cp_employee_name_btn).setVisibility(View.INVISIBLE);

        activity.findViewById(R.id.cp_employee_btn).setOnClickListener(new View.OnClickListener(){public void onClick(View v) {
                // Visibility is the only toggle state; showAnimation's end returns it to INVISIBLE
                // for the next click.
                if(activity.findViewById(R.id.cp_employee_name_btn).getVisibility() == View.INVISIBLE ) {
                    activity.findViewById(R.id.cp_employee_name_btn).startAnimation(hideAnimation);
                } else {
                    activity.findViewById(R.id.cp_employee_name_btn).startAnimation(showAnimation);
                }
            }
        });

    }



}
