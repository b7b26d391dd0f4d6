/*
 * Drives a MainActivity through a tap on its menu list and turns the intent that tap starts into a
 * DetailActivity. start stops at the controller so a test can choose its own lifecycle steps; open
 * runs setup on it and waits for the work the screen starts.
 */
package kr.galsabex.batterylog.ui;

import android.os.Looper;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import kr.galsabex.batterylog.MainActivity;
import kr.galsabex.batterylog.R;

import static org.robolectric.Shadows.shadowOf;

/** Opens a menu item's screen as a tap on the single-pane main screen does. */
final class Screens {
    static DetailActivity open(int position) {
        // The screens' AsyncTasks run in turn on the main thread, as each test waits for them
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        DetailActivity detail = start(position).setup().get();
        // Idling lets results posted back to the main thread be applied before the caller reads
        // the screen.
        shadowOf(Looper.getMainLooper()).idle();
        return detail;
    }

    static ActivityController<DetailActivity> start(int position) {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        ((ListView) main.findViewById(R.id.menu_list)).performItemClick(null, position, position);
        return Robolectric.buildActivity(DetailActivity.class, shadowOf(main).getNextStartedActivity());
    }
}
