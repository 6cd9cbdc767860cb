/*
 * Buffers items and splits them into runs separated by newline items, keeping any unfinished run
 * for the next call.
 */
package app.text

/** Groups consecutive non-newline items together; separate group per newline. */
class Grouper<T>(private val isNewline: (T) -> Boolean) {
    private val items = mutableListOf<T>()

    fun addAll(list: List<T>) {
        items += list
    }

    /**
     * For example, [a, b, NL, NL, c] yields [[a, b]] and skips the empty run between the two
     * newlines; [c] stays buffered unless flush is true.
     */
    fun takeGroups(flush: Boolean): List<List<T>> {
        val groups = mutableListOf<List<T>>()
        var start = 0
        for (i in items.indices) {
            if (isNewline(items[i])) {
                if (i > start) groups += items.subList(start, i).toList()
                start = i + 1
            }
        }
        if (flush && start < items.size) {
            groups += items.subList(start, items.size).toList()
            items.clear()
        } else {
            val rest = if (start < items.size) items.subList(start, items.size).toList() else emptyList()
            items.clear()
            items += rest
        }
        return groups
    }

    fun clear() {
        items.clear()
    }
}
