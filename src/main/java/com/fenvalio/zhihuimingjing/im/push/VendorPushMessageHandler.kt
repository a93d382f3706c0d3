/*
 * Turns a raw vendor push payload string into either a local notification (handle) or an app
 * launch (open). Both paths length-check and blank-check the text, unwrap it with parsePayload,
 * and require a target channel id before acting. handle also needs a nonzero channel type and
 * passes the extracted fields to PushTokenManager.showMessageNotification.
 */
package com.fenvalio.zhihuimingjing.im.push

import android.content.Context
import android.content.Intent
import com.fenvalio.zhihuimingjing.im.PushTokenManager
import org.json.JSONObject

object VendorPushMessageHandler {
    private const val MAX_PAYLOAD_LENGTH = 64 * 1024

    fun handle(context: Context, rawPayload: String?, fallbackTitle: String? = null, fallbackBody: String? = null) {
        // Null, blank or over-64 KiB (65,536 chars) payloads are dropped silently; for example, a
        // 70,000-char string returns here.
        val raw = rawPayload?.takeIf { it.isNotBlank() && it.length <= MAX_PAYLOAD_LENGTH } ?: return
        val payload = parsePayload(raw) ?: return
        // Without both a channel id and a nonzero channel type, no notification is shown;
        // channel_type "0" or "abc" makes firstInt yield null and return.
        val channelId = payload.firstString("target_channel_id", "channel_id") ?: return
        val channelType = payload.firstInt("target_channel_type", "channel_type") ?: return
        // Title and senderName try the same two keys in opposite order, so a payload with only
        // sender_name fills both.
        PushTokenManager(context.applicationContext).showMessageNotification(
            channelId = payload.firstString("notification_channel_id"),
            title = payload.firstString("title", "sender_name") ?: fallbackTitle,
            body = payload.firstString("body", "content") ?: fallbackBody,
            senderName = payload.firstString("sender_name", "title") ?: fallbackTitle,
            senderAvatar = payload.firstString("sender_avatar"),
            notificationId = null,
            targetChannelId = channelId,
            targetChannelType = channelType,
            timestamp = payload.firstInt("timestamp"),
            messageSeq = payload.firstInt("message_seq"),
            badge = payload.firstInt("badge")
        )
    }

    fun open(context: Context, rawPayload: String?) {
        val raw = rawPayload?.takeIf { it.isNotBlank() && it.length <= MAX_PAYLOAD_LENGTH } ?: return
        val payload = parsePayload(raw) ?: return
        if (payload.firstString("target_channel_id", "channel_id") == null) return
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName) ?: return
        // The unwrapped payload, not the raw string, is re-serialized under "data" for the
        // launched activity.
        intent.putExtra("data", payload.toString())
        intent.addFlags(
            Intent.FLAG_ACTIVITY_SINGLE_TOP or
            Intent.FLAG_ACTIVITY_NEW_TASK or
            Intent.FLAG_ACTIVITY_CLEAR_TOP
        )
        context.startActivity(intent)
    }

    // Unwraps the first nested JSON object found under a known wrapper key, else uses the outer object.
    private fun parsePayload(raw: String): JSONObject? = try {
        val wrapper = JSONObject(raw)
        listOf("data", "app_message", "skipContent").firstNotNullOfOrNull { key ->
            when (val value = wrapper.opt(key)) {
                is JSONObject -> value
                is String -> value.takeIf { it.startsWith("{") }?.let(::JSONObject)
                else -> null
            }
        } ?: wrapper
    } catch (e: Exception) {
        null
    }

    /**
     * Keys are tried in order; missing, JSON null or whitespace-only values are skipped.
     */
    private fun JSONObject.firstString(vararg keys: String): String? =
        keys.asSequence().filterNot(::isNull).map { optString(it).trim() }.firstOrNull { it.isNotEmpty() }

    /**
     * Values are read through optString, so JSON numbers and numeric strings both parse; missing,
     * non-integer (such as "12.5") and zero values are skipped.
     */
    private fun JSONObject.firstInt(vararg keys: String): Int? =
        keys.asSequence().mapNotNull { optString(it).toIntOrNull() }.firstOrNull { it != 0 }
}
