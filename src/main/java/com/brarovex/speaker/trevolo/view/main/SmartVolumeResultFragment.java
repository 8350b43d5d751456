/*
 * Shows the result of a smart volume detection for the current speaker: the recommended volume
 * level, the ambient noise status and the listening distance. onCreate builds a colored, sized
 * title for each noise status. onViewCreated reads the speaker's SmartVolume and either animates
 * the result through updateUI or sets it straight away. The isFirst flag, restored from saved
 * state, picks between these two paths. The re-detect button sends an analytics event and
 * navigates back to the detecting screen, and it stays disabled for a fixed time while the first
 * result animates.
 */
package com.brarovex.speaker.trevolo.view.main;

import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;

import androidx.navigation.Navigation;

import com.brarovex.speaker.ble.bean.SmartVolume;
import com.brarovex.speaker.trevolo.R;
import com.brarovex.speaker.trevolo.SpeakerManager;
import com.brarovex.speaker.trevolo.base.BaseFragment;
import com.brarovex.speaker.trevolo.bean.Speaker;
import com.brarovex.speaker.trevolo.util.MatomoUtil;
import com.brarovex.speaker.ui.widget.AmbientVolumeProgress;
import com.brarovex.speaker.ui.widget.CribProgress;
import com.brarovex.speaker.ui.widget.TextSwitchView;

import java.util.ArrayList;

public class SmartVolumeResultFragment extends BaseFragment {

    private String TAG = SmartVolumeResultFragment.class.getSimpleName();

    private CribProgress optimalVolumeCribProgress;
    private AmbientVolumeProgress ambientVolumeProgress;
    private CribProgress distanceCribProgress;
    private TextSwitchView volumeNumberText;
    private TextSwitchView statusTitleText;
    private TextView mEnvironmentContentText;
    private Speaker mSpeaker;
    private SmartVolume smartVolume;
    /**
     * Filled in onCreate with one styled title per entry of statusTitlesResources, in the same
     * order, so it is indexed by the DMIC value 0 to 2.
     */
    public final ArrayList<SpannableStringBuilder> statusTitleArrayList = new ArrayList<>();

    /**
     * Environment status titles, colors and descriptions, indexed by the DMIC value
     */
    private final int[] statusTitlesResources = new int[]{R.string.smart_volume_result_column_environment_title_quite, R.string.smart_volume_result_column_environment_title_normal, R.string.smart_volume_result_column_environment_title_noisy};
    /**
     * Parallel to statusTitlesResources: the color at index i tints the title at index i.
     */
    private final int[] colorResource = new int[]{R.color.color_sea_blue, R.color.color_yellow, R.color.color_red};
    private final int[] statusDescriptionResources = new int[]{R.string.smart_volume_result_column_environment_content_quite, R.string.smart_volume_result_column_environment_content_normal, R.string.smart_volume_result_column_environment_content_noisy};
    /**
     * Indexed by range value minus one, so valid range values are 1 to 4.
     */
    private final int[] volumeImages = new int[]{R.id.iv_volume_1, R.id.iv_volume_2, R.id.iv_volume_3, R.id.iv_volume_4};
    /**
     * Delay in milliseconds before the re-detect button is enabled again on the first display.
     */
    private static final long DETECT_BTN_PERIOD = 5200;
    /**
     * True until onViewCreated has run once; a restored instance reads it back from the saved
     * Bundle.
     */
    private boolean isFirst = true;

    /**
     * Created without a Looper argument, so it posts to the looper of the thread that constructs
     * the fragment.
     */
    private final Handler handler = new Handler();

