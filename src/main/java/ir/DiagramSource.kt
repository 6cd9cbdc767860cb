package ir

/** Any parsed diagram IR that a snapshot can carry. */
interface DiagramSource
