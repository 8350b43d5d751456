/*
 * Process-wide registry of Speaker objects keyed by BluetoothDevice, plus a current speaker and a
 * separate salver speaker. Map access is synchronized on the map; the current speaker is cleared
 * when its device is unbound or all are unbound.
 */
package com.brarovex.speaker.trevolo;

import android.bluetooth.BluetoothDevice;
import android.util.ArrayMap;

import androidx.annotation.NonNull;

import com.brarovex.speaker.trevolo.bean.Speaker;

import java.util.Map;

public class SpeakerManager {
    private final Map<BluetoothDevice, Speaker> mSpeakerMap = new ArrayMap<>();
    private static SpeakerManager speakerManager;
    private Speaker mCurrent;
    private Speaker salverSpeaker;

    private SpeakerManager() {
    }

    /**
     * Lazily created singleton; the second null check inside the lock stops two threads from both
     * creating an instance.
     */
    public static SpeakerManager getInstance() {
        if (speakerManager == null) {
            synchronized (SpeakerManager.class) {
                if (speakerManager == null) {
                    speakerManager = new SpeakerManager();
                }
            }
        }
        return speakerManager;
    }

    public Speaker bindSpeaker(@NonNull final BluetoothDevice device) {
        synchronized (mSpeakerMap) {
            // A new Speaker is made on every call, replacing any earlier one stored for the same
            // device.
            final Speaker speaker = new Speaker(device);
            mSpeakerMap.put(device, speaker);
            return speaker;
        }
    }

    /**
     * Does not check that the speaker is in the map.
     */
    public void setCurrent(@NonNull final Speaker speaker) {
        mCurrent = speaker;
    }

    public Speaker getCurrent() {
        return mCurrent;
    }

    public void unbindSpeaker(@NonNull final BluetoothDevice device) {
        synchronized (mSpeakerMap) {
            final Speaker removed = mSpeakerMap.remove(device);
            // Clears the current speaker only when the removed one equals it; unbinding another
            // device leaves it set.
            if (removed != null && removed.equals(mCurrent)) {
                mCurrent = null;
            }
        }
    }

    public Speaker getSpeaker(@NonNull final BluetoothDevice device) {
        synchronized (mSpeakerMap) {
            return mSpeakerMap.get(device);
        }
    }

    public void unbindSpeakers() {
        synchronized (mSpeakerMap) {
            mSpeakerMap.clear();
            // salverSpeaker is not reset here.
            mCurrent = null;
        }
    }

    public Speaker getSalverSpeaker() {
        return salverSpeaker;
    }

    public void setSalverSpeaker(Speaker salverSpeaker) {
        this.salverSpeaker = salverSpeaker;
    }
}
