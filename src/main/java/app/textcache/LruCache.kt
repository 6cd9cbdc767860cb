/*
 * Caches values by MeasureKey and drops the least recently used entry beyond maxEntries. A HashMap
 * finds nodes in constant time. A doubly linked list orders the nodes from head to tail, and both
 * get and put move the touched node to the front.
 */
package app.textcache

class LruCache<V : Any>(private val maxEntries: Int = 512) {

    private class Node<V : Any>(
        val key: MeasureKey,
        var value: V,
        var prev: Node<V>? = null,
        var next: Node<V>? = null,
    )

    /**
     * A zero or negative limit throws IllegalArgumentException at construction.
     */
    init {
        require(maxEntries > 0) { "maxEntries must be positive, got $maxEntries" }
    }

    /**
     * The initial capacity is capped at 64, so a large limit does not preallocate a big table.
     */
    private val map = HashMap<MeasureKey, Node<V>>(maxEntries.coerceAtMost(64))
    // Most recently used node.
    private var head: Node<V>? = null 
    // Least recently used node; evicted first.
    private var tail: Node<V>? = null
    /**
     * These counters are updated only in get, so misses through getOrPut are counted too.
     */
    private var hitCount: Long = 0
    private var missCount: Long = 0

    fun get(key: MeasureKey): V? {
        val node = map[key] ?: run {
            missCount += 1
            return null
        }
        moveToFront(node)
        hitCount += 1
        return node.value
    }

    /**
     * Returns the stored value for key, or computes, stores and returns it on a miss.
     */
    fun getOrPut(key: MeasureKey, compute: (MeasureKey) -> V): V =
        get(key) ?: compute(key).also { put(key, it) }

    /**
     * An existing key is updated in place and promoted without eviction. With maxEntries 2,
     * putting A and B, reading A, then putting C evicts B.
     */
    fun put(key: MeasureKey, value: V) {
        val existing = map[key]
        if (existing != null) {
            existing.value = value
            moveToFront(existing)
            return
        }
        val node = Node(key, value)
        map[key] = node
        insertFront(node)
        if (map.size > maxEntries) {
            evictOldest()
        }
    }

    private fun insertFront(node: Node<V>) {
        val oldHead = head
        node.prev = null
        node.next = oldHead
        oldHead?.prev = node
        head = node
        // Only an empty list lacks a tail, so the first node becomes both ends.
        if (tail == null) tail = node
    }

    private fun unlink(node: Node<V>) {
        val p = node.prev
        val n = node.next
        // A null neighbour marks the node as an end, so head or tail moves past it.
        if (p != null) p.next = n else head = n
        if (n != null) n.prev = p else tail = p
        node.prev = null
        node.next = null
    }

    private fun moveToFront(node: Node<V>) {
        if (head === node) return
        unlink(node)
        insertFront(node)
    }

    private fun evictOldest() {
        val victim = tail ?: return
        unlink(victim)
        map.remove(victim.key)
    }
}
