/*
 * Fills the activity's whole content area with a preference screen built from R.xml.setting, so
 * the values edited there are stored in the app's default preferences.
 */
package android.hid;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceFragmentCompat;

/**
 * 设置界面: the settings that MainActivity reads in updateSetting()
 */
public class SettingActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Because this uses replace rather than add, a fragment restored after recreation is
        // swapped out instead of being stacked under a second one.
        getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, new SettingFragment())
                .commit();
    }

    public static class SettingFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.setting, rootKey);
        }
    }
}
