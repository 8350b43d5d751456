/*
 * Lets the user rename one Bluetooth device from the speaker's paired list, passed in through the
 * "BTPairedDevice" argument, and sends the new name to the current speaker. onCreate registers as
 * an observer of the speaker, posts a link status command and routes system Back to onBackClick.
 * The text watcher keeps the name within 30 UTF-8 bytes and toggles the save button and isChanged.
 * saveName sends the rename and a paired list request, then stores the name locally so later edits
 * compare against it. Back with unsaved edits opens a confirmation dialog; otherwise it pops the
 * navigation stack.
 */
package com.brarovex.speaker.trevolo.view.main;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.navigation.Navigation;

import com.brarovex.speaker.ble.bean.BTPairedDevice;
import com.brarovex.speaker.ble.command.BTPairedDeviceCommand;
import com.brarovex.speaker.ble.command.LinkStatusCommand;
import com.brarovex.speaker.ble.command.SetBTPairedListCommand;
import com.brarovex.speaker.trevolo.R;
import com.brarovex.speaker.trevolo.SpeakerManager;
import com.brarovex.speaker.trevolo.SpeakerService;
import com.brarovex.speaker.trevolo.base.BaseFragment;
import com.brarovex.speaker.trevolo.bean.Speaker;
import com.brarovex.speaker.trevolo.dialog.ChangeDeviceNameDialogFragment;
import com.brarovex.speaker.trevolo.util.MatomoUtil;
import com.brarovex.speaker.trevolo.util.ToastUtils;

import java.nio.charset.StandardCharsets;
import java.util.Observable;
import java.util.Observer;

public class EditDeviceFragment extends BaseFragment implements Observer {

    private final String TAG = EditDeviceFragment.class.getSimpleName();
    private Speaker mSpeaker;
    private SpeakerService.SpeakerBinder speakerBinder;
    private EditText editText ;
    private Button saveButton ;
    /**
     * True only while the edited text is non-empty and differs from btPairedDevice's current name;
     * onBackClick reads it to decide between the dialog and popping.
     */
    private boolean isChanged = false;

    /**
     * The entry being edited, read from the arguments; its name is the baseline for change
     * detection and is overwritten after each save.
     */
    private BTPairedDevice btPairedDevice;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSpeaker = SpeakerManager.getInstance().getCurrent();
        // Removed again in onDestroy, so the speaker keeps no reference to this fragment after it
        // is destroyed.
        mSpeaker.addObserver(this);
        speakerBinder = getSpeakerBinder();

        // The payload is the speaker's linked database value with "00" appended.
        speakerBinder.postCommand(mSpeaker.getDevice(), LinkStatusCommand.INSTANCE,
                mSpeaker.getDataBaseBTMStatus().getLinkedDataBase() + "00", true);