    private Button button;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read only once, so the speaker must already be current when the fragment is created;
        // onViewCreated dereferences it.
        mSpeaker = SpeakerManager.getInstance().getCurrent();
        // SPAN_EXCLUSIVE_INCLUSIVE lets both the color span and the size span also cover any text
        // appended at the end of the title.
        for (int i = 0; i < statusTitlesResources.length; i++) {
            SpannableStringBuilder ssb = new SpannableStringBuilder(getString(statusTitlesResources[i]));
            ssb.setSpan(new ForegroundColorSpan(getResources().getColor(colorResource[i], null)),
                    0,
                    ssb.length(),
                    Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            ssb.setSpan(new AbsoluteSizeSpan(getResources().getDimensionPixelOffset(R.dimen.sp_smart_volume_result_size_status)),
                    0,
                    ssb.length(),
                    Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            statusTitleArrayList.add(ssb);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_smart_volume_result, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Read again each time the view is created, so a new detection result is picked up after
        // navigating back.
        smartVolume = mSpeaker.getSmartVolume();
        optimalVolumeCribProgress = view.findViewById(R.id.cribProgress);
        ambientVolumeProgress = view.findViewById(R.id.avp_ambient_volume);
        distanceCribProgress = view.findViewById(R.id.cpg_distance);
        volumeNumberText = view.findViewById(R.id.tsv_volume_number);
        statusTitleText = view.findViewById(R.id.tsv_status_title);
        mEnvironmentContentText = view.findViewById(R.id.volume_environment_content);
        volumeNumberText.setCurrentText("0");
        button = getView().findViewById(R.id.bt_re_detect);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MatomoUtil.sendData("safevolume_detect", "safevolume_app","redetect");
                Navigation.findNavController(getView()).navigate(R.id.action_global_smartVolumeDetectingFragment);
            }
        });

        // onSaveInstanceState always stores false, so a restored fragment skips the animation and
        // shows the final state.
        if (savedInstanceState != null) {
            isFirst = savedInstanceState.getBoolean("isFirst");
        }
        if (isFirst) {
            // Keep the re-detect button disabled while the result animation plays
            button.setEnabled(false);
            // The runnable keeps a reference to this button and enables it after 5200 ms.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    button.setEnabled(true);
                }
            }, DETECT_BTN_PERIOD);
            updateUI();
        } else {
            // Passes 0 as the second argument where updateUI passes 500, so the final values are
            // shown without the animated transition.
            optimalVolumeCribProgress.animationOptimalVolumeCribProgress(smartVolume.getVolumeLevel(), 0);

            volumeNumberText.setCurrentText(String.valueOf(smartVolume.getVolumeLevel()));
            ambientVolumeProgress.animationAmbientVolumeProgress(smartVolume.getDMICValue(), 0);
            // The DMIC value indexes the title list and the description array directly, so it must
            // lie between 0 and 2.
            statusTitleText.setCurrentText(statusTitleArrayList.get(smartVolume.getDMICValue()));
            mEnvironmentContentText.setText(statusDescriptionResources[smartVolume.getDMICValue()]);

            distanceCribProgress.animationDistanceCribProgress(smartVolume.getRangeValue(), 0);
            // For example, a range value of 3 gives index 2, so the R.id.iv_volume_3 image is made
            // visible.
            getView().findViewById(volumeImages[smartVolume.getRangeValue() - 1]).setVisibility(View.VISIBLE);
        }

        // Any later view creation on this same instance takes the non-animated branch.
        isFirst = false;

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("isFirst", false);
    }

    /**
     * Animated path: each widget starts from a base value and moves to the measured one, using 500
     * as the second argument.
     */
    public void updateUI() {
        optimalVolumeCribProgress.animationOptimalVolumeCribProgress(smartVolume.getVolumeLevel(), 500);
        volumeNumberText.setCurrentText("0");
        volumeNumberText.downUpdateText(String.valueOf(smartVolume.getVolumeLevel()));
        ambientVolumeProgress.animationAmbientVolumeProgress(smartVolume.getDMICValue(), 500);
        // The title always starts at the normal entry (index 1) and switches to the measured
        // status, so a DMIC value of 2 moves it from normal to noisy.
        statusTitleText.setCurrentText(statusTitleArrayList.get(1));
        statusTitleText.downUpdateText(statusTitleArrayList.get(smartVolume.getDMICValue()));
        mEnvironmentContentText.setText(statusDescriptionResources[smartVolume.getDMICValue()]);

        Log.d(TAG, "updateUI: smartVolume.getRangeValue " + smartVolume.getRangeValue());
        distanceCribProgress.animationDistanceCribProgress(smartVolume.getRangeValue(), 500);

        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.scale_smart_volume_animation);

        // Hides all four images first so that only the one for the current range is visible before
        // its scale animation starts.
        for (int v : volumeImages) {
            getView().findViewById(v).setVisibility(View.INVISIBLE);
        }
        getView().findViewById(volumeImages[smartVolume.getRangeValue() - 1]).setVisibility(View.VISIBLE);
        getView().findViewById(volumeImages[smartVolume.getRangeValue() - 1]).startAnimation(animation);
    }
}
