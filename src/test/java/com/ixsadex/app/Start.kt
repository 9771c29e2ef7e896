/*
 * Runs MainActivity against whichever server is configured, taps the three buttons in turn, picks
 * the first menu entry where a dialog appears, and prints each report shown.
 */
package com.ixsadex.app

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The README's start, not a test: MainActivity on the server at weather.url, with the user's taps. */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test fun run() {
        val screen = launch()
        screen.codeField.setText(System.getProperty("code", "UUEE"))
        for (button in 1..3) {
            // Snapshots the current report and dialog so each wait ends only once this tap has
            // changed them.
            val (shown, listed) = screen.report to menu
            screen.getChildAt(button).performClick()
            if (button > 1) {
                waitFor { menu != listed }
                shadowOf(menu).clickOnItem(0)
            }
            waitFor { screen.report != shown }
            println("${screen.report}\n")
        }
    }
}
