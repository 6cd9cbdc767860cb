/*
 * Each line goes through the line reader to readLine, whose failed require or throw is how a line
 * is refused. The first line must be the gitGraph header and every later line is a statement. The
 * current branch, the heads map and the commit list together hold the replay state, so `branch`
 * and `checkout` decide where the next commit lands and which commit becomes its parent. snapshot
 * and diagnosticsSnapshot copy the lists as they stand, so they can be called between batches.
 */
package state

import batch.BatchItem
import batch.BatchResult
import ir.CommitKind
import ir.Diagnostic
import ir.GitGraphIR
import ir.NodeLabel
import parser.LineReader

/**
 * The Mermaid git graph parser, fed one source line at a time. It replays the `commit`, `branch`,
 * `checkout`/`switch`, `merge` and `cherry-pick` statements on a current branch; a line it cannot
 * read becomes a diagnostic and the rest of the graph still draws.
 */
class GitGraphSnapshotter {
    private var title: String? = null
    /**
     * Branches in the order they were declared, with main first; the keys of heads are the set of
     * known branches.
     */
    private val branches = mutableListOf("main")
    /** The last commit of each branch, null while a branch grows from nothing. */
    private val heads = mutableMapOf<String, String?>("main" to null)
    /**
     * Commits in the order they were added; addCommit keeps their ids unique.
     */
    private val commits = mutableListOf<GitGraphIR.Commit>()
    private val lineReader = LineReader()
    private var current = "main"
    private var headerSeen = false

    fun accept(items: List<BatchItem>): BatchResult = lineReader.read(items) { line, _ -> readLine(line) }

    fun snapshot(): GitGraphIR = GitGraphIR(title, branches.toList(), commits.toList())

    fun diagnosticsSnapshot(): List<Diagnostic> = lineReader.diagnostics.toList()

    private fun readLine(line: String) {
        // For `merge develop id: "m1"` the keyword is `merge` and rest is `develop id: "m1"`.
        val keyword = line.split(Regex("\\s+")).first()
        val rest = line.removePrefix(keyword).trim()
        if (!headerSeen) {
            // A trailing colon is allowed, as in `gitGraph LR:`. headerSeen is set before the
            // direction check, so a bad direction is reported but later lines are still read as
            // statements.
            require(keyword.removeSuffix(":") == "gitGraph") { "expected a gitGraph header: $line" }
            headerSeen = true
            require(rest.removeSuffix(":").trim() in setOf("", "LR")) { "lanes run left to right; '$rest' is not drawn" }
            return
        }
        when (keyword) {
            "title" -> title = rest
            "commit" -> {
                val options = readOptions(rest, setOf("id", "type", "tag"))
                // On a branch with no commits yet, listOfNotNull leaves the commit with no
                // parents.
                addCommit(options, kindOf(options, CommitKind.NORMAL), listOfNotNull(heads[current]))
            }
            "branch" -> {
                val name = branchName(rest)
                require(name !in heads) { "branch $name is declared twice" }
                branches += name
                // A new branch starts at the current branch's head and becomes the current branch.
                heads[name] = heads[current]
                current = name
            }
            "checkout", "switch" -> current = knownBranch(branchName(rest))
            "merge" -> {
                // The merged branch is the first word after `merge`, and options follow it.
                val name = knownBranch(rest.split(Regex("\\s+")).first())
                require(name != current) { "cannot merge branch $name into itself" }
                val options = readOptions(rest.removePrefix(name), setOf("id", "type", "tag"))
                // The current head comes first, then the merged head; a null head is dropped. A
                // `type:` option replaces the MERGE default.
                addCommit(options, kindOf(options, CommitKind.MERGE), listOfNotNull(heads[current], heads[name]))
            }
            "cherry-pick" -> {
                val options = readOptions(rest, setOf("id", "tag"))
                val source = requireNotNull(options["id"]) { "cherry-pick needs the id of a commit" }
                require(commits.any { it.id() == source }) { "unknown commit $source" }
                // The id is removed so the copy gets a generated id, and the source id becomes its
                // label.
                addCommit(options - "id", CommitKind.CHERRY_PICK, listOfNotNull(heads[current]), source)
            }
            else -> throw IllegalArgumentException("cannot read: $line")
        }
    }

    /** Adds a commit on the current branch and moves its head; without an id one is made up. */
    private fun addCommit(options: Map<String, String>, kind: CommitKind, parents: List<String>, label: String? = null) {
        // The search starts at the commit count: with 3 commits on branch `dev` it tries `3-dev`,
        // then `4-dev`, and so on until an id is unused.
        val id = options["id"]
            ?: generateSequence(commits.size) { it + 1 }.map { "$it-$current" }.first { made -> commits.none { it.id() == made } }
        require(commits.none { it.id() == id }) { "commit id $id is used twice" }
        commits += GitGraphIR.Commit(id, current, kind, NodeLabel.TextLabel(label ?: id), options["tag"], parents)
        heads[current] = id
    }

    private fun kindOf(options: Map<String, String>, default: CommitKind): CommitKind {
        val type = options["type"] ?: return default
        // MERGE and CHERRY_PICK can only be set by their own statements.
        require(type in setOf("NORMAL", "REVERSE", "HIGHLIGHT")) { "unknown commit type $type" }
        return CommitKind.valueOf(type)
    }

    private fun branchName(text: String): String {
        // The check runs before the quotes are stripped, so a quoted name that contains spaces is
        // refused.
        require(text.isNotEmpty() && text.none { it.isWhitespace() }) { "expected one branch name: '$text'" }
        return text.removeSurrounding("\"")
    }

    private fun knownBranch(name: String): String = name.also { require(it in heads) { "unknown branch $it" } }

    /** Reads `key: value` options in any order; a value may be quoted. */
    private fun readOptions(text: String, keys: Set<String>): Map<String, String> {
        val options = LinkedHashMap<String, String>()
        var rest = text.trim()
        while (rest.isNotEmpty()) {
            // Each option must start at the front of what is left, so any stray text is refused.
            val match = requireNotNull(OPTION.matchAt(rest, 0)) { "cannot read: $rest" }
            val key = match.groupValues[1]
            require(key in keys) { "unknown option $key" }
            // Group 2 is a quoted value and group 3 an unquoted one; a repeated key keeps its last
            // value.
            options[key] = match.groups[2]?.value ?: match.groupValues[3]
            rest = rest.substring(match.range.last + 1).trim()
        }
        return options
    }

    private companion object {
        val OPTION = Regex("""(\w+):\s*(?:"([^"]*)"|(\S+))""")
    }
}
