/*
 * Lists the diagram kinds, covering UML-style diagrams, data formats such as Json and Yaml, and
 * charts.
 */
package diagram.render

enum class DiagramType {
    Sequence,
    Class,
    State,
    Component,
    Usecase,
    Activity,
    Object,
    Deployment,
    Erd,
    Mindmap,
    Wbs,
    Json,
    Yaml,
    Network,
    Gantt,
    Timing,
    Salt,
    Archimate,
    C4,
    Ditaa,
    Pie,
    BarChart,
    LineChart,
    ScatterChart,
}
