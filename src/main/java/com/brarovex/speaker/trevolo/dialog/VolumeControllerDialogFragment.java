/*
 * Shows a full-width volume panel at the top of the screen, with a seek bar and step buttons for
 * the current speaker taken from SpeakerManager. onCreateView reads the speaker's VolumeLevel to
 * set the range and the starting position. Button taps and the end of a seek-bar drag go through
 * setDeviceVolume, which updates the speaker model and posts a volume command through the service
 * binder. Between onResume and onPause, the fragment observes the speaker, and a GET_VOLUME_LEVEL
 * notification moves the seek bar to the reported level.
 */
package com.brarovex.speaker.trevolo.dialog;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.SeekBar;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.brarovex.speaker.ble.CommandType;
import com.brarovex.speaker.ble.bean.VolumeLevel;
import com.brarovex.speaker.ble.command.AllSettingCommand;
import com.brarovex.speaker.trevolo.R;
import com.brarovex.speaker.trevolo.SpeakerManager;
import com.brarovex.speaker.trevolo.SpeakerService;
import com.brarovex.speaker.trevolo.base.BaseActivity;
import com.brarovex.speaker.trevolo.bean.Speaker;

import java.util.Objects;
import java.util.Observable;
import java.util.Observer;

public class VolumeControllerDialogFragment extends DialogFragment implements Observer {


    private final String TAG = VolumeControllerDialogFragment.class.getSimpleName();

    private SeekBar seekBar;

    private ImageButton volumeDown, volumeUp;

    private Speaker mSpeaker;

    /**
     * These defaults are replaced in onCreateView by the speaker's own minimum and maximum, and
     * they bound the step buttons.
     */
    private int MAX_VOLUME = 15;
    private int MIN_VALUE = 0;

    /**
     * This is obtained from the host activity and is used for every volume command; it is null
     * when the host is not a BaseActivity.
     */
    private SpeakerService.SpeakerBinder speakerBinder;

    public VolumeControllerDialogFragment() {
    }


    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            // onStart runs after onCreateView, so outside taps end up dismissing the dialog while
            // back does not.
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            dialog.setCanceledOnTouchOutside(true);

        }

    }

    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        Objects.requireNonNull(getDialog()).setCanceledOnTouchOutside(false);
        View view = inflater.inflate(R.layout.fragment_dialog_volume_controller, container, false);
        volumeDown = view.findViewById(R.id.iv_volume_down);
        volumeUp = view.findViewById(R.id.iv_volume_up);
        seekBar = view.findViewById(R.id.seekBar);
        speakerBinder = getSpeakerBinder();

        // The speaker is read once per view creation, so the panel stays tied to the speaker that
        // was current when it opened.
        mSpeaker = SpeakerManager.getInstance().getCurrent();

        //初始化 音量
        VolumeLevel volumeLevel = mSpeaker.getVolumeLevel();
        // The seek bar range and the button limits both come from the same VolumeLevel, so a
        // button can never move past the range of the bar.
        MAX_VOLUME = volumeLevel.getMaxValue();
        MIN_VALUE = volumeLevel.getMinValue();
        seekBar.setMax(volumeLevel.getMaxValue());
        seekBar.setMin(volumeLevel.getMinValue());
        seekBar.setProgress(mSpeaker.getVolumeLevel().getCurrentValue());

        volumeDown.setOnClickListener(v -> {
            // One tap moves one step. At the limit, the value is clamped and still sent, so a down
            // tap at 0 sends 0 again, and an up tap at 15 (with a maximum of 15) sends 15 again.
            int nextPosition = seekBar.getProgress() - 1;
            if (nextPosition >= MIN_VALUE) {
                seekBar.setProgress(nextPosition);
                setDeviceVolume(nextPosition);
            } else {
                seekBar.setProgress(MIN_VALUE);
                setDeviceVolume(MIN_VALUE);
            }

        });

        volumeUp.setOnClickListener(v -> {
            int nextPosition = seekBar.getProgress() + 1;
            if (nextPosition <= MAX_VOLUME) {
                seekBar.setProgress(nextPosition);
                setDeviceVolume(nextPosition);
            } else {
                seekBar.setProgress(MAX_VOLUME);
                setDeviceVolume(MAX_VOLUME);
            }
        });

        // The seek bar only sends a command in onStopTrackingTouch, so a drag produces one command
        // when it ends rather than one for each step.
        seekBar.setOnSeekBarChangeListener(onSeekBarChangeListener);

        return view;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // setCanceledOnTouchOutside(true) on the next line also turns cancelable back on in
        // Dialog, so these two lines end with both back and outside taps able to cancel.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(true);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        Window window = dialog.getWindow();
        WindowManager.LayoutParams attributes = window.getAttributes();

        //屏幕顶部偏移
        attributes.gravity = Gravity.TOP;

        //布局充满屏幕宽度
        attributes.width = WindowManager.LayoutParams.MATCH_PARENT;
        // The window is pinned to the top edge and stretched across the full width.
        window.setAttributes(attributes);
        // This must run before any content is set, which holds because DialogFragment only
        // attaches the view later.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering here and unregistering in onPause limits notifications to the time the
        // dialog is in the foreground. Re-reading the level also picks up changes made while the
        // dialog was paused.
        mSpeaker.addObserver(this);
        seekBar.setProgress(mSpeaker.getVolumeLevel().getCurrentValue());
    }

    @Override
    public void onPause() {
        super.onPause();
        mSpeaker.deleteObserver(this);
    }

    /**
     * Updates the local model before posting the command, so the speaker object already holds the
     * new value when the command is sent.
     */
    private void setDeviceVolume(int volume) {
        VolumeLevel volumeLevel = mSpeaker.getVolumeLevel();
        volumeLevel.setCurrentValue(volume);
        mSpeaker.setVolumeLevelNormal(volumeLevel);
        speakerBinder.postCommand(mSpeaker.getDevice(), AllSettingCommand.INSTANCE, AllSettingCommand.INSTANCE.setVolumeLevelCommand(volume));
    }

    /**
     * Returns the binder from a BaseActivity host and null for any other host or when the fragment
     * is detached.
     */
    public SpeakerService.SpeakerBinder getSpeakerBinder() {
        if (getActivity() instanceof BaseActivity) {
            return ((BaseActivity) getActivity()).getSpeakerBinder();
        }
        return null;
    }

    private SeekBar.OnSeekBarChangeListener onSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Sends only the final position at the end of a drag.
            setDeviceVolume(seekBar.getProgress());
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        }
    };

    @Override
    public void update(Observable observable, Object o) {
        // Only volume-level notifications move the bar; every other notification is ignored.
        if (o.equals(CommandType.GET_VOLUME_LEVEL)) {
            // The listener is detached while the bar is set in code and reattached afterwards, so
            // the level reported by the speaker is not sent back to it as a command.
            seekBar.setOnSeekBarChangeListener(null);
            int level = mSpeaker.getVolumeLevel().getCurrentValue();
            seekBar.setProgress(level);
            seekBar.setOnSeekBarChangeListener(onSeekBarChangeListener);
        }
    }

}
