/*
 * Gives the three reasons that can be recorded when a call ends.
 */
package im.qchat.core

/**
 * Why a call was hung up. NORMAL = hang up; DECLINED = reject;
 * ACCEPTED_ELSEWHERE = answered on another device.
 */
enum class HangupReason {
    NORMAL,
    DECLINED,
    ACCEPTED_ELSEWHERE;

    companion object
}
