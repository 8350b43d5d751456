/*
 * Describes a learning mode by an integer code plus two further integers for its name and
 * description, with value equality over all three so instances can be compared or kept in
 * hash-based collections.
 */
package com.brarovex.speaker.ble.bean;

import java.io.Serializable;
import java.util.Objects;

public class LearnMode implements Serializable {
    /**
     * Three mode codes, 0 to 2; the constructors accept any int and do not check it against them.
     */
    public static final int LEARNING_MODE_MUSIC = 0;
    public static final int LEARNING_MODE_VOICE = 1;
    public static final int LEARNING_MODE_CM = 2;
    private int modeCode;

    private int modeName;
    private int modeDescription;

    public int getModeCode() {
        return modeCode;
    }

    public void setModeCode(int modeCode) {
        this.modeCode = modeCode;
    }

    public int getModeName() {
        return modeName;
    }

    public void setModeName(int modeName) {
        this.modeName = modeName;
    }

    public int getModeDescription() {
        return modeDescription;
    }

    public void setModeDescription(int modeDescription) {
        this.modeDescription = modeDescription;
    }

    /**
     * Leaves modeName and modeDescription at 0, so new LearnMode(1) equals new LearnMode(1, 0, 0)
     * but not new LearnMode(1, 5, 0).
     */
    public LearnMode(int modeCode) {
        this.modeCode = modeCode;
    }

    @Override
    public String toString() {
        return "LearnMode{" +
                "modeCode=" + modeCode +
                ", modeName=" + modeName +
                ", modeDescription=" + modeDescription +
                '}';
    }

    public LearnMode(int modeCode, int modeName, int modeDescription) {
        this.modeCode = modeCode;
        this.modeName = modeName;
        this.modeDescription = modeDescription;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        LearnMode learnMode = (LearnMode) o;
        // All three fields take part, matching hashCode below, so two modes with the same code but
        // different name values are unequal.
        return modeCode == learnMode.modeCode && modeName == learnMode.modeName && modeDescription == learnMode.modeDescription;
    }

    @Override
    public int hashCode() {
        return Objects.hash(modeCode, modeName, modeDescription);
    }
}
