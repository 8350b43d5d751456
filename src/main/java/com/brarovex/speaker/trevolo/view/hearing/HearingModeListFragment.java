/*
 * Shows saved hearing-mode items in two lists: type 0 items in the music list and type 1 items in
 * the voice/video list. Each list is fed by a repository LiveData query that is observed for the
 * lifetime of the view. Tapping "use" on an item locks both lists. A background thread then clears
 * the applied item of that type, flips the tapped item's apply flag and stores the item. The
 * thread hands the item to a main-looper Handler, which shows a toast, sends event data, posts two
 * command strings to the current speaker and reopens the isCanClick gate.
 */
package com.brarovex.speaker.trevolo.view.hearing;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.lifecycle.Observer;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brarovex.speaker.trevolo.R;
import com.brarovex.speaker.trevolo.SpeakerManager;
import com.brarovex.speaker.trevolo.SpeakerService;
import com.brarovex.speaker.trevolo.base.BaseFragment;
import com.brarovex.speaker.trevolo.bean.Speaker;
import com.brarovex.speaker.trevolo.dao.AppDatabase;
import com.brarovex.speaker.trevolo.dao.BQItem;
import com.brarovex.speaker.trevolo.dao.BQItemRepository;
import com.brarovex.speaker.trevolo.util.MatomoUtil;
import com.brarovex.speaker.trevolo.util.ToastUtils;

import java.util.List;

public class HearingModeListFragment extends BaseFragment {
    private final String TAG = HearingModeListFragment.class.getSimpleName();
    /**
     * Message codes for the two worker threads; each handler checks only its own code before
     * casting msg.obj back to a BQItem.
     */
    private static final int CALL_BACK_MUSIC_UPDATE_AND_INSERT_OK = 81;
    private static final int CALL_BACK_VIDEO_UPDATE_AND_INSERT_OK = 98;
    private Button createButton;
    private AppDatabase database;
    private BQItemRepository bqItemRepository;
    private RecyclerView musicRecyclerView;
    private RecyclerView voiceRecyclerView;
    private Speaker mSpeaker;
    private SpeakerService.SpeakerBinder speakerBinder;
    /**
     * Assigned by the worker thread after the write; volatile makes the new reference visible to
     * other threads.
     */
    private volatile BQItem musicCurrentBQItem = new BQItem();
    private volatile BQItem videoCurrentBQItem = new BQItem();
    /**
     * A Handler built with no Looper binds to the looper of the thread that constructs the
     * fragment, so enableListsRunnable touches the views on that thread.
     */
    private Handler canClickHandler = new Handler();
    /**
     * Re-enables both lists 500 ms after an accepted tap. This is separate from isCanClick, which
     * is reset only when a database write's callback runs.
     */
    private Runnable enableListsRunnable = new Runnable() {
        @Override
        public void run() {
            voiceRecyclerView.setEnabled(true);
            musicRecyclerView.setEnabled(true);
        }
    };

    /**
     * Gate shared by both adapters' use callbacks. It is set to false on an accepted tap and back
     * to true at the end of musicUpdateAndInsertThen or videoUpdateAndInsertThen, so taps made
     * while a write is in flight are dropped.
     */
    private volatile boolean isCanClick = true;

