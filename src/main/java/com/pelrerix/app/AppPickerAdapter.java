package com.pelrerix.app;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The base adapter fills tvAppName; getView adds the icon and check mark to each row.
 */
public final class AppPickerAdapter extends ArrayAdapter {
  public final Context context;
  public final Map iconCache;
  public final int iconSize;
  public AppPickerAdapter(Context base, ArrayList items, Context pkgCtx,
                   HashMap cache, int iconSize) {
    super(base, R.layout.row_app_picker, R.id.tvAppName, items);
    this.context = pkgCtx;
    this.iconCache = cache;
    this.iconSize = iconSize;
  }
  @Override public final View getView(int position, View convertView, ViewGroup parent) {
    View row = super.getView(position, convertView, parent);
    AppEntry e = (AppEntry) getItem(position);
    ImageView iv = (ImageView) row.findViewById(R.id.ivAppIcon);
    ImageView cb = (ImageView) row.findViewById(R.id.cbApp);
    Drawable icon = null;
    Context ctx = context;
    String pkg = e.packageName;
    // Each package's icon is loaded once; a failed lookup caches a transparent placeholder, so it
    // is not retried.
    if (iconCache.containsKey(pkg)) {
      icon = (Drawable) iconCache.get(pkg);
    } else {
      try { icon = ctx.getPackageManager().getApplicationIcon(pkg); }
      catch (Throwable t) { /* 保护主流程，吞异常 */ }
      if (icon == null) icon = new ColorDrawable(0);
      // mutate keeps this cached icon's state apart from other drawables built from the same
      // source.
      icon = icon.mutate();
      icon.setBounds(0, 0, iconSize, iconSize);
      iconCache.put(pkg, icon);
    }
    iv.setImageDrawable(icon);
    cb.setImageResource(e.checked ? R.drawable.cb_on : R.drawable.cb_frame_off);
    return row;
  }
}
