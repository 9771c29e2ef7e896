/*
 * Fetches weather menus and reports from a remote service through WeatherApiClient.api and turns
 * the returned HTML into data with Jsoup. getMenu and getReport each call ensureLoggedIn first. If
 * the page they get back contains sign-in page markers, they clear isLoggedIn, sign in again and
 * repeat the request once. Menu pages become a map from group label to MenuOption lists, and
 * report pages become plain text with line breaks kept. The isLoggedIn flag is the only session
 * state, and errors are returned as empty maps or message strings rather than thrown.
 */
package com.ixsadex.app.data.repository

import com.ixsadex.app.data.api.WeatherApiClient
import com.ixsadex.app.data.model.MenuOption

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.jsoup.Jsoup

class WeatherRepository {
    private val api = WeatherApiClient.api
    
    /**
     * Both credentials are decoded from Base64 once, on first access, through lazy.
     */
    private val username by lazy { String(android.util.Base64.decode("dW9vby1icmllZmluZw==", android.util.Base64.DEFAULT)) }
    private val password by lazy { String(android.util.Base64.decode("cGo4VnEyWXM=", android.util.Base64.DEFAULT)) }
    
    /**
     * Holds the last sign-in outcome; while it is true, ensureLoggedIn makes no network call.
     */
    private var isLoggedIn = false

