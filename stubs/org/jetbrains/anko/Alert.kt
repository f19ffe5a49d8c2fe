// Stand-in for Anko's dialog builder (org.jetbrains.anko), which no registry serves here: a small
// replacement on android.app.AlertDialog.Builder with the calls the app makes.
package org.jetbrains.anko

import android.app.AlertDialog
import android.content.Context

class AlertBuilder(context: Context) {
    val builder = AlertDialog.Builder(context)

    /**
     * Unlike Anko, whose click lambda receives the dialog, this one gets no argument.
     */
    fun positiveButton(textRes: Int, onClicked: () -> Unit) {
        builder.setPositiveButton(textRes) { _, _ -> onClicked() }
    }

    fun negativeButton(textRes: Int, onClicked: () -> Unit) {
        builder.setNegativeButton(textRes) { _, _ -> onClicked() }
    }

    fun show(): AlertDialog = builder.show()
}

fun Context.alert(message: CharSequence, title: CharSequence? = null, init: AlertBuilder.() -> Unit = {}): AlertBuilder {
    val alert = AlertBuilder(this)
    alert.builder.setMessage(message)
    if (title != null) alert.builder.setTitle(title)
    alert.init()
    return alert
}

fun Context.alert(messageRes: Int, init: AlertBuilder.() -> Unit = {}): AlertBuilder = alert(getString(messageRes), null, init)
