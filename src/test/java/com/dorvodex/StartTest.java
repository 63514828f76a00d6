package com.dorvodex;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.dorvodex.activity.MainActivity2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 1: the app starts from its launcher activity and reaches the main screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startReachesMainScreen() {
        MainActivity2 main = AppHarness.startApp();
        assertNotNull(main);
        assertFalse(main.isFinishing());
        assertTrue(((TextView) main.findViewById(R.id.userid_tv)).getText().toString().startsWith("用户ID："));
    }
}
