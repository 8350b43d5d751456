/*
 * Settings screen for one on/off privacy switch. The value is kept in the host activity's private
 * preferences under one key, defaults to on, and is copied into MainActivity.isAgreeCollection
 * whenever the user changes it. A touch listener toggles the switch instead of its own click
 * handling, and setStyle keeps its text and color in step.
 */
package com.brarovex.speaker.trevolo;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.brarovex.speaker.trevolo.view.main.MainActivity;

/*设置-隐私开关设置
*/
public class PrivacySettingFragment extends Fragment {
    private static final String TAG = PrivacySettingFragment.class.getSimpleName();
    private SharedPreferences sharedPref;
    private SharedPreferences.Editor editor;
    private SwitchCompat privacySwitchCompat;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Preferences and editor are set here, before onViewCreated reads them; getPreferences
        // scopes them to the host activity.
        sharedPref = getActivity().getPreferences(Context.MODE_PRIVATE);
        editor = sharedPref.edit();
        return inflater.inflate(R.layout.fragment_privacy_setting, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        privacySwitchCompat = view.findViewById(R.id.privacy_setting_switch);
        // With no stored value the switch starts on.
        boolean isOn = sharedPref.getBoolean("trevolo_hearing_first_privacy_setting_value", true);
        privacySwitchCompat.setChecked(isOn);
        setStyle(isOn);
        // Returning true consumes every touch, so the switch's own toggle does not run; the state
        // flips here once per ACTION_DOWN.
        privacySwitchCompat.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // Each branch saves the new value with apply, updates the shared flag, and sets
                // both checked state and style so they match.
                if (privacySwitchCompat.isChecked()) {
                    editor.putBoolean("trevolo_hearing_first_privacy_setting_value", false);
                    editor.apply();
                    setStyle(false);
                    MainActivity.isAgreeCollection = false;
                    privacySwitchCompat.setChecked(false);
                } else {
                    Log.d(TAG, "onViewCreated: 开启");
                    MainActivity.isAgreeCollection = true;
                    editor.putBoolean("trevolo_hearing_first_privacy_setting_value", true);
                    editor.apply();
                    privacySwitchCompat.setChecked(true);
                    setStyle(true);
                }
            }
            return true;
        });
    }

    private void setStyle(boolean isOn) {
        if (isOn) {
            privacySwitchCompat.setText(R.string.setting_on);
            // getContext must be non-null, so this needs the fragment to be attached.
            privacySwitchCompat.setTextColor(getContext().getColor(R.color.color_sea_blue));
        } else {
            privacySwitchCompat.setText(R.string.setting_off);
            privacySwitchCompat.setTextColor(getContext().getColor(R.color.color_dark_blue));
        }
    }
}
