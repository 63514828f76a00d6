/*
 * Starts the app twice through AppHarness and checks MainActivity2's views against preferences
 * seeded before the first start.
 */
package com.dorvodex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import com.dorvodex.activity.MainActivity2;
import com.dorvodex.activity.SettingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The main screen's counts, user id, hint overlay and notice ticker, over two starts. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Test
    public void countsUserIdAndHintKeptOverSecondStart() {
        // Two records worth 120 and 230 give a count of 2 and a total of 350, shown as 3.5, so
        // money is stored in hundredths.
        RuntimeEnvironment.getApplication().getSharedPreferences("app_config", 0).edit().putString("hbRecords",
                "[{\"name\":\"a\",\"money\":120,\"time\":1},{\"name\":\"b\",\"money\":230,\"time\":2}]").commit();
        MainActivity2 main = AppHarness.startApp();
        assertEquals("2", text(main, R.id.hb_count_tv));
        assertEquals("3.5", text(main, R.id.hb_money_tv));
        String userId = text(main, R.id.userid_tv);
        // The id is "10" followed by eight digits, and the second start must show the same one.
        assertTrue(userId.matches("用户ID：10\\d{8}"));
        // Eleven pieces mean ten ticker entries, each followed by more text.
        assertEquals(11, text(main, R.id.horn_tv).split("秒前用户\\d+开通了").length);
        main.findViewById(R.id.horn_tv).performClick();
        assertEquals(SettingActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        View hint = main.findViewById(R.id.hint_rel);
        assertEquals(View.VISIBLE, hint.getVisibility());
        main.findViewById(R.id.hint_ok_iv).performClick();
        assertEquals(View.GONE, hint.getVisibility());

        // The second startApp in the same test reads the stored state, so both the user id and the
        // dismissed hint must persist.
        MainActivity2 again = AppHarness.startApp();
        assertEquals(userId, text(again, R.id.userid_tv));
        assertEquals(View.GONE, again.findViewById(R.id.hint_rel).getVisibility());
    }

    private static String text(MainActivity2 activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
