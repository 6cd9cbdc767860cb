/*
 * Holds one value loaded from a SlotSource and the key it came from. While a value is held, load
 * returns it whatever key is passed, so clear must run before another key can load.
 */
package app.slots

import app.api.Resettable

internal class SlotCache<K : Any, P : Resettable>(
    private val source: SlotSource<K, P>,
) {
    private var key: K? = null
    private var value: P? = null

    fun getKey(): K? = key

    fun getValue(): P? = value

    fun load(key: K): P? {
        value?.let { return it }
        val nextValue = source.loadValue(key) ?: return null
        this.key = key
        value = nextValue
        return nextValue
    }

    fun loadCurrent(): P? = load(source.currentKey())

    fun clear() {
        value?.reset()
        value = null
        key = null
    }
}
