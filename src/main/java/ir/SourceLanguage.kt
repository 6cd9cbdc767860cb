package ir

/** The dialect a diagram source is written in. */
enum class SourceLanguage { Mermaid, PlantUml, Unknown }
