package cn.fenrizo.taxc.backFlow;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/** The app's screens: each one is known to BackFlow while it is open. */
public class BaseBackFlowActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BackFlow.opened(this);
    }

    @Override
    protected void onDestroy() {
        BackFlow.closed(this);
        super.onDestroy();
    }
}
