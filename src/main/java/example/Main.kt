package example

import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import app.diagram.DiagramView
import java.io.File

/** Shows the diagram in the file named on the command line. */
fun main(args: Array<String>) {
    // Throws when no file is named. The file is read whole before the window opens.
    val source = File(args.first()).readText()
    application {
        Window(onCloseRequest = ::exitApplication, title = args.first()) {
            DiagramView(source, zoomEnabled = true)
        }
    }
}
