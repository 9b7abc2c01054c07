package com.pelrerix.app;

// 应用选择列表的一行：包名、名称、分组（0 已选 / 1 视频类 / 2 其他）、是否仅搜索可见、勾选状态。
public final class AppEntry {
    public final String packageName;
    public final String label;
    public final int group;
    public final boolean searchOnly;
    public boolean checked;
    /** checked when the picker opened; save writes only rows that differ from it */
    public final boolean initialEnabled;

    public AppEntry(String packageName, String label, int group, boolean searchOnly, boolean checked) {
        this.packageName = packageName; this.label = label; this.group = group;
        this.searchOnly = searchOnly; this.checked = checked; this.initialEnabled = checked;
    }

    // ArrayAdapter fills tvAppName with this.
    @Override public String toString() { return label; }
}
