// Stand-in for androidx.databinding ViewDataBinding: only the members this app's bindings use.
package androidx.databinding;

import android.os.Handler;
import android.os.Looper;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;

/**
 * Base of the generated bindings: finds the views of a layout (mapBindings), watches the observed models in
 * numbered slots (updateRegistration) and runs the binding on the main looper after a change (requestRebind, executePendingBindings).
 */
public abstract class ViewDataBinding extends BaseObservable {
    /** The binding this one is included in; rebind requests go up to it. */
    public ViewDataBinding mContainingBinding;

    private final View root;
    private final FieldListener[] listeners;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean pendingRebind;
    private boolean executing;

    private final Runnable rebindRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (ViewDataBinding.this) {
                pendingRebind = false;
            }
            if (!root.isAttachedToWindow()) {
                // Bind once the views are on screen.
                root.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                    @Override
                    public void onViewAttachedToWindow(View v) {
                        v.removeOnAttachStateChangeListener(this);
                        rebindRunnable.run();
                    }

                    @Override
                    public void onViewDetachedFromWindow(View v) {
                    }
                });
                return;
            }
            executePendingBindings();
        }
    };

    protected ViewDataBinding(View root, int localFieldCount) {
        this.root = root;
        this.listeners = new FieldListener[localFieldCount];
    }

    public View getRoot() {
        return root;
    }

    /** Writes the changed values into the views. */
    public abstract void executeBindings();

    /** True while some value still has to be written into the views. */
    public abstract boolean hasPendingBindings();

    /** Marks every value as changed and asks for a rebind. */
    public abstract void invalidateAll();

    /** Called when property propertyId of the model in slot localFieldId changed; true asks for a rebind. */
    public abstract boolean onFieldChange(int localFieldId, int propertyId, Object sender);

    /** Runs the pending bindings now, unless nothing is pending or they are already running. */
    public void executePendingBindings() {
        // Runs even inside an included binding; the library hands this call to mContainingBinding
        // instead.
        if (executing) {
            requestRebind();
            return;
        }
        if (!hasPendingBindings()) {
            return;
        }
        executing = true;
        try {
            executeBindings();
        } finally {
            executing = false;
        }
    }

    /** Asks for one rebind on the main looper; an included binding asks its container. */
    public void requestRebind() {
        if (mContainingBinding != null) {
            mContainingBinding.requestRebind();
            return;
        }
        synchronized (this) {
            if (pendingRebind) {
                return;
            }
            pendingRebind = true;
        }
        // A main-looper Handler post here; the library posts a Choreographer frame callback
        // instead.
        mainHandler.post(rebindRunnable);
    }

    /** Watches observable in the given slot instead of what the slot held; true when it changed. */
    public boolean updateRegistration(int localFieldId, Observable observable) {
        FieldListener old = listeners[localFieldId];
        if (old != null && old.target == observable) {
            return false;
        }
        if (old != null) {
            old.target.removeOnPropertyChangedCallback(old);
            listeners[localFieldId] = null;
        }
        if (observable != null) {
            FieldListener listener = new FieldListener(this, localFieldId, observable);
            listeners[localFieldId] = listener;
            observable.addOnPropertyChangedCallback(listener);
        }
        // Also true when the slot was empty and observable is null; the library returns false
        // then.
        return true;
    }

    private static final class FieldListener extends Observable.OnPropertyChangedCallback {
        private final WeakReference<ViewDataBinding> binding;
        private final int localFieldId;
        final Observable target;

        FieldListener(ViewDataBinding binding, int localFieldId, Observable target) {
            this.binding = new WeakReference<>(binding);
            this.localFieldId = localFieldId;
            this.target = target;
        }

        @Override
        public void onPropertyChanged(Observable sender, int propertyId) {
            ViewDataBinding owner = binding.get();
            if (owner == null) {
                target.removeOnPropertyChangedCallback(this);
                return;
            }
            if (owner.listeners[localFieldId] == this && owner.onFieldChange(localFieldId, propertyId, sender)) {
                owner.requestRebind();
            }
        }
    }

    /**
     * Fills bindings from the views under view: a root tagged "layout/name_N" and views tagged
     * "binding_N" go to slot N, untagged views whose id is in viewsWithIds go to the mapped slot,
     * and a layout included in a slotted view group (includes) is bound and its binding stored.
     */
    public static void mapBindings(View view, Object[] bindings, IncludedLayouts includes, SparseIntArray viewsWithIds, boolean isRoot) {
        if (DataBindingUtil.getBinding(view) != null) {
            return;
        }
        Object tag = view.getTag();
        String tagText = tag instanceof String ? (String) tag : null;
        int index = -1;
        if (isRoot && tagText != null && tagText.startsWith("layout")) {
            index = parseIndex(tagText, tagText.lastIndexOf('_') + 1);
        } else if (tagText != null && tagText.startsWith("binding_")) {
            index = parseIndex(tagText, "binding_".length());
        }
        if (index >= 0) {
            if (bindings[index] == null) {
                bindings[index] = view;
            }
        } else if (viewsWithIds != null && view.getId() != View.NO_ID) {
            int mapped = viewsWithIds.get(view.getId(), -1);
            if (mapped >= 0 && bindings[mapped] == null) {
                bindings[mapped] = view;
            }
        }
        if (!(view instanceof ViewGroup)) {
            return;
        }
        ViewGroup group = (ViewGroup) view;
        String[] includedNames = null;
        if (includes != null && index >= 0 && index < includes.layouts.length) {
            includedNames = includes.layouts[index];
        }
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            boolean included = false;
            Object childTag = child.getTag();
            if (includedNames != null && childTag instanceof String) {
                String childTagText = (String) childTag;
                if (childTagText.startsWith("layout/") && childTagText.endsWith("_0")) {
                    String name = childTagText.substring("layout/".length(), childTagText.length() - 2);
                    for (int j = 0; j < includedNames.length; j++) {
                        if (name.equals(includedNames[j])) {
                            int slot = includes.indexes[index][j];
                            if (bindings[slot] == null) {
                                bindings[slot] = DataBindingUtil.bind(child, includes.layoutIds[index][j]);
                            }
                            included = true;
                            break;
                        }
                    }
                }
            }
            if (!included) {
                mapBindings(child, bindings, includes, viewsWithIds, false);
            }
        }
    }

    private static int parseIndex(String tag, int start) {
        try {
            return Integer.parseInt(tag.substring(start));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * The layouts included in a binding's layout: for the view group in slot i, layouts[i] holds the
     * included layout names, indexes[i] the slots their bindings go to and layoutIds[i] their layout ids.
     */
    public static class IncludedLayouts {
        /**
         * Fixed at 16 here; the library sizes these by the binding's slot count. mapBindings skips
         * includes in slots 16 and up.
         */
        private static final int MAX_SLOTS = 16;
        public final String[][] layouts = new String[MAX_SLOTS][];
        public final int[][] indexes = new int[MAX_SLOTS][];
        public final int[][] layoutIds = new int[MAX_SLOTS][];
    }
}
