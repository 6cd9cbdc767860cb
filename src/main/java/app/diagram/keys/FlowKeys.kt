/*
 * Builds flat lists of string keys for activity diagrams, wireframe state trees and
 * structured-data trees by walking each tree depth-first. Each public entry point opens a
 * buildList and passes its mutable receiver to a private recursive helper. The helper appends the
 * current node's key before visiting its children, so a parent's key always comes before its
 * descendants' keys. Node paths such as "activity.0.then.1" are built from the unsanitized parent
 * path and are passed through KeySanitizer only when written into a key.
 */
package app.diagram.keys

import ir.Activity
import ir.ActivityDiagram
import ir.StateNode
import ir.StructElement
import ir.StructIR
import ir.WireframeRoot

object FlowKeys {

    fun activityKeys(slug: String, activityDiagram: ActivityDiagram): List<String> {
        return buildList {
            // Each top-level activity gets the root path "activity.<index>", so the third one
            // starts at "activity.2".
            activityDiagram.activities.forEachIndexed { index, activity ->
                addActivityNodes(this, slug, "activity.$index", activity)
            }
        }
    }

    fun wireframeKeys(slug: String, root: WireframeRoot): List<String> {
        return buildList {
            addStateNodes(this, slug, "wireframe.root", root.node())
        }
    }

    fun structKeys(slug: String, ir: StructIR): List<String> {
        return buildList {
            addStructNodes(this, slug, "struct.root", ir.root())
        }
    }

    private fun addActivityNodes(keys: MutableList<String>, slug: String, nodeId: String, activity: Activity) {
        val keyId = KeySanitizer.sanitize(nodeId)
        // The kind segment comes from the runtime class's simple name; when simpleName is null, an
        // empty string is passed to the sanitizer instead.
        val kind = KeySanitizer.sanitize(activity::class.simpleName ?: "")
        keys += "$slug.$keyId.$kind"
        // Only conditional, loop and branch activities have children here; every other kind adds
        // just its own key.
        when (activity) {
            is Activity.ConditionalActivity -> {
                activity.thenBranch.forEachIndexed { idx, child ->
                    addActivityNodes(keys, slug, "$nodeId.then.$idx", child)
                }
                activity.elseBranch.forEachIndexed { idx, child ->
                    addActivityNodes(keys, slug, "$nodeId.else.$idx", child)
                }
            }
            is Activity.LoopActivity -> {
                activity.body.forEachIndexed { idx, child ->
                    addActivityNodes(keys, slug, "$nodeId.body.$idx", child)
                }
            }
            is Activity.BranchActivity -> {
                // Child paths carry both the branch index and the position, so the second child of
                // the first branch under "activity.0" gets "activity.0.branch.0.1".
                activity.branches.forEachIndexed { branchIndex, branch ->
                    branch.forEachIndexed { idx, child ->
                        addActivityNodes(keys, slug, "$nodeId.branch.$branchIndex.$idx", child)
                    }
                }
            }
            else -> Unit
        }
    }

    private fun addStructNodes(keys: MutableList<String>, slug: String, nodeId: String, node: StructElement) {
        // Unnamed elements are keyed by their path
        val label = node.key() ?: nodeId
        val keyId = KeySanitizer.sanitize(label)
        // The key holds both the sanitized path and the label, so for an unnamed node the path
        // appears twice.
        keys += "$slug.${KeySanitizer.sanitize(nodeId)}.$keyId"
        when (node) {
            is StructElement.MapNode -> {
                node.entries().forEachIndexed { idx, child ->
                    val childLabel = child.key() ?: ""
                    // The sibling index keeps paths distinct even for duplicate child keys; entry
                    // 0 keyed "name" under the root gives "struct.root.object.0.name", and an
                    // unnamed entry gives "struct.root.object.0." with a trailing dot.
                    addStructNodes(keys, slug, "$nodeId.object.$idx.$childLabel", child)
                }
            }
            is StructElement.ArrayElement -> {
                node.items().forEachIndexed { idx, child ->
                    val childLabel = child.key() ?: ""
                    addStructNodes(keys, slug, "$nodeId.array.$idx.$childLabel", child)
                }
            }
            else -> Unit
        }
    }

    private fun addStateNodes(keys: MutableList<String>, slug: String, nodeId: String, node: StateNode) {
        val keyId = KeySanitizer.sanitize(nodeId)
        // As with activities, the kind segment is the node's class simple name.
        val kind = KeySanitizer.sanitize(node::class.simpleName ?: "")
        keys += "$slug.$keyId.$kind"
        when (node) {
            is StateNode.CompositeState -> {
                node.children().forEachIndexed { idx, child ->
                    addStateNodes(keys, slug, "$nodeId.child.$idx", child)
                }
            }
            is StateNode.TabState -> {
                node.tabs().forEachIndexed { idx, child ->
                    addStateNodes(keys, slug, "$nodeId.tab.$idx", child)
                }
            }
            else -> Unit
        }
    }
}
