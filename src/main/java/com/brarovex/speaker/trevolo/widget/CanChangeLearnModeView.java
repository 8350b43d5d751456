/*
 * Shows the speaker's learn mode as a non-swipeable pager that the user cycles by tapping, and
 * keeps it in sync by polling. While the view is attached, a Timer thread queries the current
 * speaker's learn mode every 3000 ms, and that tick also fills the binder and speaker fields that
 * the click handler uses. A tap sends the next mode's setting command, advances the pager and the
 * speaker model, and pauses polling through the shared volatile isChange flag. A Handler callback
 * clears that pause 3100 ms after the last tap.
 */
package com.brarovex.speaker.trevolo.widget;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewpager2.widget.ViewPager2;

import com.brarovex.speaker.ble.bean.LearnMode;
import com.brarovex.speaker.ble.command.AllSettingCommand;
import com.brarovex.speaker.ble.command.LearnModeCommand;
import com.brarovex.speaker.trevolo.R;
import com.brarovex.speaker.trevolo.SpeakerManager;
import com.brarovex.speaker.trevolo.SpeakerService;
import com.brarovex.speaker.trevolo.adapter.LearnModeAdapter;
import com.brarovex.speaker.trevolo.base.BaseActivity;
import com.brarovex.speaker.trevolo.bean.Speaker;

import java.util.Timer;
import java.util.TimerTask;

public class CanChangeLearnModeView extends ConstraintLayout {
    private static final String TAG = CanChangeLearnModeView.class.getSimpleName();
    private ViewPager2 viewPager2;
    private LinearLayout linearLayout;
    // learn mode commands, indexed by mode code
    private String[] commands = {
            "D00200",
            "D00201",
            "D00202"
    };
    /**
     * Replaced on every attach: a cancelled Timer cannot schedule again, so onAttachedToWindow
     * cancels this one and builds a new one.
     */
    private Timer learnModeTimer = new Timer();
    /**
     * Bound to the looper of the thread that constructs the view; the runnable posted to it ends
     * the polling pause after a tap.
     */
    private Handler handler  = new Handler();
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            isChange = true;
        }
    };
    /**
     * Volatile because the tap handler and the Handler callback write it, while the Timer's own
     * thread reads it.
     */
    private volatile boolean isChange = true;

    private Speaker mSpeaker ;
    private boolean isScrolling=false;

    private SpeakerService.SpeakerBinder speakerBinder;


    public CanChangeLearnModeView(Context context) {
        super(context);
        init(context);
    }

    public CanChangeLearnModeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CanChangeLearnModeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public boolean isChange() {
        return isChange;
    }

    public void setChange(boolean change) {
        isChange = change;
    }

    private void init(Context context) {
        Log.d(TAG, "init: init");
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View view = inflater.inflate(R.layout.fragment_can_change_learn_mode, this, true); // 加载布局文件
        findElements(view);
    }

    private void findElements(View view){
        viewPager2 = view.findViewById(R.id.changeLearnModeViewPager);
        linearLayout = view.findViewById(R.id.ly_learn_mode_view);
        viewPager2.setAdapter(new LearnModeAdapter());
        viewPager2.setUserInputEnabled(false);
        viewPager2.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                isChange = false;
                    Log.d(TAG, "onClick: viewPager2.getCurrentItem() "+ viewPager2.getCurrentItem());
                    speakerBinder.postCommand(mSpeaker.getDevice(),
                            AllSettingCommand.INSTANCE,
                            commands[(viewPager2.getCurrentItem() + 1) % 3],
                            true);
                    Log.d(TAG, "onClick: 下一个画面 " + (viewPager2.getCurrentItem() + 1 ) % 3);
                    viewPager2.setCurrentItem((viewPager2.getCurrentItem() + 1  ) % 3,false);
                    LearnMode learnMode = new LearnMode(viewPager2.getCurrentItem());
                    Log.d(TAG, "onClick: 更新后的learnMode " + viewPager2.getCurrentItem());
                    mSpeaker.setLearnMode(learnMode);
                    // Removing the pending runnable first makes each tap restart the 3100 ms
                    // pause; because that exceeds the 3000 ms period, at least one poll is skipped
                    // after the last tap.
                    handler.removeCallbacks(runnable);
                    handler.postDelayed(runnable,3100);
            }
        });
    }

    public void updateLearnModeUI(Speaker mSpeaker,boolean isTwsMode ){
        if(!mSpeaker.isFWVersionMoreThanAndEqual1080()) {
            viewPager2.setClickable(false);
        }else{
            viewPager2.setClickable(true);
        }
        // Sleep status 1 on firmware newer than 1070 hides the pager with INVISIBLE, which keeps
        // its space, and shows the sleep layout in its place.
        if(mSpeaker.isFWVersionMoreThan1070() && mSpeaker.getSleepModeStatus()!=null
                && mSpeaker.getSleepModeStatus().getStatus() == 1){
            linearLayout.setVisibility(VISIBLE);
            viewPager2.setVisibility(INVISIBLE);
        }else{
            viewPager2.setCurrentItem(mSpeaker.getLearnMode().getModeCode(), false);
            viewPager2.setVisibility(VISIBLE);
            linearLayout.setVisibility(INVISIBLE);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        learnModeTimer.cancel();
        isChange = true ;
        learnModeTimer = new Timer();
        learnModeTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The first run has no delay, so these fields are filled right after attach;
                // during a tap pause the whole tick is skipped.
                if(isChange ) {
                    speakerBinder = ((BaseActivity) getContext()).getSpeakerBinder();
                    mSpeaker = SpeakerManager.getInstance().getCurrent();
                    speakerBinder.postCommand(mSpeaker.getDevice(), LearnModeCommand.INSTANCE);
                }
            }
        }, 0, 3000);

    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops both the pending callback that ends the pause and the polling timer, so neither
        // keeps running after detach.
        handler.removeCallbacks(runnable);
        learnModeTimer.cancel();
    }

}
