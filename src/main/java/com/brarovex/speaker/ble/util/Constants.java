/*
 * Shared constants: the app model name, command type values and dotted version strings.
 */
package com.brarovex.speaker.ble.util;

public class Constants {
    public static final String APP_MODEL = "trevolou";
    public static final int MMI_Function_Command_Type_Audio_Tone = 0;
    public static final int MMI_Function_Command_Type_AUTO_POWER_OFF = 1;
    public static final int MMI_FUNCTION_COMMAND_TYPE_SOUND_MODE_RESTORATION = 5;
    /**
     * Dotted version strings in the form that CodeConvertUtils splits on dots.
     */
    public static final String VERSION_CODE_1070 = "1.0.7.0";
    public static final String VERSION_CODE_1080 = "1.0.8.0";
    public static final String VERSION_CODE_1090 = "1.0.9.0";
    public static final String VERSION_CODE_101024 = "1.0.10.24";
}
