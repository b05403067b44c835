/*
 * Declares a single back-press callback that returns a boolean result.
 */
package w.dialogs;

public interface BackPressListener {
    boolean onBackPressed();
}
