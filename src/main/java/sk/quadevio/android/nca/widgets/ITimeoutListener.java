/*
 * Single-method callback: implementers supply timeout(), which takes no arguments and returns
 * nothing.
 */
package sk.quadevio.android.nca.widgets;

public interface ITimeoutListener {
    void timeout();
}
