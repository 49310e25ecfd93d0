/*
 * Four no-argument callbacks: shown, hidden, reset and closed.
 */
package shutter.ui;

public interface MenuNavigator {
    void onShown();

    void onHidden();

    void onReset();

    void onClose();
}
