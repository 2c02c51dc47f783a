/*
 * Deletes the given file when invoked; throws if deletion fails.
 */
package fleet.reporting.fus.impl

import java.nio.file.Files
import java.nio.file.Path

internal class DeleteFileAction(private val file: Path) : () -> Unit {
    override fun invoke() {
        Files.delete(file)
    }
}
