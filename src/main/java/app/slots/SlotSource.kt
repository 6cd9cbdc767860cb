/*
 * Provides the current key and loads values; a null result leaves SlotCache empty.
 */
package app.slots

import app.api.Resettable

internal interface SlotSource<K, P : Resettable> {
    fun currentKey(): K
    fun loadValue(key: K): P?
}
