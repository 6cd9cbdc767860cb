/*
 * Returns the producer's draw entities, or an empty list when the producer or its result is null.
 */
package app.api

import app.textcache.DrawEntity

fun findOrEmpty(
    producer: DrawEntityProducer?,
    snapshot: DiagramSnapshot,
): List<DrawEntity> = producer?.computeDrawEntities(snapshot) ?: emptyList()
