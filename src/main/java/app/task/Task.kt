package app.task

/** A unit of work a holder can run. */
interface Task {
    fun execute()
}

/** Holds the [settings] task and runs it on request. */
interface TaskHolder {
    val settings: Task

    /**
     * runTask goes through getTask, so overriding getTask changes which task runs.
     */
    fun getTask(): Task = settings

    fun runTask() {
        getTask().execute()
    }
}
