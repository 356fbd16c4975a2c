package cn.fenrizo.taxc.backFlow;

import android.support.v4.app.Fragment;

/** Base of the app's page fragments. */
public class BaseBackFlowFragment extends Fragment {
}
