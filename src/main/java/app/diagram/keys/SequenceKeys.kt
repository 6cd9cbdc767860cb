/*
 * Lists keys for a sequence diagram, in this order: participants, then messages, then fragments.
 */
package app.diagram.keys

import ir.SequenceData

object SequenceKeys {

    fun sequenceKeys(slug: String, data: SequenceData): List<String> {
        val keys = ArrayList<String>()

        for (participant in data.participants) {
            // Participant keys use only the id, so two participants with the same id produce the
            // same key.
            keys += "$slug.sequence.participant.${KeySanitizer.sanitize(participant.id)}"
        }

        data.messages.forEachIndexed { index, message ->
            val from = KeySanitizer.sanitize(message.from)
            val to = KeySanitizer.sanitize(message.to)
            // The index keeps repeated sender-receiver pairs distinct; the second message from A
            // to B gets "message.1" followed by the sanitized pair.
            keys += "$slug.sequence.message.$index.$from-$to"
        }

        data.fragments.forEachIndexed { index, fragment ->
            keys += "$slug.sequence.fragment.$index.${KeySanitizer.sanitize(fragment.type.name)}"
        }

        return keys
    }
}
