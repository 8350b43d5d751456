/*
 * Names the kinds of speaker command whose replies are reported. Each decoded reply carries one of
 * these names through OnTreGattCallback.onDataBack.
 */
package com.brarovex.speaker.ble;

/**
 * The constants carry no fields, so only their names and declaration order set them apart.
 * Inserting or moving one changes the ordinal() values of those after it.
 */
public enum CommandType {
    /***
     battery
     */
    BATTERY,
    /***
     learn_mode
     */
    LEARN_MODE,
    /***
     smart volume
     */
    SMART_VOLUME,
    /***
     PAIRED_DEVICES
     */
    PAIRED_DEVICES,
    /**
     * LINK_STATUS
     */
    LINK_STATUS,
    /**
     * GET_LANGUAGE_SKU
     */
    GET_LANGUAGE_SKU,
    /**
     * SET_LANGUAGE_SKU
     */
    SET_LANGUAGE_SKU,
    /**
     * GET_FW_VERSION
     */
    GET_FW_VERSION,
    /**
     * SPEAK_STATUS
     */
    SPEAK_STATUS,
    /***
     * Read_LinkStatus_Command
     */
    Read_LinkStatus_Command,
    /***
     * SLEEP_MODE
     */
    SLEEP_MODE,
    /***
     * AUTO_POWER_OFF
     */
    AUTO_POWER_OFF,
    /***
     * AUDIO_TONE
     */
    AUDIO_TONE,
    /***
     * READ_MULTI_SPK_STATUS
     */
    READ_MULTI_SPK_STATUS,
    /***
     * TWS_STATUS
     */
    TWS_STATUS,
    /***
     * TWS_SALVE_BATTERY
     */
    TWS_SALVE_BATTERY,
    /***
     * TWS_MASTER_ID
     */
    TWS_MASTER_ID,
    /***
     * TWS_SALVE_ID
     */
    TWS_SALVE_ID,
    /***
     * TWS_LAST_MODE
     */
    TWS_LAST_MODE,
    /***
     * GET_SUPPORTED_LANGUAGE_SKU
     */
    GET_SUPPORTED_LANGUAGE_SKU,
    /***
     * GET_DMIC_COMMAND
     */
    GET_DMIC_COMMAND,
    /***
     * BTM_STATUS_DATABASE
     */
    BTM_STATUS_DATABASE,
    /***
     * GET_LISTEN_TEST_STATUS
     */
    GET_LISTEN_TEST_STATUS,
    /***
     * BEHAVIOR_STATUS
     */
    BEHAVIOR_STATUS,
    /***
     * GET_SPEAKER_ID
     */
    GET_SPEAKER_ID,
    /***
     * 获取音量值
     */
    GET_VOLUME_LEVEL,

    /***
     * 获取mode
     */
    MMI_SOUND_MODE_RESTORATION
}
