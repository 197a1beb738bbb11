/*
 * Turns purchase notifications from apps listed in the "capture" preferences into pending Ledger
 * entries. Title and text are joined, screened by two regexes, and the single amount found is
 * parsed by cents. The notification key plus post time becomes the entry's source, so the unique
 * source column drops a repost with the same key and time.
 */
package com.talderen.financacode

import android.app.Notification
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import java.time.YearMonth

class BankListener : NotificationListenerService() {
    override fun onNotificationPosted(sbn: StatusBarNotification) {
        val settings = getSharedPreferences("capture", MODE_PRIVATE)
        if (!settings.getBoolean("enabled", false)) return
        val apps = settings.getStringSet("packages", emptySet()).orEmpty()
        if (sbn.packageName !in apps) return
        val text = listOf(
            sbn.notification.extras.getCharSequence(Notification.EXTRA_TITLE),
            sbn.notification.extras.getCharSequence(Notification.EXTRA_TEXT),
        ).joinToString(" ")

        // The text must contain purchase wording and none of the exclusion words, so one word such
        // as "estorno" anywhere in it skips the notification.
        if (Regex("compra aprovada|compra realizada", RegexOption.IGNORE_CASE).containsMatchIn(text) &&
            !Regex("senha|código|token|estorno|cancelad|recusad", RegexOption.IGNORE_CASE).containsMatchIn(text)) {
            // Only a single unambiguous amount like "R$ 1.234,56" is captured
            val money = Regex("R\\$\\s*([0-9.]+,[0-9]{2})").findAll(text).toList()
            if (money.size != 1) return
            val value = cents(money[0].groupValues[1]) ?: return
            Ledger(this).use { it.add("Compra a revisar (${sbn.packageName})", value, "pending", YearMonth.now().toString(), "${sbn.key}:${sbn.postTime}") }
        }
    }
}
