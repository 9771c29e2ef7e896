/*
 * Builds one screen in code (a code field, three buttons and a scrollable report text) and fills
 * the text from WeatherRepository. Every tap launches a coroutine on MainScope. The GAMET and
 * SIGMET buttons first fetch a menu and show it as a dialog, then fetch the report for the entry
 * picked.
 */
package com.ixsadex.app

import android.app.Activity
import android.app.AlertDialog
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import com.ixsadex.app.data.model.MenuOption
import com.ixsadex.app.data.repository.WeatherRepository

import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class MainActivity : Activity() {
    private val repository = WeatherRepository()
    private val scope = MainScope()
    private lateinit var reportView: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val codeField = EditText(this)
        reportView = TextView(this)
        val screen = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        screen.addView(codeField)
        // Reads the field when the button is clicked, so the code typed last is the one sent.
        screen.addView(button("METAR/TAF") { show { repository.getMetarTaf(codeField.text.toString()) } })
        screen.addView(button("GAMET") { pick(repository::getGametMenu, repository::getGametReport) })
        screen.addView(button("SIGMET") { pick(repository::getSigmetMenu, repository::getSigmetReport) })
        screen.addView(ScrollView(this).apply { addView(reportView) })
        setContentView(screen)
    }

    private fun button(label: String, onClick: () -> Unit) =
        Button(this).apply { text = label; setOnClickListener { onClick() } }

    private fun show(report: suspend () -> String) {
        // MainScope resumes on the main thread, so the result can be assigned to the view
        // directly.
        scope.launch { reportView.text = report() }
    }

    // Lists each option as "group: option" and shows the report of the one picked
    private fun pick(menu: suspend () -> Map<String, List<MenuOption>>, report: suspend (String) -> String) {
        scope.launch {
            // Flattens the groups in map order: group N with A=1 and B=2 gives the labels "N: A"
            // and "N: B" with the values 1 and 2, and the dialog index selects which value is
            // sent.
            val options = menu().flatMap { (label, group) -> group.map { "$label: ${it.text}" to it.value } }
            AlertDialog.Builder(this@MainActivity)
                .setItems(options.map { it.first }.toTypedArray()) { _, which -> show { report(options[which].second) } }
                .show()
        }
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }
}
