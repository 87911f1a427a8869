/*
 * Shows the preference screen from R.xml.preference in a fragment and fills in two summaries. One
 * is the stored notification sound and the other is a version line with the build time. After a
 * preference is clicked, its summary follows each new value.
 */
package net.velvatec.pipenotify;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class OptionActivity extends Activity{
    /**
     * Static so the static nested fragment can read it. It is set in onCreate before
     * super.onCreate, which recreates a restored fragment.
     */
    private static SharedPreferences globalsettings;
    @Override
    public void onCreate(Bundle bundle){
        // 先取得sharedpreference，供PrefsFragement使用
        globalsettings = getSharedPreferences("net.velvatec.pipenotify_preferences", Context.MODE_PRIVATE);
        super.onCreate(bundle);
        // Replace leaves a single preference fragment in the content frame.
        getFragmentManager().beginTransaction().replace(android.R.id.content, new PrefsFragement()).commit();
    }

    public static class PrefsFragement extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preference);

            // 信息提示音
            Preference soundP = findPreference("notify_sound");
            // With no sound saved, the summary shows the default system notification sound URI.
            soundP.setSummary(
                    globalsettings.getString("notify_sound",
                            "content://settings/system/notification_sound")
            );

            // 显示版本及编译日期
            Date d1=new Date(BuildConfig.BUILD_TIME);
            // BUILD_TIME is read by Date as milliseconds since the epoch and shown in the device's
            // locale.
            SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            String sMinorVer = "2.0-4-gfcca972\n";
            Preference aboutP = findPreference("about");
            aboutP.setSummary(sMinorVer + sdf.format(d1));
        }

        /**
         * The listener is attached only when a preference is clicked, so a summary updates only
         * after that preference has been opened in this fragment. Each click replaces the earlier
         * listener.
         */
        @Override
        public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, final Preference preference) {
            //改变后监听
            preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Returning true lets the new value be stored.
                    preference.setSummary((String) newValue);
                    return true;
                }
            });
            return super.onPreferenceTreeClick(preferenceScreen, preference);
        }
    }
}
