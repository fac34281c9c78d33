/*
 * Offers two values, ALL or ADMINS, with ALL at ordinal zero.
 */
package im.qchat.core

public enum class GroupAccess {
    ALL,
    ADMINS,
    ;

    public companion object
}
