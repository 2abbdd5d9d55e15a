// Stand-in for taptwo ViewFlow's FlowIndicator: told which view the ViewFlow shows.
package org.taptwo.android.widget;

import android.view.View;

public interface FlowIndicator {
	void setViewFlow(ViewFlow view);

	void onSwitched(View view, int position);
}
