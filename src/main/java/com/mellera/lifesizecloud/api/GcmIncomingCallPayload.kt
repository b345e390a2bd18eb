package com.mellera.lifesizecloud.api

/**
 * A call push message, as read from the push JSON.
 */
data class GcmIncomingCallPayload(
	val type: String?,
	val action: String?,
	val from: From?,
	val callData: CallData?
) {

	/** The caller. */
	data class From(
		val displayName: String?,
		val extension: String?
	)

	/** The ids of the call. */
	data class CallData(
		val callId: String?,
		val conferenceId: String?,
		val callmanagerSourceId: String?
	)
}
