/*
 * Shows the current speaker's language as three checkboxes and sends a newly chosen language code
 * to the device. onCreate takes the speaker from SpeakerManager and the binder. onViewCreated
 * shows a row for each supported code, marks the current language through initView, and gives each
 * checkbox and its label a click listener that calls setLanguage. setLanguage posts a set command
 * and then a get command through the binder. languageType holds the last applied code, so clicking
 * the language already selected sends nothing.
 */
package com.brarovex.speaker.trevolo.view.setting;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.brarovex.speaker.ble.bean.LanguageSKU;
import com.brarovex.speaker.ble.command.GetLanguageSKUCommand;
import com.brarovex.speaker.ble.command.SetLanguageSKUCommand;
import com.brarovex.speaker.trevolo.R;
import com.brarovex.speaker.trevolo.SpeakerManager;
import com.brarovex.speaker.trevolo.SpeakerService;
import com.brarovex.speaker.trevolo.base.BaseFragment;
import com.brarovex.speaker.trevolo.bean.Speaker;
import com.brarovex.speaker.trevolo.util.MatomoUtil;
import com.brarovex.speaker.trevolo.util.ToastUtils;

public class LanguageSettingFragment extends BaseFragment {
    private static final String TAG = "LanguageSettingFragment";
    private Speaker mSpeaker;
    private SpeakerService.SpeakerBinder mSpeakerBinder;
    private CheckBox cnCheckBox, jpCheckBox, enCheckBox;
    /**
     * Stays empty when initView skips its branch, so then any click sends a command.
     */
    private String languageType = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSpeaker = SpeakerManager.getInstance().getCurrent();
        mSpeakerBinder = getSpeakerBinder();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_language_setting, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        cnCheckBox = view.findViewById(R.id.checkbox_cn);
        jpCheckBox = view.findViewById(R.id.checkbox_jp);
        enCheckBox = view.findViewById(R.id.checkbox_en);
        // Analytics event for the current code; any code other than these three sends no event
        // here.
        if ("03".equals(mSpeaker.getLanguageSKU().getLanguageSKUCode())) {
            MatomoUtil.sendData("language", "setting", "Chinese");
        }
        if ("09".equals(mSpeaker.getLanguageSKU().getLanguageSKUCode())) {
            MatomoUtil.sendData("language", "setting", "Japanese");
        }
        if ("01".equals(mSpeaker.getLanguageSKU().getLanguageSKUCode())) {
            MatomoUtil.sendData("language", "setting", "English");
        }


        for (String supportedLanguage : mSpeaker.getSupportedLanguageSKUResult().getSupportedLanguages()) {
            // Both "03" and "10" reveal the same Chinese row.
            if (supportedLanguage.equals("03") || supportedLanguage.equals("10")) {
                view.findViewById(R.id.cly_cn).setVisibility(View.VISIBLE);
            }
            if (supportedLanguage.equals("09")) {
                view.findViewById(R.id.cly_jp).setVisibility(View.VISIBLE);
            }
            if (supportedLanguage.equals("01")) {
                view.findViewById(R.id.cly_en).setVisibility(View.VISIBLE);
            }
        }
        initView();
        View.OnClickListener clickcn = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MatomoUtil.sendData("language", "setting", "Chinese");
                setLanguage("03");
            }
        };
        View.OnClickListener clickjp = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MatomoUtil.sendData("language", "setting", "Japanese");
                setLanguage("09");
            }
        };
        View.OnClickListener clickeng = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MatomoUtil.sendData("language", "setting", "English");
                setLanguage("01");
            }
        };

        // Checkbox and its label share the same listener
        int[] cnId = {R.id.checkbox_cn, R.id.tx_chinese};
        int[] enId = {R.id.checkbox_en, R.id.tx_english};
        int[] jpId = {R.id.checkbox_jp, R.id.tx_jp};
        // The bound of 2 matches the two ids in each array: the checkbox and its label.
        for (int index = 0; index < 2; index++) {
            view.findViewById(cnId[index]).setOnClickListener(clickcn);
            view.findViewById(enId[index]).setOnClickListener(clickeng);
            view.findViewById(jpId[index]).setOnClickListener(clickjp);
        }

    }

    private void initView() {
        LanguageSKU languageSKU = mSpeaker.getLanguageSKU();
        // Only types "00" and "01" set the checkboxes and languageType; for any other type the
        // boxes keep their layout state.
        if (languageSKU.getType().equals("00") || languageSKU.getType().equals("01")) {
            // Code "10" is stored as "03", so clicking Chinese on a "10" speaker matches
            // languageType and sends nothing.
            if (languageSKU.getLanguageSKUCode().equals("03") || languageSKU.getLanguageSKUCode().equals("10")) {
                setCheckBoxStatus("03");
                languageType = "03";
            } else {
                // Other codes pass through unchanged. An unknown code such as "05" checks the
                // Chinese box through the index-0 fallback in setCheckBoxStatus, yet languageType
                // stays "05".
                setCheckBoxStatus(languageSKU.getLanguageSKUCode());
                languageType = languageSKU.getLanguageSKUCode();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only logs the supported list and current code; nothing is refreshed on resume.
        Log.d(TAG, "onResume: " + mSpeaker.getSupportedLanguageSKUResult());
        Log.d(TAG, "onResume: " + mSpeaker.getLanguageSKU().getLanguageSKUCode());
        for (String supportedLanguage : mSpeaker.getSupportedLanguageSKUResult().getSupportedLanguages()) {
            Log.d(TAG, "onResume: " + supportedLanguage);
        }
    }


    @Override
    public void onPause() {
        super.onPause();

    }

    public void setLanguage(String language) {
        if (language.equals(languageType)) return;
        // The payload is the current type followed by the new code, e.g. type "01" and language
        // "09" give "0109".
        mSpeakerBinder.postCommand(mSpeaker.getDevice(),
                SetLanguageSKUCommand.INSTANCE,
                mSpeaker.getLanguageSKU().getType() +
                        language
        );
        // The checkboxes, languageType and the success toast are updated right after posting,
        // without waiting for the device's reply; the following get command asks the device for
        // its language SKU.
        setCheckBoxStatus(language);
        languageType = language;
        ToastUtils.showToast(R.string.string_volume_language_change_success, 0);
        mSpeakerBinder.postCommand(
                mSpeaker.getDevice(),
                GetLanguageSKUCommand.INSTANCE
        );
    }

    /**
     * The chosen box is checked and disabled so it cannot be unchecked, while the other two are
     * cleared and enabled. E.g. "01" gives index 2: English is checked and locked, and Chinese and
     * Japanese are cleared and clickable. Any code other than "09" or "01" leaves index 0, the
     * Chinese box.
     */
    public void setCheckBoxStatus(String languageSKU) {
        //強制勾選原喇叭語言
        int checkedIndex = 0;
        if ("03".equals(languageSKU)) {
            checkedIndex = 0;
        }
        if ("09".equals(languageSKU)) {
            checkedIndex = 1;
        }
        if ("01".equals(languageSKU)) {
            checkedIndex = 2;
        }

        // The array order must match the indices above: 0 Chinese, 1 Japanese, 2 English.
        CheckBox[] checkBoxs = new CheckBox[]{cnCheckBox, jpCheckBox, enCheckBox};
        checkBoxs[checkedIndex].setChecked(true);
        checkBoxs[checkedIndex].setEnabled(false);
        for (int index = 0; index < 3; index++) {
            if (index != checkedIndex) {
                checkBoxs[index].setChecked(false);
                checkBoxs[index].setEnabled(true);
            }
        }
    }
}
