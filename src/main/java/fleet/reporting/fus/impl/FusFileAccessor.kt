/*
 * Appends event strings to a log file under ownDir, switches to a fresh file once files are handed
 * off for sending, and deletes files older than seven days. One mutex serializes all three
 * operations, so currentFile is only read or changed under the lock. A write creates a file
 * lazily, prepareFilesForSend clears currentFile so the next write starts a new one, and cleanup
 * skips the current file.
 */
package fleet.reporting.fus.impl

import fleet.preferences.TracingConfigProperties
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import kotlin.io.path.listDirectoryEntries
import kotlin.time.Duration.Companion.days
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.datetime.Clock
import kotlinx.datetime.format
import kotlinx.datetime.format.DateTimeComponents

internal class FusFileAccessor(private val ownDir: Path) {
    private var currentFile: Path? = null
    private val maxFileAgeMs = 7.days.inWholeMilliseconds
    private val mutex = Mutex()

    init {
        if (TracingConfigProperties.fusTestingMode) {
            FusEventMerger.logger.warn { "Fus directory: $ownDir" }
        }
    }

    suspend fun writeEvent(event: String): Unit =
        mutex.withLock {
            runInterruptible(Dispatchers.IO) {
                // This is null after construction and after prepareFilesForSend, so the first
                // write after either creates a new file.
                if (currentFile == null) {
                    currentFile = generateNewFile(ownDir)
                }

                Files.writeString(currentFile!!, event, StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.APPEND)
            }
        }

    suspend fun prepareFilesForSend(cc: suspend (List<Path>) -> Unit): Unit =
        mutex.withLock {
            // If listing fails, cc is not called; otherwise cc runs while the lock is still held.
            runCatching {
                runInterruptible(Dispatchers.IO) {
                    // Clearing this before listing means no listed file is appended to afterwards.
                    currentFile = null

                    ownDir.listDirectoryEntries().filter { Files.isRegularFile(it) }
                }
            }.onSuccess { cc(it) }
        }

    suspend fun cleanupOldFiles(): Unit =
        mutex.withLock {
            runInterruptible(Dispatchers.IO) {
                val oldestAcceptable = System.currentTimeMillis() - maxFileAgeMs

                // Any I/O failure silently stops the cleanup, leaving the remaining files in
                // place.
                runCatching {
                    Files.list(ownDir).use { files ->
                        // the file currently being written to is never removed
                        files.filter { it != currentFile }
                            .forEach {
                                if (Files.getLastModifiedTime(it).toMillis() < oldestAcceptable) {
                                    Files.deleteIfExists(it)
                                }
                            }
                    }
                }
            }
        }

    private fun generateNewFile(dir: Path): Path {
        Files.createDirectories(dir)

        // createTempFile inserts a unique part between prefix and suffix, so two files made in the
        // same second don't collide.
        return Files.createTempFile(dir, "stats" + Clock.System.now().format(fileTimeFormatter), ".json.log")
    }

    companion object {
        private val fileTimeFormatter = DateTimeComponents.Format {
            hour()
            minute()
            second()
        }
    }
}
