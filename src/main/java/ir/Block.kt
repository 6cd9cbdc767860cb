package ir

/**
 * A block diagram's grid: the items in source order, filling rows of [columns] cells; with no
 * column count they all stand in one row.
 */
data class BlockGrid(val columns: Int? = null, val items: List<BlockItem> = emptyList())

/**
 * One item of a grid, covering [span] cells: a block ([id] of a Node), a composite ([id] of a
 * Cluster, with its own [grid]), or a gap (`space`, no id).
 */
data class BlockItem(val id: NodeId?, val span: Int = 1, val grid: BlockGrid? = null)
