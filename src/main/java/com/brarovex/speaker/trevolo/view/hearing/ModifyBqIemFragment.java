/*
 * Lets the user rename or delete one stored tuning item, received as the serializable BQItem
 * argument. Editing compares the text with the stored name to toggle the save button and the
 * isChanged flag. The back handler reads that flag: with unsaved edits it hides the keyboard and
 * shows a dialog, otherwise it pops the back stack. Saving cuts the name to at most 30 UTF-8 bytes
 * and writes it on a worker thread. Deleting removes the item and, if it was applied, sends the
 * speaker a table command with apply off.
 */
package com.brarovex.speaker.trevolo.view.hearing;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.navigation.Navigation;

import com.brarovex.speaker.ble.command.AllSettingCommand;
import com.brarovex.speaker.trevolo.R;
import com.brarovex.speaker.trevolo.SpeakerManager;
import com.brarovex.speaker.trevolo.SpeakerService;
import com.brarovex.speaker.trevolo.base.BaseFragment;
import com.brarovex.speaker.trevolo.bean.Speaker;
import com.brarovex.speaker.trevolo.dao.AppDatabase;
import com.brarovex.speaker.trevolo.dao.BQItem;
import com.brarovex.speaker.trevolo.dao.BQItemRepository;
import com.brarovex.speaker.trevolo.dialog.ChangeDeviceNameDialogFragment;
import com.brarovex.speaker.trevolo.dialog.CommonDialogFragment;
import com.brarovex.speaker.trevolo.util.MatomoUtil;
import com.brarovex.speaker.trevolo.util.ToastUtils;

import java.nio.charset.StandardCharsets;

public class ModifyBqIemFragment extends BaseFragment {
    private final String TAG = ModifyBqIemFragment.class.getSimpleName();
    private EditText editText;
    /**
     * True while the text differs from the stored name; cleared after a save or a delete.
     */
    private boolean isChanged = false;
    private Button deleteButton;
    private AppDatabase database;
    private BQItemRepository bqItemRepository;
    /**
     * Set only from the arguments. onViewCreated reads its name, so the BQItem argument must be
     * supplied.
     */
    private BQItem bqItem;
    private Speaker mSpeaker;
    private SpeakerService.SpeakerBinder speakerBinder;
    private Button saveButton;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSpeaker = SpeakerManager.getInstance().getCurrent();
        speakerBinder = getSpeakerBinder();
        database = AppDatabase.getInstance(getContext());
        bqItemRepository = BQItemRepository.getInstance(database.getBQItemDao());
        if (getArguments() != null) {
            bqItem = (BQItem) getArguments().getSerializable("BQItem");
        }

        // Registered with this fragment as owner, so it stops intercepting back once the fragment
        // is destroyed.
        OnBackPressedCallback onBackPressedCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (isChanged) {
                    showDialog();
                } else {
                    Navigation.findNavController(getView()).popBackStack();
                }
            }
        };
        requireActivity().getOnBackPressedDispatcher().addCallback(this, onBackPressedCallback);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_modify_bq_iem, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        editText = view.findViewById(R.id.tx_bqItemName);
        // The text is filled before the watcher is attached, so the initial value does not count
        // as a change.
        editText.setText(bqItem.getName());
        deleteButton = view.findViewById(R.id.bt_delete);
        saveButton = view.findViewById(R.id.bt_save);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                Log.d(TAG, "afterTextChanged: " + s.toString());
                String newTitle = s.toString();
                // Compared against the current stored name, which saveName updates, so typing the
                // saved name back in disables save again.
                if (bqItem.getName().equals(newTitle)) {
                    saveButton.setEnabled(false);
                    isChanged = false;
                } else {
                    saveButton.setEnabled(true);
                    isChanged = true;
                }
            }
        });
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveName();

            }
        });
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonDialogFragment commonDialogFragment = new CommonDialogFragment(new CommonDialogFragment.NoticeDialogListener() {
                    @Override
                    public void onDialogPositiveClick(DialogInterface dialog) {
                        bqItemRepository.deleteBQItem(bqItem);
                        // Cleared so the back handler pops normally after a delete.
                        isChanged=false;
                        if(bqItem.isApply()){
                            // Only an applied item has its table reset on the speaker, with apply
                            // false for its type.
                            speakerBinder.postCommand(mSpeaker.getDevice(),AllSettingCommand.INSTANCE,AllSettingCommand.INSTANCE.setEqTableCommand(bqItem.getType(), false, "000000000000"));
                        }
                        MatomoUtil.sendData("delete", "personal_mode");
                        Navigation.findNavController(getView()).popBackStack();
                        dialog.dismiss();
                    }

                    @Override
                    public void onDialogNegativeClick(DialogInterface dialog) {

                    }
                }, getString(R.string.hearingTestDeleteAlertTitle), getString(R.string.hearingTestDeleteAlertDescription), getString(R.string.cancel), getString(R.string.hearingTestEditViewDeleteTitle));
                commonDialogFragment.show(getChildFragmentManager(), "delCommonDialogFragment");
            }
        });
    }

    private void saveName() {
        String inputTitle = editText.getText().toString();
        // Example: 11 three-byte characters make 33 bytes and are cut to 10 characters, which is
        // 30 bytes; 31 ASCII letters become 30.
        if (inputTitle.getBytes(StandardCharsets.UTF_8).length > 30) {
            inputTitle = getResultString(inputTitle);
        }
        bqItem.setName(inputTitle);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Written off the main thread; the button, flag and toast below are updated
                // without waiting for the write.
                bqItemRepository.insertSynchronizedOne(bqItem);
            }
        }).start();
        saveButton.setEnabled(false);
        isChanged=false;
        hideKeyboardFrom();
        ToastUtils.showToast(R.string.toast_save_success, 0);

    }

    private void showDialog() {
        hideKeyboardFrom();
        ChangeDeviceNameDialogFragment changeDeviceNameDialogFragment = new ChangeDeviceNameDialogFragment();
        changeDeviceNameDialogFragment.show(getChildFragmentManager(), "changeDeviceNameDialogFragment");

    }

    private void hideKeyboardFrom() {
        // Uses the window token of the fragment's view, so it needs an attached view.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    /**
     * Drops one char from the end at a time and returns the longest prefix whose UTF-8 form fits
     * in 30 bytes; empty input skips the loop and returns null.
     */
    public String getResultString(String input) {
        for (int i = input.length(); i > 0; i--) {
            String current = input.substring(0, i);
            byte[] bytes = current.getBytes(StandardCharsets.UTF_8);
            if (bytes.length <= 30) {
                return current;
            }
        }
        return null;
    }
}
