// Stand-in for SmartRefreshLayout 1.x RefreshState (shrunk into the app's package state).
package state;

/**
 * Only five states here; the library's enum has more, such as RefreshFinish and LoadFinish.
 */
public enum RefreshState {
    None,
    PullDownToRefresh,
    ReleaseToRefresh,
    Refreshing,
    Loading
}
