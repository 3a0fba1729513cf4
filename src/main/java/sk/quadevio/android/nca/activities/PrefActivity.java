/*
 * Hosts the preferences page: a PagePreferences object builds the layout and receives the
 * activity's saved state, dialogs and options-menu events. The activity itself applies the theme
 * and window brightness, and closes when a force-logout broadcast arrives.
 */
package sk.quadevio.android.nca.activities;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import sk.quadevio.android.nca.IBrightness;
import sk.quadevio.android.nca.MyAppUtils;
import sk.quadevio.android.nca.R;
import sk.quadevio.android.nca.pages.MyPage;
import sk.quadevio.android.nca.pages.PagePreferences;

public class PrefActivity extends AppCompatActivity implements IBrightness {

    public static final String SHOW_OPTIONS = "showOptions";

    private MyPage pagePreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate so that views created afterwards use it.
        int theme = MyAppUtils.isLightTheme() ? R.style.Light : R.style.Dark;
        setTheme(theme);
        super.onCreate(savedInstanceState);

        pagePreferences = new PagePreferences(getText(R.string.preferences).toString(), this);
        // The page receives the saved state before onCreatePage, so it can restore itself while
        // building its layout.
        pagePreferences.setData(savedInstanceState);
        pagePreferences.onCreatePage();

        super.setContentView(pagePreferences.getLayout());
        // Paired with unregisterReceiver in onDestroy; a ForceLogout broadcast, such as the one
        // sent after a device id change, closes this screen.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiverForceLogout, new IntentFilter("sk.quadevio.nca.messages.ForceLogout"));
    }

    @Override
    protected void onDestroy() {
        Log.i("PrefActivity", "onDestroy");
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiverForceLogout);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        pagePreferences.onSaveInstanceState(outState);
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        return pagePreferences.onCreateDialog(id, args);
    }

    /**
     * Ignores the intent's extras; any ForceLogout broadcast simply finishes the activity.
     */
    private final BroadcastReceiver receiverForceLogout = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        pagePreferences.onPrepareOptionsMenu(menu);
        // Returns true whatever the page did, so the menu is always displayed.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return pagePreferences.onOptionsItemSelected(item);
    }

    @Override
    public void setBrightness(float level) {
        // screenBrightness is set on this window only; it does not touch the system brightness
        // setting.
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.screenBrightness = level;
        getWindow().setAttributes(layoutParams);
    }
}
