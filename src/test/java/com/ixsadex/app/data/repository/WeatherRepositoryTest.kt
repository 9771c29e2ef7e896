/*
 * Robolectric tests of WeatherRepository against a MockWebServer, where each request takes the
 * next queued answer, so answers are enqueued in the order the repository asks. They cover signing
 * in again after a lost session, menu grouping, report formatting, and the fixed messages for
 * blank or failed replies.
 */
package com.ixsadex.app.data.repository

import com.ixsadex.app.answer
import com.ixsadex.app.briefingServer
import com.ixsadex.app.data.model.MenuOption

import kotlinx.coroutines.runBlocking

import okhttp3.mockwebserver.MockResponse

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WeatherRepositoryTest {
    private val server = briefingServer()
    private val repository = WeatherRepository()

    @After fun stop() = server.shutdown()

    private fun report(html: String) = runBlocking { server.answer(html); repository.getMetarTaf("UUEE") }

    @Test fun signsInOnceAndAgainWhenTheSessionIsLost() {
        // With the "200" from briefingServer first in the queue, login gets it and report gets
        // this page, which triggers another login that gets the next "200"; report then gets A.
        // The second call reuses the session and goes straight to report.
        server.answer("<title>Вход в систему</title>")
        server.answer("200")
        assertEquals("A", report("<div class='pdo-text'>A</div>"))
        assertEquals("B", report("<div class='pdo-text'>B</div>"))
        assertEquals(listOf("POST /login", "GET /report", "POST /login", "GET /report", "GET /report"),
            List(5) { server.takeRequest().run { "$method ${requestUrl.encodedPath()}" } })
    }

    @Test fun menuMapsGroupsByLabelAndPlainOptionsUnderGeneralAfterALostSession() = runBlocking {
        server.answer("<title>Вход в систему</title>")
        server.answer("200")
        server.answer("<optgroup label='N'><option value='1'>A</option><option value='2'>B</option></optgroup>" +
            "<optgroup label='S'><option value='3'>C</option></optgroup>")
        server.answer("<option value='4'>D</option>")
        assertEquals(mapOf("N" to listOf(MenuOption("A", "1"), MenuOption("B", "2")), "S" to listOf(MenuOption("C", "3"))),
            repository.getGametMenu())
        assertEquals(mapOf("General" to listOf(MenuOption("D", "4"))), repository.getSigmetMenu())
    }

    @Test fun reportBreaksLinesAndSeparatesTheFirstTafAfterMetarOrThreeLines() {
        // In case one the outer text X is dropped in favour of pdo-text-items, and TAF T after
        // METAR gets the dashed separator. Case two has no separator after a single plain line.
        // Case three puts the pdo-name heading first and then the separator.
        assertEquals("METAR M \n\n-----------------\n\nTAF T \nTAF U",
            report("<div class='pdo-text'>X<div class='pdo-text-items'>METAR M<br>TAF T<p>TAF U</p></div></div>"))
        assertEquals("A \nTAF T", report("<div class='pdo-text'>A<div>TAF T</div></div>"))
        assertEquals("N\n\nA \n\n-----------------\n\nTAF T", report("<div class='pdo-name'>N</div><div class='pdo-text'>A<br>TAF T</div>"))
    }

    @Test fun blankReportAndFailedRequestGiveMessages() {
        assertEquals("Данные отсутствуют.", report("<div class='pdo-text'> </div>"))
        server.enqueue(MockResponse().setResponseCode(500))
        assertEquals("Ошибка получения данных: HTTP 500 Server Error", runBlocking { repository.getGametReport("G1") })
    }
}
