package share;

/**
 * Marks the detail screen that a DetailSharePresenter posts its share results to.
 */
public interface DetailHost {
}
