// Stand-in for androidx.databinding DataBindingUtil: only the members this app calls.
package androidx.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class DataBindingUtil {
    /** The mapper of the whole app. */
    public static DataBinderMapperImpl sMapper = new DataBinderMapperImpl();

    /** Binds an inflated layout root; null when no mapper knows the layout. */
    public static ViewDataBinding bind(View root, int layoutId) {
        return sMapper.getDataBinder(root, layoutId);
    }

    /** The binding stored on a bound layout root, or null. */
    public static ViewDataBinding getBinding(View view) {
        return (ViewDataBinding) view.getTag(com.ctm.share.R.id.dataBinding);
    }

    public static ViewDataBinding inflate(LayoutInflater inflater, int layoutId, ViewGroup parent, boolean attachToParent) {
        // A null parent throws here when attaching; the library then binds as unattached.
        int before = attachToParent ? parent.getChildCount() : 0;
        View view = inflater.inflate(layoutId, parent, attachToParent);
        if (!attachToParent) {
            return bind(view, layoutId);
        }
        int added = parent.getChildCount() - before;
        if (added == 1) {
            return bind(parent.getChildAt(before), layoutId);
        }
        View[] views = new View[added];
        for (int i = 0; i < added; i++) {
            views[i] = parent.getChildAt(before + i);
        }
        return sMapper.getDataBinder(views, layoutId);
    }
}
