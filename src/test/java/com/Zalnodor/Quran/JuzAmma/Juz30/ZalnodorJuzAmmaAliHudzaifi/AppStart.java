package com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start: launches Audio579665 on its host and prints its screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() {
        Audio579665 activity = new AppHost().launch();
        for (String line : AppHost.screen(activity)) {
            System.out.println(line);
        }
    }
}
