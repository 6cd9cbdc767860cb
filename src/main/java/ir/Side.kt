package ir

/** The side of a node or group box that an edge end is attached to. */
enum class Side { TOP, RIGHT, BOTTOM, LEFT }
