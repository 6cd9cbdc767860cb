/*
 * Contract for resettable components that derive draw entities from a snapshot.
 */
package app.api

import app.textcache.DrawEntity

public interface DrawEntityProducer:Resettable {
    public fun computeDrawEntities(snapshot: DiagramSnapshot): List<DrawEntity>
}
