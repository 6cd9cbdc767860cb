package ir

/**
 * A class diagram: classes with their members, the relations between them, notes, namespaces and
 * the `cssClass` assignments. Relations are oriented so that the end with a head is [ClassRelation.to].
 * [options] holds the style keys that PlantUML's `skinparam` lines and `<style>` blocks set.
 */
data class ClassIR(
    val nodes: List<ClassNode> = emptyList(),
    val relations: List<ClassRelation> = emptyList(),
    val notes: List<ClassNote> = emptyList(),
    val classDefs: List<ClassDef> = emptyList(),
    val namespaces: List<ClassNamespace> = emptyList(),
    val options: ClassOptions = ClassOptions(),
) : DiagramSource

/** Style keys such as `plantuml.class.style.class.fill`, mapped to the values set. */
data class ClassOptions(val styleMap: Map<String, String> = emptyMap())

data class ClassNode(
    val id: NodeId,
    val name: String,
    val stereotype: String? = null,
    val generic: String? = null,
    val cssClass: String? = null,
    val members: List<ClassMember> = emptyList(),
)

/** An attribute, or a method when [isMethod]; [type] is the attribute's type or the method's return type. */
data class ClassMember(
    val visibility: Visibility,
    val isMethod: Boolean,
    val name: String,
    val parameters: List<ClassParameter> = emptyList(),
    val type: String? = null,
    val isStatic: Boolean = false,
    val isAbstract: Boolean = false,
)

data class ClassParameter(val name: String, val type: String? = null)

enum class Visibility { Public, Private, Protected, Package }

/** The kinds of relation, by the head drawn at the [ClassRelation.to] end and the line. */
enum class RelationKind { Inheritance, Realization, Composition, Aggregation, Association, Dependency, Link, DashedLink }

/** [fromLabel] and [toLabel] are the cardinalities written beside [from] and [to]. */
data class ClassRelation(
    val kind: RelationKind,
    val from: NodeId,
    val to: NodeId,
    val fromLabel: String? = null,
    val toLabel: String? = null,
    val label: NodeLabel? = null,
) {
    companion object {
        /**
         * The relation written `left .. right`: heads draw at the route's end only, so when the
         * left end is the marked one the relation runs right to left; each multiplicity stays with
         * the class it is written beside.
         */
        fun written(
            kind: RelationKind,
            left: NodeId,
            right: NodeId,
            leftCard: String,
            rightCard: String,
            label: NodeLabel?,
            marksLeft: Boolean,
        ): ClassRelation = if (marksLeft) {
            // With marksLeft, `A <|-- B` where "1" is written by A and "*" by B gives from B to A,
            // fromLabel "*" and toLabel "1", so the head draws at A. Empty cardinalities become
            // null.
            ClassRelation(kind, right, left, rightCard.ifEmpty { null }, leftCard.ifEmpty { null }, label)
        } else {
            ClassRelation(kind, left, right, leftCard.ifEmpty { null }, rightCard.ifEmpty { null }, label)
        }
    }
}

/** A note, attached to the class [classId] when it names one, on its [side] when one is named. */
data class ClassNote(val label: NodeLabel, val classId: NodeId? = null, val side: Side? = null)

/** `cssClass "A,B" name`: the comma list of class ids that take the style class [className]. */
data class ClassDef(val nodeIds: String, val className: String)

/** A namespace or package; [children] are the ones nested in it. */
data class ClassNamespace(val name: String, val classIds: List<NodeId>, val children: List<ClassNamespace> = emptyList())