    /**
     * Returns false when the request throws or the server does not accept the sign-in.
     */
    suspend fun login(): Boolean = withContext(Dispatchers.IO) {
        try {
            // Sign-in counts as successful when the response body contains the text "200"
            // anywhere.
            isLoggedIn = api.login(username, password).string().contains("200")
            isLoggedIn
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    /**
     * The callers here discard this result and send their request either way.
     */
    private suspend fun ensureLoggedIn(): Boolean {
        if (!isLoggedIn) {
            return login()
        }
        return true
    }

    suspend fun getMenu(menuId: String): Map<String, List<MenuOption>> = withContext(Dispatchers.IO) {
        try {
            android.util.Log.d("WeatherRepository", "Getting menu for: $menuId")
            ensureLoggedIn()
            var html = api.getMenu(opt1 = menuId).string()
            // Retry if session expired
            if (html.contains("МетАвиаБрифинг") || html.contains("Вход в систему")) {
                // Clearing the flag is required here, or ensureLoggedIn would return true without
                // signing in again.
                isLoggedIn = false
                ensureLoggedIn()
                // Only one retry is made, and this second response is parsed whatever it contains.
                html = api.getMenu(opt1 = menuId).string()
            }
            android.util.Log.d("WeatherRepository", "Menu HTML length: ${html.length}")
            val result = parseMenu(html)
            android.util.Log.d("WeatherRepository", "Parsed ${result.size} menu groups")
            result
        } catch (e: Exception) {
            android.util.Log.e("WeatherRepository", "Error getting menu: $menuId", e)
            e.printStackTrace()
            emptyMap()
        }
    }

    /**
     * Each optgroup label becomes a key, so a repeated label replaces the earlier group's options.
     * With no optgroups, every option goes under "General", and with no options the map stays
     * empty. A parse error is logged and whatever was collected so far is returned.
     */
    private fun parseMenu(html: String): Map<String, List<MenuOption>> {
        val menuMap = mutableMapOf<String, List<MenuOption>>()
        try {
            android.util.Log.d("WeatherRepository", "Parsing menu HTML...")
            val doc = Jsoup.parse(html)
            
            val optgroups = doc.select("optgroup")
            android.util.Log.d("WeatherRepository", "Found ${optgroups.size} optgroups")

            if (optgroups.isNotEmpty()) {
                optgroups.forEach { group ->
                    val label = group.attr("label")
                    // Selecting within the group keeps each option under its own label.
                    val options = group.select("option").map { option ->
                        MenuOption(
                            text = option.text(),
                            value = option.attr("value")
                        )
                    }
                    android.util.Log.d("WeatherRepository", "Group '$label': ${options.size} options")
                    menuMap[label] = options
                }
            } else {
                // No groups: take every option in the document
                val options = doc.select("option").map { option ->
                    MenuOption(
                        text = option.text(),
                        value = option.attr("value")
                    )
                }
                android.util.Log.d("WeatherRepository", "No groups, found ${options.size} plain options")
                if (options.isNotEmpty()) {
                    menuMap["General"] = options
                }
            }
        } catch (e: Exception) {
            android.util.Log.e("WeatherRepository", "Error parsing menu", e)
            e.printStackTrace()
        }
        return menuMap
    }

    suspend fun getReport(reportType: String, code: String): String = withContext(Dispatchers.IO) {
        try {
            ensureLoggedIn()
            val html = api.getReport(opt1 = reportType, opt2 = code).string()

            // Retry if session expired
            if (html.contains("МетАвиаБрифинг") || html.contains("Вход в систему")) {
                isLoggedIn = false
                ensureLoggedIn()
                // return@withContext exits the IO block with the retried result, so the first html
                // is never parsed.
                return@withContext parseReport(api.getReport(opt1 = reportType, opt2 = code).string())
            }

            parseReport(html)
        } catch (e: Exception) {
            e.printStackTrace()
            "Ошибка получения данных: ${e.message}"
        }
    }

    /**
     * Uses div.pdo-name as a heading followed by a blank line, then the text of
     * div.pdo-text-items, or of div.pdo-text when that is missing. Falls back to the whole
     * document's text.
     */
    private fun parseReport(html: String): String {
        try {
            android.util.Log.d("WeatherRepository", "Parsing report HTML...")
            val doc = Jsoup.parse(html)
            val pdoName = doc.selectFirst("div.pdo-name")
            val pdoText = doc.selectFirst("div.pdo-text")
            
            val sb = StringBuilder()
            if (pdoName != null) {
                sb.append(pdoName.text()).append("\n\n")
            }

            if (pdoText != null) {
                val items = pdoText.selectFirst("div.pdo-text-items") ?: pdoText
                
                // Replace BR, paragraphs and divs with newlines
                items.select("br").append("[[break]]")
                items.select("p").prepend("[[break]]")
                items.select("div").prepend("[[break]]")
                
                sb.append(items.text().replace("[[break]]", "\n"))
            } else {
                sb.append(doc.text())
            }

            var finalText = sb.toString()
            // A blank result, for example an empty page, yields a fixed "no data" message.
            if (finalText.isBlank()) return "Данные отсутствуют."
            
            // Merge multiple consecutive newlines into max 2 (one empty line)
            finalText = finalText.replace(Regex("\\n{3,}"), "\n\n")
            
            // Put a visual separator before the first TAF line
            val lines = finalText.split("\n")
            val result = mutableListOf<String>()
            var foundTaf = false

            for (line in lines) {
                val trimmed = line.trim()
                // Only the first line starting with TAF is considered. If the lines so far hold
                // title, blank and METAR (three lines), the separator is added; if TAF is the very
                // first line, it is not.
                if (trimmed.startsWith("TAF") && !foundTaf) {
                    // Only add separator if there was METAR before or more than two lines already
                    if (result.any { it.contains("METAR") } || result.size > 2) {
                        result.add("")
                        result.add("-----------------")
                        result.add("")
                    }
                    foundTaf = true
                }
                result.add(line)
            }

            // Trimming removes blank lines at the start and end, including any left by the
            // heading.
            finalText = result.joinToString("\n").trim()
            android.util.Log.d("WeatherRepository", "Parsed report length: ${finalText.length}")
            return finalText
        } catch (e: Exception) {
            android.util.Log.e("WeatherRepository", "Error parsing report", e)
            e.printStackTrace()
            return "Ошибка обработки данных: ${e.message}"
        }
    }

    // Convenience methods
    suspend fun getMetarTaf(stationCode: String): String = getReport("metartaf", stationCode)
    /**
     * The menu id or report type goes in opt1, and a report's code goes in opt2.
     */
    suspend fun getGametMenu(): Map<String, List<MenuOption>> = getMenu("gamet")
    suspend fun getGametReport(code: String): String = getReport("gamet", code)
    suspend fun getSigmetMenu(): Map<String, List<MenuOption>> = getMenu("sigmet")
    suspend fun getSigmetReport(code: String): String = getReport("sigmet", code)
}
