/*
 * Caches one engine DiagramSession across recompositions and hands back the same session while the
 * inputs still match. If they differ, it closes that session and starts a new one with cleared
 * text.
 */
package app.diagram

import engine.DiagramEngine
import ir.SourceLanguage
import app.api.DiagramSession
import text.TextMeasurer
import config.RenderConfig

internal class RenderSession {
  /**
   * Text already fed into the current session; the caller updates it after each feed.
   */
  var source: String = ""
  private var cachedSessionKey: Any? = null
  private var language: SourceLanguage? = null
  private var textMeasurer: TextMeasurer? = null
  private var config: RenderConfig? = null
  private var session: DiagramSession? = null
  fun sessionFor(
    sessionKey: Any?,
    language: SourceLanguage,
    source: String,
    textMeasurer: TextMeasurer,
    config: RenderConfig,
  ): DiagramSession {
    // Reuse needs the same key, language and config, the identical measurer instance, and new text
    // that extends the fed text; "abc" after "ab" reuses, "ax" rebuilds.
    if (session != null &&
      cachedSessionKey == sessionKey &&
      this.language == language &&
      this.textMeasurer === textMeasurer &&
      this.config == config &&
      source.startsWith(this.source)
    ) {
      return session!!
    }

    reset()
    // Cleared so the caller appends the whole new source to the fresh session.
    this.source = ""
    cachedSessionKey = sessionKey
    this.language = language
    this.textMeasurer = textMeasurer
    this.config = config
    return DiagramEngine.createSession(
      language,
      config,
      textMeasurer = textMeasurer,
    ).also {
      session = it
    }
  }

  /**
   * Leaves language and textMeasurer set; the null session alone forces a rebuild on the next
   * sessionFor.
   */
  fun reset() {
    session?.close()
    session = null
    cachedSessionKey = null
    config = null
  }
}
