package ir

/** How a git graph commit is marked. */
enum class CommitKind { NORMAL, REVERSE, HIGHLIGHT, CHERRY_PICK, MERGE }

/**
 * A git graph: its title, the branches in declared order (`main` first) and the commits in
 * statement order.
 */
data class GitGraphIR(
    private val title: String?,
    private val branches: List<String>,
    private val commits: List<Commit>,
) : DiagramSource {
    /**
     * Accessors instead of public properties; the fields stay private to the data class.
     */
    fun title(): String? = title
    /**
     * Declared order is kept as given, so code that wants `main` should look at index 0.
     */
    fun branches(): List<String> = branches
    fun commits(): List<Commit> = commits

    /** One commit on [branch]; [parents] are the ids of the commits it follows, first the branch's own. */
    data class Commit(
        private val id: String,
        private val branch: String,
        private val kind: CommitKind,
        private val label: NodeLabel,
        private val tag: String?,
        private val parents: List<String>,
    ) {
        fun id(): String = id
        fun branch(): String = branch
        fun kind(): CommitKind = kind
        fun label(): NodeLabel = label
        fun tag(): String? = tag
        /**
         * Order matters: index 0 is the commit's predecessor on its own branch, and any later ids
         * are the other commits it follows.
         */
        fun parents(): List<String> = parents
    }
}
