/*
 * One menu entry: the text shown in the list and the value sent to request its report.
 */
package com.ixsadex.app.data.model

data class MenuOption(val text: String, val value: String)
