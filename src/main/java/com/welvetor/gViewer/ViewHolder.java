/*
 * Holds one list row's child views, found once per inflate and kept in the row's tag.
 */
package com.welvetor.gViewer;

import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

	class ViewHolder {
        ImageView back;
        TextView text1;
        TextView text2;
        ImageView icon1;
        ImageButton icon2;
        int pos;
	}
