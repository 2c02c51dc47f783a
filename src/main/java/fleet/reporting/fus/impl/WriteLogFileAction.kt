package fleet.reporting.fus.impl

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption

import kotlin.text.Charsets

// Writes the target URL as the first line, followed by the pending lines
internal class WriteLogFileAction(private val file: Path, private val sendUrl: String, private  val linesToSend: List<String>) : () -> Path {
    override fun invoke(): Path {
        val linesToSend: List<String> = mutableListOf(sendUrl) + linesToSend
        // Only WRITE is passed, so the file must already exist; the URL goes first.
        return Files.write(file, linesToSend, Charsets.UTF_8, StandardOpenOption.WRITE)
    }
}
