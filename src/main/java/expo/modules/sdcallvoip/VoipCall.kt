package expo.modules.sdcallvoip

/** A call known to the module, as the app's push handling stores it in VoipStore.calls. */
data class VoipCall(
    val callId: String,
    val fromId: String,
    val fromName: String,
    val rejectToken: String?,
    var answered: Boolean = false,
)
