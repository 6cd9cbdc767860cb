/*
 * Walks a tree in pre-order from its root; each node's key is added first, and each child's edge
 * key comes just before that child's subtree.
 */
package app.diagram.keys

import ir.TreeIR
import ir.TreeNode

object TreeKeys {

    fun treeKeys(slug: String, ir: TreeIR): List<String> {
        val keys = ArrayList<String>()
        addTreeNodes(keys, slug, ir.root)
        return keys
    }

    private fun addTreeNodes(keys: ArrayList<String>, slug: String, node: TreeNode) {
        val nodeId = KeySanitizer.sanitize(node.id.value)
        keys += "$slug.tree.node.$nodeId"
        for (child in node.children) {
            // Parent and child ids are sanitized separately and then joined with a hyphen, so the
            // hyphen between them is never passed to the sanitizer.
            val edgeId = KeySanitizer.sanitize(node.id.value) + "-" + KeySanitizer.sanitize(child.id.value)
            keys += "$slug.tree.edge.$edgeId"
            addTreeNodes(keys, slug, child)
        }
    }
}
