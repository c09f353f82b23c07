/*
 * Stores nothing, and every method body is empty, so calls have no effect.
 */
package kg.oppa.scan;

import android.widget.FrameLayout;

final class HomeBanner {
    HomeBanner(MainActivity owner, FrameLayout host) {}

    void update(boolean show) {}

    void close() {}

    void options() {}
}
