// Stand-in for SmartRefreshLayout 1.x api.DefaultRefreshInitializer.
package com.scwang.smartrefresh.layout.api;

import android.content.Context;

/** Called for every new SmartRefreshLayout to set it up. */
public interface DefaultRefreshInitializer {
    void initialize(Context context, RefreshLayout layout);
}
