/*
 * Wraps an ActivityHolder as a no-argument function returning its diagnostics snapshot.
 */
package diagram.render

import diagram.state.ActivityHolder
import ir.Diagnostic

private class ActivityDiagnosticsRef(private val receiver: ActivityHolder) : () -> List<Diagnostic> {
    override fun invoke() = receiver.diagnosticsSnapshot()
}
