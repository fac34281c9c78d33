package im.qchat.app.notify

/**
 * How this instance receives prompts to wake.
 */
enum class PushMode {
    /** Firebase Cloud Messaging. */
    FCM,

    /** UnifiedPush, through any distributor. */
    UNIFIED_PUSH,

    /** No push provider: the app holds its own connection. */
    CONNECTION,
}
