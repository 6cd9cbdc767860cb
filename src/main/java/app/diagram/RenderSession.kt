package app.diagram

import engine.DiagramEngine
import ir.SourceLanguage
import app.api.DiagramSession
import text.TextMeasurer
import config.RenderConfig
import kotlin.text.startsWith

internal class RenderSession {
  var source: String = ""
  private var cachedSessionKey: Any? = null
  private var languageHint: SourceLanguage? = null
  private var textMeasurer: TextMeasurer? = null
  private var config: RenderConfig? = null
  private var snapshot: DiagramSession? = null
  fun layoutFor(
    sessionKey: Any?,
    language: SourceLanguage,
    source: String,
    textMeasurer: TextMeasurer,
    config: RenderConfig,
  ): DiagramSession {
    // The session is reused only if nothing that affects layout changed and the new source extends
    // the text already fed to it.
    if (snapshot != null &&
      cachedSessionKey == sessionKey &&
      languageHint == language &&
      this.textMeasurer === textMeasurer &&
      this.config == config &&
      source.startsWith(this.source)
    ) {
      return snapshot!!
    }

    reset()
    // The new session has consumed no text yet, so the caller appends the whole source as growth.
    this.source = ""
    cachedSessionKey = sessionKey
    languageHint = language
    this.textMeasurer = textMeasurer
    this.config = config
    return DiagramEngine.createSession(
      language,
      config,
      textMeasurer = textMeasurer,
    ).also {
      snapshot = it
    }
  }

  /**
   * Leaves languageHint and textMeasurer set; the null snapshot alone forces a rebuild on the next
   * layoutFor.
   */
  fun reset() {
    snapshot?.close()
    snapshot = null
    cachedSessionKey = null
    config = null
  }
}
