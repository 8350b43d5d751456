package com.brarovex.speaker.trevolo.view.scan;

import com.brarovex.speaker.trevolo.AppHarness;
import com.brarovex.speaker.trevolo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConnectFlowTest {

    @Test
    public void firstRunReachesHomeThroughTheTutorial() throws Exception {
        AppHarness harness = new AppHarness();
        harness.speaker(1);
        harness.start();
        harness.reachHome();
    }
}
