package cn.fenrizo.taxc.backFlow;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Closes several screens at once. It knows the open screens (every BaseBackFlowActivity), the
 * newest last.
 */
public final class BackFlow {

    private static final List<Activity> screens = new ArrayList<>();

    private BackFlow() {
    }

    static void opened(Activity activity) {
        screens.add(activity);
    }

    static void closed(Activity activity) {
        screens.remove(activity);
    }

    /** Closes every screen above the newest open screen of the given class. */
    public static void request(Activity activity, Class<? extends Activity> target) {
        for (int i = screens.size() - 1; i >= 0 && !target.isInstance(screens.get(i)); i--) {
            screens.get(i).finish();
        }
    }

    /** Closes the given number of screens, the newest first. */
    public static void request(Activity activity, int count) {
        for (int i = screens.size() - 1; i >= 0 && count > 0; i--, count--) {
            screens.get(i).finish();
        }
    }
}
