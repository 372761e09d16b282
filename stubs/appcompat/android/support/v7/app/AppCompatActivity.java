// Stand-in for appcompat-v7's AppCompatActivity, which no registry serves: only the action bar calls
// the app makes, on support-v4's FragmentActivity and the framework's own action bar.
package android.support.v7.app;

import android.app.ActionBar;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;

public class AppCompatActivity extends FragmentActivity {

    public void setSupportActionBar(Toolbar toolbar) {
        setActionBar(toolbar);
    }

    /**
     * Framework action bar, not appcompat's.
     */
    public ActionBar getSupportActionBar() {
        return getActionBar();
    }
}
