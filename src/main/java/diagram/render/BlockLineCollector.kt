/*
 * Gathers text lines and tracks brace-delimited blocks: addLine opens a block when a line ends in
 * "{", and execute clears the buffer and every flag.
 */
package diagram.render

import app.task.Task

class BlockLineCollector : Task {
    private val linesBuffer = ArrayList<String>()

    val lines: MutableList<String> get() = linesBuffer
    var inStyleBlock: Boolean = false
    private var inBlock: Boolean = false
    var skipping: Boolean = false

    fun addLine(line: String) {
        linesBuffer.add(line)
        if (line.endsWith("{")) {
            inBlock = true
        }
    }

    /**
     * Returns false when no block is open; otherwise keeps the line, and only an exact "}" with no
     * indentation closes the block.
     */
    fun collectBlockLine(line: String): Boolean {
        if (!inBlock) return false
        linesBuffer.add(line)
        if (line == "}") inBlock = false
        return true
    }

    fun collectSkipLine(line: String): Boolean {
        if (!skipping) return false
        if (line == "}") skipping = false
        return true
    }

    override fun execute() {
        linesBuffer.clear()
        inBlock = false
        inStyleBlock = false
        skipping = false
    }
}
