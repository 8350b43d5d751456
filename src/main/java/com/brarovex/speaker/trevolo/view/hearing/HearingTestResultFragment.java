/*
 * Shows the last page of the hearing test and walks the user through keeping its result, the
 * tuning item held in MainActivity.bqItem. Save first queries the stored items of the same type:
 * at five or more, the user must delete one from a list before naming the new one; otherwise the
 * naming dialog opens at once. The named item is inserted on a worker thread, and a main-looper
 * handler then asks whether to apply it. Applying saves it again as applied, sends its table to
 * the current speaker and returns home. Discard and the full-list cancel path both lead to a
 * confirm dialog that returns home, and the system back press does nothing here.
 */
package com.brarovex.speaker.trevolo.view.hearing;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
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
import com.brarovex.speaker.trevolo.dialog.BQTableSelectDialogFragment;
import com.brarovex.speaker.trevolo.dialog.CommonDialogFragment;
import com.brarovex.speaker.trevolo.dialog.ProgressBarDialogNoTextFragment;
import com.brarovex.speaker.trevolo.dialog.SetNameDialogFragment;
import com.brarovex.speaker.trevolo.util.MatomoUtil;
import com.brarovex.speaker.trevolo.view.main.MainActivity;

import java.util.ArrayList;
import java.util.List;

