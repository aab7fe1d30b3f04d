// Stand-in for androidx.databinding Observable: only the members this app's bindings use.
package androidx.databinding;

/**
 * An object whose properties can be watched. A callback is told the sender and the id of the
 * property that changed (0 means all of them).
 */
public interface Observable {
    void addOnPropertyChangedCallback(OnPropertyChangedCallback callback);

    void removeOnPropertyChangedCallback(OnPropertyChangedCallback callback);

    abstract class OnPropertyChangedCallback {
        public abstract void onPropertyChanged(Observable sender, int propertyId);
    }
}
