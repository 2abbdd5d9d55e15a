/*
 * Builds a toast that shows the given text in an inflated custom layout, with its width and
 * position set from the screen's metrics.
 */
package com.velrerex.reader.ui;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.velrerex.reader.R;
import com.velrerex.reader.utils.UIHelper;

public class VelreRexToast extends Toast {

	public VelreRexToast(Context context) {
		super(context);
	}

	public static VelreRexToast makeText(Context context, CharSequence text) {
		VelreRexToast result = new VelreRexToast(context);
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		View v = View.inflate(context, R.layout.new_data_toast, null);
		// The minimum width is a third of the screen width: a 1080-pixel-wide display gives 360
		// pixels.
		v.setMinimumWidth(dm.widthPixels / 3);
		TextView tv = (TextView) v.findViewById(R.id.new_data_toast_message);
		tv.setText(text);

		result.setView(v);
		result.setDuration(600);
		// The toast sits at the bottom, offset upward by UIHelper.dip2px applied to 100.
		result.setGravity(Gravity.BOTTOM, 0, UIHelper.dip2px(context, 100.0f));
		return result;
	}
}
