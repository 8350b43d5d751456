/*
 * Stand-in (test class path only): the state of the stand-in Bluetooth LE speaker, see StandInSpeaker.
 * Every reply the stand-in sends is built from these fields, and every set command the app writes
 * changes them, so a test can arrange a speaker before the app connects and assert afterwards what
 * the app set. The fields are read and written under StandInSpeaker.LOCK by the stand-in; a test
 * touches them from the main thread between looper runs.
 */
package com.brarovex.speaker.standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SpeakerState {

    /** A phone in the speaker's paired list; mac is 12 uppercase hex digits without ':'. */
    public static class PairedPhone {
        public String mac;
        public String name;

        public PairedPhone(String mac, String name) {
            this.mac = mac;
            this.name = name;
        }
    }

    // Battery: status (0 = no report), mV, percent.
    public int batteryStatus = 1;
    public int batteryMillivolts = 3900;
    public int batteryLevel = 80;

    // 0 music, 1 voice/video, 2 CM/live.
    public int learnMode = 0;

    public int volumeMin = 0;
    public int volumeMax = 30;
    public int volume = 12;

    public boolean sleeping = false;
    public int sleepMinutesLeft = 0;
    /** Minutes a sleep timer runs when the app starts it without a time (firmware before 1.0.10.24). */
    public int sleepDefaultMinutes = 30;

    public boolean audioTone = true;
    public boolean autoPowerOff = true;
    public boolean soundModeRestoration = false;

    // Voice language (type 00) or SKU (type 01) and its code; the codes the speaker can speak.
    public int languageType = 0x00;
    public int languageCode = 0x01;
    public List<Integer> supportedLanguages = new ArrayList<>(Arrays.asList(0x01, 0x03, 0x09));

    public final List<PairedPhone> pairedPhones = new ArrayList<>();
    /** MAC of the favourite ("common") paired phone, or null. */
    public String favouriteMac;

    /** Name of the source device the speaker plays from; "" when none. */
    public String linkedPhoneName;
    /** 1 disconnecting, 2 discovering, 3 disconnected, 4 BR/EDR connected, 5 LE connected, 6 LE+BR/EDR. */
    public int linkState;
    /** Linked-device database index the speaker reports with an 01 15 event. */
    public int linkedDataBase = 0;

    // Firmware versions "a.b.c.d" (BT firmware "a.b.c.d.build"), model name, hardware stage.
    public String mcuFirmware;
    public String mcuBootVersion = "1.0.0.1";
    public String btFirmware = "1.0.3.0.258";
    public String voiceFirmware = "1.0.0.3";
    public String modelName = "Speaker";
    public int hardwareStage = 1;

    /** Speaker id, up to 21 ASCII bytes; "" until the app provisions one (D3). */
    public String speakerId = "";

    // TWS (two speakers as a stereo pair). twsMode is what 34 00 reports: 00 single, 02 master, 03 slave.
    public int twsMode = 0x00;
    public boolean twsLinked = false;
    /** 0 master / 1 slave after a TWS tone test command, -1 before. */
    public int twsToneTest = -1;
    // Role commands received since the last D0 04 00: 02 00 F4 (enter NSPK) and E0/E1 (master/slave).
    public boolean nspkEntered = false;
    /** 0xE0 master, 0xE1 slave, 0 none. */
    public int pendingRole = 0;

    // Hearing (listening) test: status 0 off, 1 on, 2 refused; mode given with F3 01.
    public int listenTestStatus = 0;
    public int listenTestMode = 0;
    /** False: the speaker refuses a listening test (answers F3 01 with an 8E 02 event). */
    public boolean listenTestAllowed = true;
    // Last test tone (F5): step index as sent, level, playing.
    public boolean tonePlaying = false;
    public int toneStep = 0;
    public int toneLevel = 0;
    // Personal EQ per channel (F6): on and the 6-byte table.
    public final boolean[] eqOn = new boolean[2];
    public final byte[][] eqTable = new byte[2][6];

    // Measurements for smart volume (EC 00) and the ambient noise check (E6 00).
    public boolean measurementOk = true;
    public int optimalVolume = 14;
    public int distance = 300;
    public int ambientNoise = 45;
    /** Time the speaker takes to measure before it answers a smart volume request (EC 00). */
    public long measureMillis = 0;

    /** Usage counters the speaker reports for behaviour tracking (FB tt), by type. */
    public final Map<Integer, Long> usage = new HashMap<>();

    /** A speaker that knows one phone, plays from it over BR/EDR and has it as favourite. */
    public SpeakerState() {
        pairedPhones.add(new PairedPhone("001A7DDA7113", "Test Phone"));
        favouriteMac = "001A7DDA7113";
        linkedPhoneName = "Test Phone";
        linkState = 4;
    }

    public PairedPhone findPhone(String mac) {
        for (PairedPhone phone : pairedPhones) {
            if (phone.mac.equalsIgnoreCase(mac)) {
                return phone;
            }
        }
        return null;
    }
}
