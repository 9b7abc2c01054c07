/*
 * Orders values using a target given at construction whose expected type depends on mode: a
 * Collator for mode 0, a Map of Long counts otherwise; passing the other type throws
 * ClassCastException during sorting.
 */
package com.pelrerix.app;

import java.text.Collator;
import java.util.Comparator;
import java.util.Map;

public final class SortComparator implements Comparator {
    public final int mode;
    public final Object target;

    public SortComparator(Cloneable target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    // mode 0：按条目的字符串值用 Collator 排序；其他：按 Map 中的计数降序排列键
    @Override
    public final int compare(Object first, Object second) {
        switch(this.mode) {
            case 0:
                return ((Collator)this.target).compare((String)((Map.Entry)first).getValue(), (String)((Map.Entry)second).getValue());
            default:
                Map counts = (Map)this.target;
                // Arguments are swapped so larger counts come first, and an absent key counts as
                // 0: with counts a=5 and b missing, a sorts before b.
                return Long.compare(counts.get(second) == null ? 0L : (Long) counts.get(second), counts.get(first) == null ? 0L : (Long) counts.get(first));
        }
    }
}
