/*
 * Builds hex command strings for speaker settings. Fixed payloads are held as constants, and the
 * methods build payloads that carry a value by putting a two-character opcode before the formatted
 * arguments. Nothing is parsed from replies, and the enum holds no mutable state.
 */
package com.brarovex.speaker.ble.command;

import com.brarovex.speaker.ble.util.NumberUtils;

import java.util.Locale;

public enum AllSettingCommand implements AbstractCommand<String> {

    INSTANCE;
    private static final String ALL_COMMAND = "";
    public static final String AUDIO_TONE_ENABLE = "D00001";
    public static final String AUDIO_TONE_DISABLE = "D00000";
    public static final String LEARN_MODE_MUSIC_COMMAND = "D00200";
    public static final String LEARN_MODE_VOICE_COMMAND = "D00201";
    public static final String LEARN_MODE_CM_COMMAND = "D00202";
    public static final String UART_CMD_ENTER_NSPK = "0200F4";
    public static final String UART_CMD_ENTER_BROADCAST = "0200F5";
    public static final String NSPK_ERASE_CONCERT_MODE_RECORD = "0200FD";
    public static final String SOUND_MODE_RESTORATION_ENABLE = "D00501";
    public static final String SOUND_MODE_RESTORATION_DISABLE = "D00500";
    public static final String STOP_PLAY_LISTENING_TEST_TONE = "F5000000";
    public static final String MMI_LISTENING_TEST_ON_MUSIC = "F30100";
    public static final String MMI_LISTENING_TEST_ON_VOICE = "F30101";
    public static final String MMI_LISTENING_TEST_ON_CM = "F30102";
    public static final String MMI_LISTENING_TEST_OFF = "F300";

    public static final String TWS_TONE_MASTER_ON = "D00300";
    public static final String TWS_TONE_SALVE_ON = "D00301";
    public static final String UART_CMD_READ_NSPK_LINK_STATUS = "2B00";
    public static final String SLEEP_MODE_START = "FC01";
    public static final String SLEEP_MODE_STOP = "FC00";
    public static final String GET_BEHAVIOR_TRACKING_NUMBER_MUTED = "FB00";
    public static final String GET_BEHAVIOR_TRACKING_NUMBER_VOICE = "FB01";
    public static final String GET_BEHAVIOR_TRACKING_TIME_LINE_IN = "FB02";
    public static final String GET_BEHAVIOR_TRACKING_NUMBER_SAFE = "FB03";
    public static final String GET_BEHAVIOR_TRACKING_NUMBER_VOICE_COMMAND = "FB04";
    public static final String AUTO_POWER_OFF_ENABLE = "D00101";
    public static final String AUTO_POWER_OFF_DISABLE = "D00100";
    public static final String UART_CMD_MMI_ACTION_TRIGGER_MULTISPK_MASTER = "0200E0";
    public static final String UART_CMD_MMI_ACTION_TRIGGER_MULTISPK_SLAVE = "0200E1";
    public static final String UART_CMD_MMI_ACTION_MULTISPK_TERMINATE = "0200E4";
    public static final String UART_CMD_MMI_ACTION_MULTISPK_CANCEL_GROUPING = "0200E5";
    public static final String UART_CMD_MMI_ACTION_FINISH_TWS = "D00400";

    /**
     * speakerId is appended unchanged with no length or format check, so the caller supplies the
     * exact hex text.
     */
    public String setSpeakerId(String speakerId) {
        return "D3" + speakerId;
    }

    /**
     * Builds F5, then frequency - 1 as two decimal digits, then level as hex, then 05; for example
     * frequency 3 and level 10 give "F5020a05". Integer.toHexString yields lowercase digits,
     * unlike the uppercase constants, and a level above 255 gives three digits.
     */
    public String getPlayListeningTestToneByLevel(int frequency, int level) {
        String levelByte = Integer.toHexString(level);
        // Pads single-digit hex to two characters, so 5 becomes "05"; longer results are kept as
        // they are.
        levelByte = levelByte.length() == 1 ? "0" + levelByte : levelByte;
        // frequency must be at least 1, because 0 would format as "-1". The fixed locale keeps the
        // digits ASCII whatever the device locale is.
        return "F5" + String.format(Locale.CHINA, "%02d", frequency - 1) + levelByte +
                "05";

    }

    /**
     * The channel is written as two decimal digits, not hex, so channel 12 becomes "12" rather
     * than "0C". For example channel 1, status true and eqTable "ABCD" give "F60101ABCD"; eqTable
     * is appended unchanged.
     */
    public synchronized String setEqTableCommand(int channel, boolean status, String eqTable) {
        String command = "F6";
        command = command + String.format(Locale.CHINA, "%02d", channel);
        command = command + (status ? "01" : "00");

        return command + eqTable;
    }

    /**
     * Joins the three parts after F6 with no formatting, so the caller passes channel and status
     * already formatted, such as "01" and "00".
     */
    public synchronized String setEqTableCommand(String channel, String status, String eqTable) {
        String command = "F6";
        command = command + channel;
        command = command + status;
        return command + eqTable;
    }

    /**
     * The hex digits of value come from NumberUtils.intToHexString; only D5 is put in front.
     */
    public String setVolumeLevelCommand(int value) {
        return "D5" + NumberUtils.intToHexString(value);
    }

    @Override
    public String dataBackTransform(byte[] data) {
        return null;
    }

    @Override
    public String getCommand() {
        return ALL_COMMAND;
    }
}
