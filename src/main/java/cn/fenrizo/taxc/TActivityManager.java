package cn.fenrizo.taxc;

import android.app.Activity;

import java.util.Stack;

/** The open page screens, the newest on top. */
public class TActivityManager {

    private static final TActivityManager instance = new TActivityManager();

    private final Stack<Activity> activities = new Stack<>();

    public static TActivityManager getInstance() {
        return instance;
    }

    public void addActivity(Activity activity) {
        activities.push(activity);
    }

    /** Takes a screen that is closing off the stack. */
    public void finishActivity(Activity activity) {
        activities.remove(activity);
    }

    /** The newest open screen, or null. */
    public Activity currentActivity() {
        return activities.isEmpty() ? null : activities.peek();
    }
}
