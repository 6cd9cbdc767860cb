/*
 * Holds one replaceable list of draw entities; setDrawEntities stores the given list and returns
 * it, and clearing resets it to empty.
 */
package app.api

import app.textcache.DrawEntity

public class DrawEntityBuffer {
    private var drawEntities: List<DrawEntity> = emptyList()

    public fun setDrawEntities(entities: List<DrawEntity>): List<DrawEntity> {
        drawEntities = entities
        return drawEntities
    }

    public fun getDrawEntities(): List<DrawEntity> = drawEntities

    public fun clearDrawEntities() {
        drawEntities = emptyList()
    }
}
