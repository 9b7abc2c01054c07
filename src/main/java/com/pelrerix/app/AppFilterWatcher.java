package com.pelrerix.app;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.List;

public final class AppFilterWatcher implements TextWatcher {
  public final List filteredApps;
  public final List allApps;
  public final ArrayAdapter adapter;
  /**
   * filtered must be the list the adapter displays; it is cleared and refilled in place on every
   * edit.
   */
  public AppFilterWatcher(ArrayList filtered, List all, AppPickerAdapter adapter) {
    this.filteredApps = filtered;
    this.allApps = all;
    this.adapter = adapter;
  }
  @Override public final void afterTextChanged(Editable s) {
    // toLowerCase uses the default locale.
    String kw = (s == null) ? "" : s.toString().trim().toLowerCase();
    filteredApps.clear();
    for (Object o : allApps) {
      AppEntry e = (AppEntry) o;
      // 仅搜索可见的条目在关键词为空时不显示
      if (kw.isEmpty() && e.searchOnly) continue;
      // Case-insensitive match on label or package name; an empty keyword shows every entry that
      // is not search-only.
      if (kw.isEmpty() || e.label.toLowerCase().contains(kw) || e.packageName.toLowerCase().contains(kw))
        filteredApps.add(e);
    }
    adapter.notifyDataSetChanged();
  }
  @Override public final void beforeTextChanged(CharSequence s, int start, int count, int after) { }
  @Override public final void onTextChanged(CharSequence s, int start, int before, int count) { }
}
