package com.mellera.lifesizecloud.api

/**
 * A chat push message, as read from the push JSON.
 * offlineMessageCount is 0 when the JSON has none.
 */
data class GcmChatMessagePayload(
	val type: String?,
	val from: From?,
	val message: String?,
	val offlineMessageCount: Int = 0
) {

	/** The sender of the chat message. */
	data class From(
		val displayName: String?,
		val extension: String?
	)
}
