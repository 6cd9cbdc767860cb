/*
 * Lists the diagram display modes: Auto, Embedded and Viewport.
 */
package app.diagram

enum class DiagramMode {
    Auto,
    Embedded,
    Viewport,
}
