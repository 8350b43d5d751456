/*
 * Shows the languages the current speaker supports and lets the user pick one. onViewCreated
 * reveals a row for each supported code, marks the active code via initView, and wires each
 * checkbox and its label to setLanguage. setLanguage sends the new code through the binder,
 * updates the checkboxes at once, then asks the speaker for its language again. languageType holds
 * the code this screen treats as active.
 */
package com.brarovex.speaker.trevolo;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Toast;

import com.brarovex.speaker.ble.bean.LanguageSKU;
import com.brarovex.speaker.ble.command.GetLanguageSKUCommand;
import com.brarovex.speaker.ble.command.SetLanguageSKUCommand;
import com.brarovex.speaker.trevolo.base.BaseFragment;
import com.brarovex.speaker.trevolo.bean.Speaker;
import com.brarovex.speaker.trevolo.util.ToastUtils;
import com.brarovex.speaker.trevolo.view.setting.LanguageSettingFragment;

public class AllLanguageSettingFragment extends BaseFragment {

    private static final String TAG = LanguageSettingFragment.class.getSimpleName();
    /**
     * Starts empty so the first tap on any row is sent; initView sets it only when the speaker's
     * language type is "00" or "01".
     */
    private String languageType = "";
    private SpeakerService.SpeakerBinder mSpeakerBinder;
    private Speaker mSpeaker;
    private CheckBox cnCheckBox, jpCheckBox, enCheckBox;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Relies on a current speaker already chosen in SpeakerManager; later callbacks
        // dereference it without a null check.
        mSpeaker = SpeakerManager.getInstance().getCurrent();
        mSpeakerBinder = getSpeakerBinder();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_all_language_setting, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        cnCheckBox = view.findViewById(R.id.checkbox_cn);
        jpCheckBox = view.findViewById(R.id.checkbox_jp);
        enCheckBox = view.findViewById(R.id.checkbox_en);

        // "03" and "10" both reveal the cn row, so that row appears once even if both codes are
        // listed.
        for (String code : mSpeaker.getSupportedLanguageSKUResult().getSupportedLanguages()) {
            if (code.equals("03") || code.equals("10")) {
                view.findViewById(R.id.cly_cn).setVisibility(View.VISIBLE);
            }
            if (code.equals("09")) {
                view.findViewById(R.id.cly_jp).setVisibility(View.VISIBLE);
            }
            if (code.equals("01")) {
                view.findViewById(R.id.cly_en).setVisibility(View.VISIBLE);
            }
        }
        initView();
        View.OnClickListener cnListenr = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setLanguage("03");
            }
        };
        View.OnClickListener jpListenr = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setLanguage("09");
            }
        };
        View.OnClickListener enListenr = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setLanguage("01");
            }
        };

        int[] cnIds = new int[]{R.id.checkbox_cn, R.id.tx_chinese};
        int[] enIds = new int[]{R.id.checkbox_en, R.id.tx_english};
        int[] jpIds = new int[]{R.id.checkbox_jp, R.id.tx_jp};
        // Index 0 and 1 of each array are the checkbox and its text label, so tapping either sends
        // the same code.
        for (int i = 0; i < 2; i++) {
            view.findViewById(cnIds[i]).setOnClickListener(cnListenr);
            view.findViewById(enIds[i]).setOnClickListener(enListenr);
            view.findViewById(jpIds[i]).setOnClickListener(jpListenr);
        }
    }

    private void initView() {
        LanguageSKU languageSKU = mSpeaker.getLanguageSKU();
        if (languageSKU.getType().equals("00") || languageSKU.getType().equals("01")) {
            // "10" is folded into "03" so the cn box is checked and a later tap on cn, which sends
            // "03", is skipped as unchanged.
            if (languageSKU.getLanguageSKUCode().equals("03") || languageSKU.getLanguageSKUCode().equals("10")) {
                setCheckBoxStatus("03");
                languageType = "03";
            } else {
                setCheckBoxStatus(languageSKU.getLanguageSKUCode());
                languageType = languageSKU.getLanguageSKUCode();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume: " + mSpeaker.getSupportedLanguageSKUResult());
        Log.d(TAG, "onResume: " + mSpeaker.getLanguageSKU().getLanguageSKUCode());
        for (String code : mSpeaker.getSupportedLanguageSKUResult().getSupportedLanguages()) {
            Log.d(TAG, "onResume: " + code);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

    }


    public void setLanguage(String code) {
        // A repeat tap on the active language sends nothing.
        if (code.equals(languageType)) return;
        // The payload is the current type followed by the code, e.g. type "01" and code "09" give
        // "0109".
        mSpeakerBinder.postCommand(mSpeaker.getDevice(), SetLanguageSKUCommand.INSTANCE, mSpeaker.getLanguageSKU().getType() + code);
        // The checkboxes and toast update right after posting, without waiting for a reply; the
        // following GetLanguageSKUCommand asks the speaker for its language.
        setCheckBoxStatus(code);
        languageType = code;
        ToastUtils.showToast(R.string.string_volume_language_change_success, Toast.LENGTH_SHORT);
        mSpeakerBinder.postCommand(mSpeaker.getDevice(), GetLanguageSKUCommand.INSTANCE);
    }


    public void setCheckBoxStatus(String code) {
        // Maps "03" to 0, "09" to 1 and "01" to 2 in the cn, jp, en order below; any other code,
        // such as "10", stays at 0.
        int index = 0;
        if ("03".equals(code)) {
            index = 0;
        } else if ("09".equals(code)) {
            index = 1;
        }
        if ("01".equals(code)) {
            index = 2;
        }
        CheckBox checkBoxes[] = new CheckBox[]{cnCheckBox, jpCheckBox, enCheckBox};
        // The chosen box is also disabled so a tap cannot uncheck it, leaving exactly one box
        // checked.
        checkBoxes[index].setChecked(true);
        checkBoxes[index].setEnabled(false);
        for (int i = 0; i < 3; i++) {
            if (i != index) {
                checkBoxes[i].setChecked(false);
                checkBoxes[i].setEnabled(true);
            }
        }
    }
}
