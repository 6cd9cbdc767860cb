/*
 * Renders diagram source text as a composable by turning it into a state holder whose snapshot
 * follows the text as it changes. rememberDiagramRenderState picks the language from the hint or
 * by detection. It keeps one RenderSession across recompositions and feeds only newly appended
 * text into the incremental engine session. It publishes the in-progress snapshot at once, then
 * the finished snapshot after a 120 ms pause. DiagramView passes that holder to DiagramSurface,
 * with Auto as the mode when none is given.
 */
package app.diagram

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import engine.DiagramEngine
import kotlinx.coroutines.delay
import ir.SourceLanguage
import app.api.DiagramSnapshot
import config.RenderConfig

@Composable
public fun DiagramView(
  source: String,
  theme: RenderConfig = RenderConfig.default(),
  modifier: Modifier = Modifier,
  zoomEnabled: Boolean = false,
  presentationMode: DiagramMode? = DiagramMode.Auto,
  languageHint: SourceLanguage? = null,
  sessionKey: Any? = null,
) {
  val diagramState = rememberDiagramRenderState(
    source = source,
    theme = theme,
    languageHint = languageHint,
    sessionKey = sessionKey,
  )

  DiagramSurface(
    diagramState,
    modifier,
    zoomEnabled,
    presentationMode ?: DiagramMode.Auto,
  )
}

@Composable
public fun rememberDiagramRenderState(
  source: String,
  theme: RenderConfig = RenderConfig.default(),
  languageHint: SourceLanguage? = null,
  sessionKey: Any? = null,
): DiagramStateHolder {
  // The source only matters as a key when the language has to be detected from it.
  val detectionSource = if (languageHint == null) source else ""
  // With a hint, the second key never changes, so edits to source do not rerun detection.
  val resolvedLanguage = remember(languageHint, detectionSource) {
    languageHint ?: resolveLanguageHint(source)
  }
  val textMeasurer = rememberDiagramTextMeasurer()
  val session = remember { RenderSession() }
  val holder = remember { DiagramStateHolder(DiagramSnapshot.create(resolvedLanguage)) }
  // Closes the engine session when this composable leaves the composition.
  DisposableEffect(session) { onDispose { session.reset() } }

  LaunchedEffect(resolvedLanguage) {
    // Swaps in an empty snapshot for the new language only while there is no text; otherwise the
    // effect below publishes.
    if (holder.diagram.sourceLanguage != resolvedLanguage && source.isEmpty()) {
      holder.diagram = DiagramSnapshot.create(resolvedLanguage)
    }
  }

  // Any key change cancels the running block, including a pending delay, so during rapid edits
  // only the last change reaches finish.
  LaunchedEffect(source, resolvedLanguage, textMeasurer, theme, sessionKey) {
    val diagramSession = session.sessionFor(
      sessionKey = sessionKey,
      language = resolvedLanguage,
      source = source,
      textMeasurer = textMeasurer,
      config = theme,
    )
    // Read after sessionFor, because a rebuilt session clears source to empty, and then the whole
    // text is appended.
    val previousSource = session.source
    // For example, a previous source of "ab" and a new source of "abc" append just "c".
    if (source.length > previousSource.length) {
      diagramSession.appendText(source.substring(previousSource.length))
      holder.diagram = diagramSession.snapshotFlow().value
    } else {
      // A shorter source means sessionFor started a fresh session, so its empty snapshot replaces
      // the stale diagram until finish runs.
      if (source.length < previousSource.length) {
        holder.diagram = diagramSession.snapshotFlow().value
      }
    }
    // Recorded so that the next sessionFor can check that the new text extends it.
    session.source = source
    // Publish the finished snapshot after a short pause.
    delay(120L)
    holder.diagram = diagramSession.finish()
  }

  return holder
}

public fun resolveLanguageHint(source: CharSequence): SourceLanguage {
  // Falls back to Unknown when detection finds no language.
  return DiagramEngine.detect(source).language ?: SourceLanguage.Unknown
}