public class HearingTestResultFragment extends BaseFragment {
    private static final String TAG = "HearingTestResultFragment";
    /**
     * Message codes that worker threads post to the handler: this one after the named item is
     * first stored, CALL_BACK_INSERT_APPLY_OK after the apply path finishes.
     */
    private static final int CALL_BACK_INSERT_OK = 0x51;
    /**
     * Item being saved. When a name is confirmed it is replaced by the MainActivity.bqItem
     * reference, so the name, id and apply flag are set on that shared object.
     */
    private BQItem bqItem = new BQItem();
    /**
     * Row id returned by the worker's insert; it is written before the message is posted and read
     * by insertOK on the main thread.
     */
    private long insertId = 0;
    /**
     * Same-type items handed to the selection dialog when the limit is reached.
     */
    private List<BQItem> resultBqItems = new ArrayList<>();
    private Speaker mSpeaker;
    private Button discardButton;
    /**
     * Kept in a field so that cancelling a delete confirmation can reopen the same list.
     */
    private BQTableSelectDialogFragment selectDialog = null;
    private Button saveButton;
    private SpeakerService.SpeakerBinder speakerBinder;
    private static final int CALL_BACK_INSERT_APPLY_OK = 0x52;
    private CommonDialogFragment discardDialog;
    private HearingTestStepView hearingTestStepView;
    private BQItemRepository bqItemRepository;
    private AppDatabase database;
    private SetNameDialogFragment setNameDialogFragment;
    private ProgressBarDialogNoTextFragment progressBarDialogFragment;
    /**
     * Bound to the main looper, so insertOK and goHome, which show dialogs and navigate, run on
     * the UI thread even though the messages come from worker threads.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            // The worker may finish after the fragment has left its activity.
            if (!isAdded()) {
                return;
            }
            switch (msg.what) {
                case CALL_BACK_INSERT_OK:
                    insertOK();
                    break;
                case CALL_BACK_INSERT_APPLY_OK:
                    goHome();
                    break;
            }
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The repository, speaker and binder are fetched here because the dialog listeners built
        // below use them later.
        database = AppDatabase.getInstance(getContext());
        bqItemRepository = BQItemRepository.getInstance(database.getBQItemDao());
        mSpeaker = SpeakerManager.getInstance().getCurrent();
        speakerBinder = getSpeakerBinder();
        OnBackPressedCallback onBackPressedCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Back press is intentionally ignored on this screen
            }
        };
        // Registered with this fragment as lifecycle owner, so the callback only intercepts back
        // while the fragment is started and is dropped when it is destroyed.
        requireActivity().getOnBackPressedDispatcher().addCallback(this, onBackPressedCallback);
        discardDialog = new CommonDialogFragment(new CommonDialogFragment.NoticeDialogListener() {
            @Override
            public void onDialogPositiveClick(DialogInterface dialog) {
                // Confirming discard goes to the home destination for APP_MODE 0 and to the
                // twsHome destination for 1; any other mode leaves the user here. Cancel only
                // closes the dialog.
                if (MainActivity.APP_MODE == 0) {
                    Navigation.findNavController(getView()).navigate(R.id.action_global_homeFragment);
                } else if (MainActivity.APP_MODE == 1) {
                    Navigation.findNavController(getView()).navigate(R.id.action_global_twsHomeFragment);
                }


            }

            @Override
            public void onDialogNegativeClick(DialogInterface dialog) {
            }
        }, HearingTestResultFragment.this.getString(R.string.hearingTestResultExitAlertTitle), HearingTestResultFragment.this.getString(R.string.hearingTestResultExitAlertDescription), HearingTestResultFragment.this.getString(R.string.cancel), HearingTestResultFragment.this.getString(R.string.hearingTestResultExitAlertConfirmButtonTitle));
        setNameDialogFragment = new SetNameDialogFragment(new SetNameDialogFragment.NoticeDialogListener() {
            @Override
            public void onDialogPositiveClick(DialogInterface dialog, String inputString) {
                // Takes the test result from MainActivity as the item to save; the name entered is
                // set on that same object.
                bqItem = MainActivity.bqItem;
                dialog.dismiss();
                progressBarDialogFragment = new ProgressBarDialogNoTextFragment(new ProgressBarDialogNoTextFragment.NoticeDialogListener() {
                    @Override
                    public void onDialogDismiss(DialogInterface dialog) {

                    }
                });
                // The progress dialog stays up until insertOK dismisses it.
                progressBarDialogFragment.show(getChildFragmentManager(), "insertProgressBarDialogFragment");
                bqItem.setName(inputString);
                // Analytics label: type 0 is reported as music and every other type as
                // vdolearning.
                MatomoUtil.sendData("personal_mode", "personal_mode", bqItem.getType() == 0 ? "music" : "vdolearning", null, null, inputString);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The insert runs off the main thread; once the id is known, the handler
                        // resumes in insertOK.
                        insertId = bqItemRepository.insertSynchronizedOne(bqItem);
                        handler.sendEmptyMessage(CALL_BACK_INSERT_OK);
                    }
                }).start();

            }

            @Override
            public void onDialogNegativeClick(DialogInterface dialog) {

            }
        });

    }

    private void insertOK() {
        Log.d(TAG, "insertOK: insert ok");
        // The id returned by the insert is stored on the item, so the later save in the apply path
        // carries the id of the row just inserted.
        bqItem.setId((int) insertId);//TODO 如果失败或者是其他也需要处理
        if (progressBarDialogFragment != null && progressBarDialogFragment.isVisible()) {
            progressBarDialogFragment.dismiss();
        }
        // Asks whether to apply the saved item now; either answer records an event and ends on the
        // home screen.
        CommonDialogFragment commonDialogFragment = new CommonDialogFragment(new CommonDialogFragment.NoticeDialogListener() {
            @Override
            public void onDialogPositiveClick(DialogInterface dialog) {
                MatomoUtil.sendData("personal_mode_apply", "personal_mode", bqItem.getType() == 0 ? "music" : "vdolearning", null, "apply", bqItem.getName());
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Order matters. The repository's type-wide apply update runs before this
                        // item is flagged and stored again. The speaker is then sent the item's
                        // type, its apply flag (now true) and its table. Only after that is the
                        // message posted that navigates home.
                        bqItemRepository.updateBqItemWhereIsApply(bqItem.getType());
                        bqItem.setApply(true);
                        bqItemRepository.insertSynchronizedOne(bqItem);
                        speakerBinder.postCommand(mSpeaker.getDevice(), AllSettingCommand.INSTANCE, AllSettingCommand.INSTANCE.setEqTableCommand(bqItem.getType(), bqItem.isApply(), bqItem.getTable()));
                        handler.sendEmptyMessage(CALL_BACK_INSERT_APPLY_OK);
                    }
                }).start();

            }

            @Override
            public void onDialogNegativeClick(DialogInterface dialog) {
                Log.d(TAG, "onDialogNegativeClick: 不套用");
                MatomoUtil.sendData("personal_mode_apply", "personal_mode", bqItem.getType() == 0 ? "music" : "vdolearning", null, "cancel", bqItem.getName());
                // Declining keeps the item stored but unapplied and leaves at once.
                goHome();
            }
        }, HearingTestResultFragment.this.getString(R.string.hearingTestApplyAlertTitle), HearingTestResultFragment.this.getString(R.string.hearingTestApplyAlertDescription), HearingTestResultFragment.this.getString(R.string.cancel), HearingTestResultFragment.this.getString(R.string.hearingTestApplyAlertConfirmButtonTitle));
        commonDialogFragment.show(getChildFragmentManager(), "applyBQItemDialog");

    }

    /**
     * Navigates by APP_MODE: 0 goes to the home destination, 1 to the twsHome destination, and any
     * other value stays put. The fragment's view is needed to find the NavController.
     */
    private void goHome() {
        if (MainActivity.APP_MODE == 0) {
            Navigation.findNavController(getView()).navigate(R.id.action_global_homeFragment);
        } else if (MainActivity.APP_MODE == 1) {
            Navigation.findNavController(getView()).navigate(R.id.action_global_twsHomeFragment);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_hearing_test_result, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        hearingTestStepView = view.findViewById(R.id.htsv_all);
        // With six step images, step 7 gives a last index of 6, so all six are marked done and
        // none is marked current.
        hearingTestStepView.setPlayingStep(7);
        discardButton = view.findViewById(R.id.bt_discard);
        saveButton = view.findViewById(R.id.btn_save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Looks up the stored items of the test result's type, to enforce the limit of
                // five per type before saving.
                final LiveData<List<BQItem>> listLiveData = bqItemRepository.loadBQItemByType(MainActivity.bqItem.getType());
                listLiveData.observe(getViewLifecycleOwner(), new Observer<List<BQItem>>() {
                    @Override
                    public void onChanged(List<BQItem> resultbqitems) {
                        // The observer removes itself on the first list, so the check runs once
                        // per click; later emissions would otherwise reopen the dialogs.
                        listLiveData.removeObservers(getViewLifecycleOwner());
                        // For example, four stored items go straight to naming, while five or more
                        // first force a deletion.
                        if (resultbqitems.size() >= 5) {
                            resultBqItems = resultbqitems;
                            // Clicking a listed item asks to delete it. Confirming deletes it,
                            // resets the speaker's table for that type if it was the applied item,
                            // and continues to the naming dialog; cancelling reopens the list.
                            selectDialog = new BQTableSelectDialogFragment(resultBqItems, new BQTableSelectDialogFragment.BQTableAdapter.OnItemClickListener() {
                                @Override
                                public void deleteBQItem(BQItem bqItem) {
                                    Log.d(TAG, "deleteBQItem: 要删除的dialog " + bqItem);
                                    CommonDialogFragment commonDialogFragment = new CommonDialogFragment(new CommonDialogFragment.NoticeDialogListener() {
                                        @Override
                                        public void onDialogPositiveClick(DialogInterface dialog) {
                                            bqItemRepository.deleteBQItem(bqItem);
                                            if (bqItem.isApply()) {
                                                // Only an applied item needs this command, which
                                                // carries apply false for its type.
                                                speakerBinder.postCommand(mSpeaker.getDevice(), AllSettingCommand.INSTANCE, AllSettingCommand.INSTANCE.setEqTableCommand(bqItem.getType(), false, "000000000000"), true);
                                            }
                                            setNameDialogFragment.show(getChildFragmentManager(), "deleteThenSetNameDialogFragment");

                                        }

                                        @Override
                                        public void onDialogNegativeClick(DialogInterface dialog) {
                                            selectDialog.show(getChildFragmentManager(), "bqTableSelectDialogFragment");
                                        }
                                    }, getString(R.string.hearingTestRemoveAlertTitle), bqItem.getName() + getString(R.string.hearingTestRemoveAlertDescription), getString(R.string.cancel), getString(R.string.button_confirm_title));
                                    commonDialogFragment.show(getChildFragmentManager(), "deleteDialog");
                                }
                            });

                            String message = null;
                            // Type 0 fills the full-list message with the music title, and any
                            // other type with the voice title.
                            if (MainActivity.bqItem.getType() == 0) {
                                message = getString(R.string.hearingTestResultDataFullAlertDescription, getString(R.string.hearingTestActionSheetMusicTitle));
                            } else {
                                message = getString(R.string.hearingTestResultDataFullAlertDescription, getString(R.string.hearingTestActionSheetVoiceTitle));
                            }
                            // Full-list alert: confirm opens the deletion list, while cancel
                            // closes the alert and offers to discard the result.
                            CommonDialogFragment commonDialogFragment = new CommonDialogFragment(new CommonDialogFragment.NoticeDialogListener() {
                                @Override
                                public void onDialogPositiveClick(DialogInterface dialog) {
                                    selectDialog.show(getChildFragmentManager(), "bqTableSelectDialogFragment");

                                }

                                @Override
                                public void onDialogNegativeClick(DialogInterface dialog) {
                                    dialog.dismiss();
                                    discardDialog.show(getChildFragmentManager(), "discardDialog");
                                }
                            }, HearingTestResultFragment.this.getString(R.string.hearingTestResultDataFullAlertTitle), message, HearingTestResultFragment.this.getString(R.string.hearingTestResultDataFullAlertCancelButtonTitle), HearingTestResultFragment.this.getString(R.string.hearingTestResultDataFullAlertConfirmButtonTitle));
                            commonDialogFragment.show(getChildFragmentManager(), "fullFiveDialogFragment");
                        } else {
                            // Below the limit, the naming dialog starts the save directly.
                            setNameDialogFragment.show(getChildFragmentManager(), "setNameDialogFragment");
                            Log.d(TAG, "onChanged: insert");

                        }
                    }
                });

            }
        });
        discardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Discarding always asks for confirmation before leaving.
                discardDialog.show(getChildFragmentManager(), "discardDialog");
            }
        });
    }
}
