/*
 * A button that carries, as a public field, the service id it was created with.
 */
package app.reservation.view;

import android.content.Context;
import android.widget.Button;

public class ServiceButton extends Button {
	
	public long serviceId;
	
	public ServiceButton(Context context, long id) {
		super(context);
		serviceId = id;
	}


}
