/*
 * Maps this app's four data-bound layout resources to their binding classes for the databinding
 * runtime. A static SparseIntArray turns a resource id into a local constant. getDataBinder then
 * checks that the root view's tag matches the expected "layout/<name>_0" string before creating
 * the binding. collectDependencies hands the runtime the base-adapters mapper so bindings from
 * that library resolve too.
 */
package com.zalmetia.evlemex2;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.ViewDataBinding;

import app.share.ui.DeviceStatusBinding;
import app.share.ui.DrawerBindingImpl;
import app.share.ui.ShareItemBindingImpl;
import app.share.ui.ShareScreenBinding;

import java.util.ArrayList;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {

    private static final int LAYOUT_INFOITEM = 1;
    private static final int LAYOUT_MAINLAYOUT = 2;
    private static final int LAYOUT_SEARCHLAYOUT = 3;
    private static final int LAYOUT_SHARELAYOUT = 4;
    /**
     * Translates resource ids into the local constants 1 to 4. Ids not in the table read back as
     * 0.
     */
    public static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(4);

    static {
        INTERNAL_LAYOUT_ID_LOOKUP.put(com.ctm.share.R.layout.info_item, LAYOUT_INFOITEM);
        INTERNAL_LAYOUT_ID_LOOKUP.put(com.ctm.share.R.layout.main_layout, LAYOUT_MAINLAYOUT);
        INTERNAL_LAYOUT_ID_LOOKUP.put(com.ctm.share.R.layout.search_layout, LAYOUT_SEARCHLAYOUT);
        INTERNAL_LAYOUT_ID_LOOKUP.put(com.ctm.share.R.layout.share_layout, LAYOUT_SHARELAYOUT);
    }
    @Override
    public final ViewDataBinding getDataBinder(View view, int layoutId) {
        int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
        // The default 0 for an unknown id skips the switch, and the method returns null for
        // layouts this mapper does not own.
        if(localizedLayoutId > 0) {
            final Object tag = view.getTag();
            // A known layout whose root has no tag is an error rather than a null result.
            if(tag == null) {
                throw new RuntimeException("view must have a tag");
            }
            // A tag that does not match the expected string throws IllegalArgumentException naming
            // the received tag. For example, a main_layout root tagged "layout/main_layout_0"
            // yields a DrawerBindingImpl.
            switch(localizedLayoutId) {
                case  LAYOUT_INFOITEM: {
                    if ("layout/info_item_0".equals(tag)) {
                        return new ShareItemBindingImpl(view);
                    }
                    throw new IllegalArgumentException("The tag for info_item is invalid. Received: " + tag);
                }
                case  LAYOUT_MAINLAYOUT: {
                    if ("layout/main_layout_0".equals(tag)) {
                        return new DrawerBindingImpl(view);
                    }
                    throw new IllegalArgumentException("The tag for main_layout is invalid. Received: " + tag);
                }
                case  LAYOUT_SEARCHLAYOUT: {
                    if ("layout/search_layout_0".equals(tag)) {
                        return new ShareScreenBinding(view);
                    }
                    throw new IllegalArgumentException("The tag for search_layout is invalid. Received: " + tag);
                }
                case  LAYOUT_SHARELAYOUT: {
                    if ("layout/share_layout_0".equals(tag)) {
                        return new DeviceStatusBinding(view);
                    }
                    throw new IllegalArgumentException("The tag for share_layout is invalid. Received: " + tag);
                }
            }
        }
        return null;
    }

    @Override
    public final ViewDataBinding getDataBinder(View[] views, int layoutId) {
        if(views.length == 0) {
            return null;
        }
        int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
        if(localizedLayoutId > 0) {
            final Object tag = views[0].getTag();
            if(tag == null) {
                throw new RuntimeException("view must have a tag");
            }
        }
        return null;
    }

    @Override
    public final List<DataBinderMapper> collectDependencies() {
        ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
        result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
        return result;
    }
}
