/*
 * Eight outcome values, one of which each call log entry stores in its outcome field.
 */
package im.qchat.core

enum class CallOutcome {
    ANSWERED,
    MISSED,
    DECLINED,
    NO_ANSWER,
    CANCELLED,
    BUSY,
    FAILED,
    ANSWERED_ELSEWHERE;

    companion object
}
