/*
 * Gives every activity that extends it a shortcut to the SpeakerService binder kept on the App
 * object from getApplication.
 */
package com.brarovex.speaker.trevolo.base;

import androidx.appcompat.app.AppCompatActivity;

import com.brarovex.speaker.trevolo.App;
import com.brarovex.speaker.trevolo.SpeakerService;

public class BaseActivity extends AppCompatActivity {

    public SpeakerService.SpeakerBinder getSpeakerBinder() {
        return ((App) getApplication()).getSpeakerBinder();
    }
}
