/*
 * Handles taps on a list of app entries. The tapped entry's checked flag flips and its row icon is
 * swapped to match. The summary is then rebuilt from the selection list and shown in the label.
 */
package com.pelrerix.app;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

// APP 选择列表的点击：切换该项勾选状态、刷新勾选图标，并更新已选摘要文字。
public final class AppCheckListener implements AdapterView.OnItemClickListener {

    public final List items;
    public final TextView label;
    public final List selection;
    public AppCheckListener(ArrayList i, TextView t, List s) { this.items = i; this.label = t; this.selection = s; }

    @Override
    public void onItemClick(AdapterView<?> p, View v, int pos, long id) {
        // pos indexes items directly, so items must be in the same order as the adapter rows.
        AppEntry e = (AppEntry) items.get(pos);
        e.checked = !e.checked;
        ImageView cb = (ImageView) v.findViewById(R.id.cbApp);
        if (cb != null) cb.setImageResource(e.checked ? R.drawable.cb_on : R.drawable.cb_frame_off);
        String s = DramaAppUtils.buildPickerSummary(selection);
        label.setText(s);
    }
}
