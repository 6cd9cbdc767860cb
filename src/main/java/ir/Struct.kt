package ir

/**
 * A JSON or YAML document as a tree. [meta] holds, by element path (`root`, then `.<index>`), the
 * containers that have children and the kinds of scalars. Before a document is read the root is a
 * key-less empty value, and is not placed.
 */
data class StructIR(private val root: StructElement, private val meta: StructMeta = StructMeta()) : DiagramSource {
    fun root(): StructElement = root
    fun meta(): StructMeta = meta
}

/** The attributes of a [StructIR]: `plantuml.struct.collapsiblePaths` and `plantuml.struct.scalarKinds`. */
data class StructMeta(private val attributes: Map<String, String> = emptyMap()) {
    fun attributes(): Map<String, String> = attributes
}

/** One element of a document; [key] is its mapping key, null for the root and for array items. */
sealed class StructElement {
    /**
     * Null for the root and for array items, so code that looks elements up by key must allow for
     * it.
     */
    abstract fun key(): String?

    data class ArrayElement(private val key: String?, private val items: List<StructElement>) : StructElement() {
        override fun key(): String? = key
        fun items(): List<StructElement> = items
    }

    /** A mapping; its entries keep the document's order. */
    data class MapNode(private val key: String?, private val entries: List<StructElement>) : StructElement() {
        override fun key(): String? = key
        /**
         * A list rather than a map, so entry order and repeated keys are both kept.
         */
        fun entries(): List<StructElement> = entries
    }

    /** A scalar, as text (`null` for a null). */
    data class ValueElement(private val key: String?, private val value: String) : StructElement() {
        override fun key(): String? = key
        /**
         * A null scalar is stored as the text `null`, so here it looks the same as a string with
         * that text.
         */
        fun value(): String = value
    }
}
