/*
 * Draws a single-choice dialog. It draws nothing while the flag is false. Otherwise it shows a
 * white, padded column with the title and one clickable row per item, and puts a dot before the
 * item equal to the selected one.
 */
package com.app.ui.ui.kit.dialog

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.app.base.interfaces.IShowName

/** A titled single-choice list, shown while showFlag is true. */
@Composable
fun <T : IShowName> radioDialog(showFlag: MutableState<Boolean>, title: String, selected: IShowName, list: List<T>, onSelected: (T) -> Any?) {
    if (!showFlag.value) return
    // Dismissing clears the flag. A choice only calls onSelected and leaves the flag set, so the
    // caller must close the dialog.
    Dialog(onDismissRequest = { showFlag.value = false }) {
        dialogColumn {
            BasicText(title)
            // Items are matched to selected with equals, so an equal data-class item is marked
            // even when it is a different instance.
            list.forEach { choiceRow(it.showName, it == selected) { onSelected(it) } }
        }
    }
}

@Composable
fun dialogColumn(content: @Composable () -> Unit) {
    Column(Modifier.background(Color.White).padding(16.dp)) { content() }
}

@Composable
fun choiceRow(text: String, chosen: Boolean, onClick: () -> Unit) {
    BasicText((if (chosen) "● " else "") + text, Modifier.clickable(onClick = onClick).padding(8.dp))
}