    /**
     * Receives results of video-type writes; musicHandler below does the same for music, so each
     * type reaches its own callback on the main looper.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == CALL_BACK_VIDEO_UPDATE_AND_INSERT_OK) {
                videoUpdateAndInsertThen((BQItem) msg.obj);
            }
        }
    };
    private Handler musicHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == CALL_BACK_MUSIC_UPDATE_AND_INSERT_OK) {
                musicUpdateAndInsertThen((BQItem) msg.obj);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The speaker and binder are captured once; every command this fragment sends goes to this
        // speaker's device.
        mSpeaker = SpeakerManager.getInstance().getCurrent();
        speakerBinder = getSpeakerBinder();
        database = AppDatabase.getInstance(getContext());
        bqItemRepository = BQItemRepository.getInstance(database.getBQItemDao());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_hearing_mode_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        createButton = view.findViewById(R.id.btn_create_bq);
        musicRecyclerView = view.findViewById(R.id.rcy_music);
        voiceRecyclerView = view.findViewById(R.id.rcy_voice);
        // Each RecyclerView needs its own LinearLayoutManager, because a layout manager can be
        // attached to only one RecyclerView at a time.
        LinearLayoutManager manager = new LinearLayoutManager(getContext());
        musicRecyclerView.setLayoutManager(manager);
        voiceRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        musicRecyclerView.setClickable(true);
        voiceRecyclerView.setClickable(true);

        createButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MatomoUtil.sendData("new_personal_mode", "personal_mode");
                // Starts the flow for creating a new personal mode.
                Navigation.findNavController(getView()).navigate(R.id.action_hearingModeListFragment_to_hearingBeginningFragment);
            }
        });

        // Adapter for type 0 items: changeBQItem opens the editor, and useBQItem starts the
        // apply/cancel write for the item.
        BQItemAdapter bqItemAdapter = new BQItemAdapter(new BQItemAdapter.OnItemClickListener() {
            @Override
            public void changeBQItem(BQItem bqItem) {
                modifyBQItem(bqItem);
            }

            @Override
            public void useBQItem(BQItem bqItem) {
                // The gate is tested and set under this listener's monitor. The pending re-enable
                // runnable is removed before a new one is posted, so only the latest accepted
                // tap's 500 ms timer fires.
                synchronized (this) {
                    if (isCanClick) {
                        Log.d(TAG, "useBQItem music: " + System.currentTimeMillis());
                        voiceRecyclerView.setEnabled(false);
                        musicRecyclerView.setEnabled(false);
                        isCanClick = false;
                        allUseMusicBQItem(bqItem);
                        canClickHandler.removeCallbacks(enableListsRunnable);
                        canClickHandler.postDelayed(enableListsRunnable, 500);
                    }
                }

            }
        });
        musicRecyclerView.setAdapter(bqItemAdapter);

        BQVideoItemAdapter voiceAdapter = new BQVideoItemAdapter(new BQVideoItemAdapter.OnItemClickListener() {
            @Override
            public void changeBQItem(BQItem bqItem) {
                modifyBQItem(bqItem);
            }

            @Override
            public void useBQItem(BQItem bqItem) {
                synchronized (this) {
                    if (isCanClick) {
                        Log.d(TAG, "useBQItem voice: " + System.currentTimeMillis());
                        musicRecyclerView.setEnabled(false);
                        voiceRecyclerView.setEnabled(false);
                        isCanClick = false;
                        allUseVideoBQItem(bqItem);
                        canClickHandler.removeCallbacks(enableListsRunnable);
                        canClickHandler.postDelayed(enableListsRunnable, 500);
                    }
                }
            }
        });


        // Type 0 query; observing with the view lifecycle owner stops updates once the view is
        // destroyed. An empty list shows the music_item placeholder instead of rows, and tx_video
        // is shown after the first result arrives.
        bqItemRepository.loadBQItemByType(0).observe(getViewLifecycleOwner(), new Observer<List<BQItem>>() {
            @Override
            public void onChanged(List<BQItem> bqItems) {
                if (bqItems.size() == 0) {
                    view.findViewById(R.id.music_item).setVisibility(View.VISIBLE);
                } else {
                    view.findViewById(R.id.music_item).setVisibility(View.GONE);
                }
                bqItemAdapter.updateList(bqItems);
                view.findViewById(R.id.tx_video).setVisibility(View.VISIBLE);
            }
        });

        voiceRecyclerView.setAdapter(voiceAdapter);
        // Type 1 query; an empty result shows the video_item placeholder.
        bqItemRepository.loadBQItemByType(1).observe(getViewLifecycleOwner(), new Observer<List<BQItem>>() {
            @Override
            public void onChanged(List<BQItem> bqItems) {
                voiceAdapter.updateList(bqItems);
                if (bqItems.size() == 0) {
                    view.findViewById(R.id.video_item).setVisibility(View.VISIBLE);
                } else {
                    view.findViewById(R.id.video_item).setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Runs the database work on a new thread and reports back through musicHandler, so the toast
     * and commands in musicUpdateAndInsertThen run on the main looper.
     */
    private void allUseMusicBQItem(BQItem bqItem) {
        //开启一个线程处理写入多首听力数据库模式操作
        synchronized (this) {
            // Example: tapping an item whose apply flag is true first clears the applied items of
            // its type, then stores the item with apply=false, which leads to the cancel commands.
            // Tapping an item with apply=false stores it with apply=true, which leads to the apply
            // commands.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    //先把数据库中为true的停用
                    bqItemRepository.updateBqItemWhereIsApply(bqItem.getType());
                    //对传入的bqItem进行数据转换
                    bqItem.setApply(!bqItem.isApply());
                    //将bqItem的信息保存到数据库中
                    bqItemRepository.insertSynchronizedOne(bqItem);
                    musicCurrentBQItem = bqItem;
                    // The message carries the same BQItem instance, with its flag already flipped,
                    // and handleMessage casts msg.obj back to it.
                    Message message = new Message();
                    message.obj = bqItem;
                    message.what = CALL_BACK_MUSIC_UPDATE_AND_INSERT_OK;
                    //通过handler将包装的信息传递回主线程
                    musicHandler.sendMessage(message);
                }
            }).start();
        }
    }

    //点击激活按钮后一系列操作
    private void allUseVideoBQItem(BQItem bqItem) {
        //开启一个线程处理影音听力数据库模式操作
        synchronized (this) {
            // Same sequence as allUseMusicBQItem, but the result goes through handler to
            // videoUpdateAndInsertThen.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    //先把数据库中为true的停用
                    bqItemRepository.updateBqItemWhereIsApply(bqItem.getType());
                    //对传入的bqItem进行数据转换
                    bqItem.setApply(!bqItem.isApply());
                    //将bqItem的信息保存到数据库中
                    bqItemRepository.insertSynchronizedOne(bqItem);
                    videoCurrentBQItem = bqItem;
                    Message message = new Message();
                    message.obj = bqItem;
                    message.what = CALL_BACK_VIDEO_UPDATE_AND_INSERT_OK;
                    //通过handler将包装的信息传递回主线程
                    handler.sendMessage(message);
                }
            }).start();
        }
    }


    //数据库写入成功并从主线程更新影音UI
    private void videoUpdateAndInsertThen(BQItem bqItem) {
        Log.d(TAG, "videoUpdateAndInsertThen: ");
        // Branches on the flag as flipped by the worker thread. The cancel path posts a fixed
        // command string. The apply path appends the item's getTable() value to a prefix. Both
        // paths then post "D00201".
        if (!bqItem.isApply()) {
            //界面提示
            ToastUtils.showToast(R.string.hearingTestCancelApplyToastTitle);
            //通知后方
            MatomoUtil.sendData("hearing_test", "home", "personalmode_notapply");
            speakerBinder.postCommand(mSpeaker.getDevice(), "F60100000000000000");
            speakerBinder.postCommand(mSpeaker.getDevice(), "D00201");
            Log.d(TAG, "videoUpdateAndInsertThen: video取消");
        } else {
            //将该BQ名称以及开启状态通知后端
            //界面提示
            ToastUtils.showToast(R.string.hearingTestApplyToastTitle);
            //通知后方
            MatomoUtil.sendData("hearing_test", "home", "personalmode_apply");
            speakerBinder.postCommand(mSpeaker.getDevice(), "F60101" + bqItem.getTable());
            speakerBinder.postCommand(mSpeaker.getDevice(), "D00201");
            Log.d(TAG, "videoUpdateAndInsertThen: video套用");
        }
        // The gate is reopened only after both commands are posted, so a new tap can't start
        // another write before this one has been sent.
        isCanClick = true;
    }

    //数据库写入成功并从主线程更新音乐UI
    private void musicUpdateAndInsertThen(BQItem bqItem) {
        Log.d(TAG, "musicUpdateAndInsertThen: ");
        // Same structure as videoUpdateAndInsertThen; only the command strings differ, ending with
        // "D00200" in both branches.
        if (!bqItem.isApply()) {
            //界面提示
            ToastUtils.showToast(R.string.hearingTestCancelApplyToastTitle);
            //通知后方
            MatomoUtil.sendData("hearing_test", "home", "personalmode_notapply");
            speakerBinder.postCommand(mSpeaker.getDevice(), "F60000000000000000");
            speakerBinder.postCommand(mSpeaker.getDevice(), "D00200");
        } else {
            //将该BQ名称以及开启状态通知后端
            //界面提示
            ToastUtils.showToast(R.string.hearingTestApplyToastTitle);
            //通知后方
            MatomoUtil.sendData("hearing_test", "home", "personalmode_apply");
            speakerBinder.postCommand(mSpeaker.getDevice(), "F60001" + bqItem.getTable());
            speakerBinder.postCommand(mSpeaker.getDevice(), "D00200");
        }
        isCanClick = true;
    }

    //用户在视图onViewCreated中点击修改按钮引发的视图跳转逻辑
    private void modifyBQItem(BQItem bqItem) {
        //通过Navigation跳转至编辑fragment，前端界面从列表界面跳转至对应模式编辑界面
        Bundle bundle = new Bundle();
        // The item travels as a Serializable under the key "BQItem", so the edit destination must
        // read that same key.
        bundle.putSerializable("BQItem", bqItem);
        Navigation.findNavController(getView()).navigate(R.id.action_hearingModeListFragment_to_modifyBqIemFragment, bundle);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ToastUtils.reset();
    }
}
