/*
 * Starts the app through AppHarness and prints four texts from MainActivity2: the red-packet
 * count, the money, the user-ID line and the open button's label. It asserts nothing, so it fails
 * only if the start itself throws.
 */
package com.dorvodex;

import android.widget.TextView;

import com.dorvodex.activity.MainActivity2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (mvn -q test -Dtest=StartApp): starts the app as its launcher does and prints
 * what the main screen shows. Not named *Test, so a plain mvn test leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        MainActivity2 main = AppHarness.startApp();
        System.out.println("MainActivity2 shows:");
        System.out.println("  红包个数 (red packets): " + text(main, R.id.hb_count_tv));
        System.out.println("  红包金额 (money):       " + text(main, R.id.hb_money_tv));
        System.out.println("  " + text(main, R.id.userid_tv));
        System.out.println("  open button:           " + text(main, R.id.open_btn));
    }

    /**
     * Assumes the id names a TextView; a missing view throws a NullPointerException.
     */
    private static String text(MainActivity2 activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
