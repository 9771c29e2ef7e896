/*
 * Robolectric tests that drive MainActivity against a MockWebServer at the client's default base
 * URL and check both the text shown and the exact request paths. The helpers here are shared with
 * the other tests. waitFor pumps the main looper because under Robolectric it only runs when a
 * test idles it.
 */
package com.ixsadex.app

import android.os.Looper
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ScrollView
import android.widget.TextView

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

import java.net.InetAddress

/**
 * Served first, this "200" answers the login that precedes the first request, so tests queue only
 * their own answers after it.
 */
fun briefingServer() = MockWebServer().apply { start(InetAddress.getByName("127.0.0.1"), 8080); answer("200") } // sign-in

fun MockWebServer.answer(body: String) = enqueue(MockResponse().setBody(body))

fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    .findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup

val ViewGroup.codeField get() = getChildAt(0) as EditText
/**
 * Relies on the child order built in onCreate: index 0 is the field, 1 to 3 are the buttons and 4
 * is the scroll view.
 */
val ViewGroup.report get() = ((getChildAt(4) as ScrollView).getChildAt(0) as TextView).text.toString()
val menu get() = ShadowAlertDialog.getLatestAlertDialog()

/** Runs the main looper until the answer from Dispatchers.IO has come. */
fun waitFor(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10000
    // Gives up after ten seconds even if done() is still false, leaving the assertion that follows
    // to fail.
    while (!done() && System.currentTimeMillis() < end) {
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idle()
    }
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val server = briefingServer()
    private val screen = launch()

    @After fun stop() = server.shutdown()

    /**
     * takeRequest blocks until a request has been recorded and returns requests in arrival order.
     */
    private fun asked(count: Int) = List(count) { server.takeRequest().path }

    @Test fun metarTafShowsTheReportOfTheTypedCode() {
        screen.codeField.setText("UUEE")
        server.answer("<div class='pdo-text'>METAR UUEE</div>")
        screen.getChildAt(1).performClick()
        waitFor { screen.report.isNotEmpty() }
        assertEquals("METAR UUEE", screen.report)
        assertEquals(listOf("/login", "/report?opt1=metartaf&opt2=UUEE"), asked(2))
    }

    @Test fun gametShowsTheReportOfTheAreaPicked() = pickFromMenu(2, "gamet")

    @Test fun sigmetShowsTheReportOfTheAreaPicked() = pickFromMenu(3, "sigmet")

    private fun pickFromMenu(button: Int, kind: String) {
        server.answer("<optgroup label='N'><option value='1'>A</option><option value='2'>B</option></optgroup>")
        screen.getChildAt(button).performClick()
        waitFor { menu != null }
        // The menu answer has one group N with A=1 and B=2, so item 1 is "N: B" and picking it
        // must request opt2=2.
        assertEquals(listOf("N: A", "N: B"), shadowOf(menu).items.map { it.toString() })
        server.answer("<div class='pdo-text'>$kind 2</div>")
        shadowOf(menu).clickOnItem(1)
        waitFor { screen.report.isNotEmpty() }
        assertEquals("$kind 2", screen.report)
        assertEquals(listOf("/login", "/menu?opt1=$kind", "/report?opt1=$kind&opt2=2"), asked(3))
    }
}