        if (getArguments() != null) {
            btPairedDevice = (BTPairedDevice) getArguments().getSerializable("BTPairedDevice");
        }
        if(btPairedDevice.getDeviceName().equals(mSpeaker.getLinkedDeviceName())){
            Log.d(TAG, "onCreate: 名字相同");

        }
        // Registered with this fragment as lifecycle owner, so it is active only while the
        // fragment is started and every Back press goes through the unsaved-change check.
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                onBackClick(null);
            }
        };
        requireActivity().getOnBackPressedDispatcher().addCallback(this, callback);
        Log.d(TAG, "onCreate: " + btPairedDevice.getDeviceName());
        Log.d(TAG, "onCreate: mSpeaker.getLinkedDeviceName() " + mSpeaker.getLinkedDeviceName());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_edit_device, container, false);
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view,savedInstanceState);
        editText = view.findViewById(R.id.tx_btdeviceName);
        saveButton = view.findViewById(R.id.bt_save);

        // Setting the initial text fires afterTextChanged once, which finds the name unchanged and
        // leaves save disabled.
        editText.setText(btPairedDevice.getDeviceName());


        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                Log.d(TAG, "afterTextChanged: "+s.toString());

                // Keep the name within 30 UTF-8 bytes
                String newDeviceName;
                // Under 30 bytes the filter allows up to 30 chars, lifting any tighter cap set
                // earlier at exactly 30 bytes.
                if(s.toString().getBytes(StandardCharsets.UTF_8).length<30){
                    editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(30)});
                }
                // At exactly 30 bytes the char limit is pinned to the current length, so no
                // further characters can be typed. For example, ten 3-byte characters are 30
                // bytes, so the cap becomes 10.
                if(s.toString().getBytes(StandardCharsets.UTF_8).length==30){
                    editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(s.toString().length())});
                }

                // Text can still go over 30 bytes, for instance when a longer string is pasted. It
                // is cut back with getResultString, and the setText call runs this watcher again
                // on the shorter text.
                if(s.toString().getBytes(StandardCharsets.UTF_8).length>30){
                    newDeviceName = getResultString(s.toString());
                    editText.setText(newDeviceName);
                    editText.setSelection(newDeviceName.length());
                }else {
                    newDeviceName = s.toString();
                }

                // Save stays disabled for an empty name and for one equal to the current name.
                // Only a real, non-empty change enables it.
                if(s.length()==0){
                    saveButton.setEnabled(false);
                    isChanged = false;
                }else{
                    if(btPairedDevice.getDeviceName().equals(newDeviceName)){//沒有改
                        saveButton.setEnabled(false);
                        isChanged = false;
                    }else{//有改
                        saveButton.setEnabled(true);
                        isChanged = true;
                    }
                }
            }
        });
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveName();

            }
        });
    }
    /**
     * Only logs the speaker's linked device name. It changes no state in this screen.
     */
    @Override
    public void update(Observable o, Object arg) {
        mSpeaker.getLinkedDeviceName();
        Log.d(TAG, "update "+mSpeaker.getLinkedDeviceName());
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        mSpeaker.deleteObserver(this);
    }

    @Override
    public void onBackClick(View view) {
        Log.d(TAG, "onBackClick: "+isChanged);

        // Unsaved edits show the confirmation dialog instead of leaving. Without edits, Back pops
        // this screen off the navigation stack.
        if(isChanged){
            showDialog();

        }else{
            Navigation.findNavController(getView()).popBackStack();
        }
    }

    private void saveName(){
        String deviceName = editText.getText().toString();
        if(deviceName.length()>32){
            deviceName = deviceName.substring(0,30);
        }
        // The rename goes out first, keyed by the device address. The paired list request follows
        // it so the speaker's list is read again after the change.
        speakerBinder.postCommand(mSpeaker.getDevice(), SetBTPairedListCommand.INSTANCE, SetBTPairedListCommand.changeDeviceName(btPairedDevice.getDeviceAddress(), deviceName ), true);
        speakerBinder.postCommand(mSpeaker.getDevice(), BTPairedDeviceCommand.INSTANCE, true);
        // Making the saved name the new baseline means that retyping it counts as unchanged, and
        // Back no longer prompts.
        btPairedDevice.setDeviceName(deviceName);
        saveButton.setEnabled(false);
        isChanged = false;
        hideKeyboardFrom();
        MatomoUtil.sendData("connecteddevice_editdevicename_save", "connecteddevice");
        ToastUtils.showToast(R.string.toast_save_success,Toast.LENGTH_SHORT);
    }

    private void showDialog(){
        hideKeyboardFrom();
        ChangeDeviceNameDialogFragment changeNameFragment = new ChangeDeviceNameDialogFragment();
        changeNameFragment.show(getChildFragmentManager(), "changeDeviceNameDialogFragment");
    }

    private void hideKeyboardFrom() {
        // Needs the fragment to be attached and its view to exist, because it uses the activity
        // and the view's window token.
        InputMethodManager imm = (InputMethodManager) this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }
    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Returns the longest prefix of the string whose UTF-8 encoding is at most 30 bytes, trying
     * shorter prefixes one char at a time. For example, eleven 3-byte chars (33 bytes) become the
     * first ten (30 bytes). It returns null only when no non-empty prefix fits, which includes
     * empty input.
     */
    public String getResultString(String newstring){
        for(int i = newstring.length(); i > 0; i--){
            String val = newstring.substring(0, i);
            if(val.getBytes(StandardCharsets.UTF_8).length <= 30){
                return val;
            }
        }
        return null;
    }
}
