/*
 * Holds the immutable state of a two-step group creation screen, where members are picked first
 * and details are entered after. The filtered list, counter and create checks are computed from
 * the stored fields on each read, so every copy stays consistent.
 */
package im.qchat.app.ui.groups

import im.qchat.app.data.groups.CreatedGroup
import im.qchat.app.data.groups.GroupContact

data class NewGroupState(
    val loading: Boolean = true,
    val contacts: List<GroupContact> = emptyList(),
    val query: String = "",
    val selected: List<String> = emptyList(),
    val cap: Int = 100,
    val capHit: Boolean = false,
    val step: Step = Step.Pick,

    val title: String = "",
    val description: String = "",
    val photoPath: String? = null,
    val timer: UInt = 0u,

    val busy: Boolean = false,
    val error: String? = null,

    val created: CreatedGroup? = null
) {
    /**
     * Recomputed on every read from contacts and query, so no filtered list is stored.
     */
    val shown: List<GroupContact>
        get() = contacts.filter { it.matches(query) }

    val picked: List<GroupContact>
        // Selection order, as picked. An id with no matching contact
        // is skipped.
        get() = selected.mapNotNull { id ->
            contacts.firstOrNull { it.accountId == id }
        }

    val counter: String
        get() = GroupText.pickerCounter(selected.size, cap)

    val canContinue: Boolean
        get() = selected.isNotEmpty()

    /** Set when the trimmed title is longer than 64 characters. */
    val titleError: String?
        get() =
            when {
                // Trimming means surrounding spaces don't count; 64 letters plus two spaces still
                // passes.
                title.trim().length > 64 ->
                    "Up to 64 characters."
                else -> null
            }

    /**
     * Description length is checked untrimmed, unlike the title, so spaces count toward 512.
     */
    val canCreate: Boolean
        get() = !busy && title.isNotBlank() && titleError == null &&
                description.length <= 512 && selected.isNotEmpty()

    enum class Step {
        /** Member picker. */
        Pick,

        Details
    }
}
