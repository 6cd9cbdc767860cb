package diagram.render

import draw.Color

/** An icon or emoji drawn before a label: its kind (`icon` or `emoji`), name and optional colour. */
data class LeadingVisualSpec(val kind: String, val name: String, val color: Color?)
