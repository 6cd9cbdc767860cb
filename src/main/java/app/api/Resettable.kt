/*
 * Optional reset hook whose default does nothing for stateless implementers.
 */
package app.api

interface Resettable {
    fun reset() = Unit
}
