package com.ixsadex.app.data.repository

import com.ixsadex.app.data.model.MenuOption

import kotlinx.coroutines.runBlocking

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

import java.net.InetAddress

@RunWith(RobolectricTestRunner::class)
class WeatherRepositoryTest {
    private val server = MockWebServer()
    private val repository = WeatherRepository()

    @Before fun start() {
        server.start(InetAddress.getByName("127.0.0.1"), 8080)
        answer("") // the sign-in that each new repository makes first
    }
    @After fun stop() = server.shutdown()

    private fun answer(vararg bodies: String) = bodies.forEach { server.enqueue(MockResponse().setBody(it)) }
    private fun report(text: String) = runBlocking { answer(text); repository.getMetarTaf("UUEE") }

    @Test fun signsInOnceAndAgainWhenTheSessionIsLost() = runBlocking {
        answer("<title>Вход в систему</title>", "", "<div class='pdo-text'>A</div>", "<div class='pdo-text'>B</div>")
        assertEquals("A", repository.getMetarTaf("UUEE"))
        assertEquals("B", repository.getSigmetReport("S1"))
        val asked = List(5) { server.takeRequest().run { "$method $path" } }
        assertEquals(listOf("POST /login", "GET /report?opt1=metartaf&opt2=UUEE", "POST /login",
            "GET /report?opt1=metartaf&opt2=UUEE", "GET /report?opt1=sigmet&opt2=S1"), asked)
    }

    @Test fun menuMapsGroupsByLabelAndPlainOptionsUnderGeneral() = runBlocking {
        answer("<optgroup label='N'><option value='1'>A</option><option value='2'>B</option></optgroup>" +
            "<optgroup label='S'><option value='3'>C</option></optgroup>", "<option value='4'>D</option>")
        assertEquals(mapOf("N" to listOf(MenuOption("A", "1"), MenuOption("B", "2")), "S" to listOf(MenuOption("C", "3"))),
            repository.getGametMenu())
        assertEquals(mapOf("General" to listOf(MenuOption("D", "4"))), repository.getSigmetMenu())
    }

    @Test fun reportBreaksLinesAndSeparatesTheFirstTafAfterMetarOrThreeLines() {
        assertEquals("UUEE\n\nMETAR M \n\n-----------------\n\nTAF T \nTAF U",
            report("<div class='pdo-name'>UUEE</div><div class='pdo-text'>skipped<div class='pdo-text-items'>METAR M<br>TAF T<p>TAF U</p></div></div>"))
        assertEquals("A \nTAF T", report("<div class='pdo-text'>A<div>TAF T</div></div>"))
        assertEquals("A \nB \nC \n\n-----------------\n\nTAF T", report("<div class='pdo-text'>A<br>B<br>C<br>TAF T</div>"))
    }

    @Test fun blankReportAndFailedRequestGiveMessages() = runBlocking {
        assertEquals("Данные отсутствуют.", report("<div class='pdo-text'> </div>"))
        server.enqueue(MockResponse().setResponseCode(500))
        assertEquals("Ошибка получения данных: HTTP 500 Server Error", repository.getGametReport("G1"))
    }
}
