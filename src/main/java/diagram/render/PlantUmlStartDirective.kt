package diagram.render

/**
 * Pairs a diagram [kind] with the [closingDirective] that ends its block.
 *
 * @property kind             the diagram type this directive opens
 * @property closingDirective the directive that must close the diagram block
 */
data class PlantUmlStartDirective(val kind: DiagramType, val closingDirective: String)
