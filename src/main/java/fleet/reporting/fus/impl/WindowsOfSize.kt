/*
 * Lazily groups lines into batches capped by both line count and summed length; currentList and
 * sumLength seed the first batch.
 */
package fleet.reporting.fus.impl

// Splits the lines into batches limited both by item count and by total text length
internal fun Iterable<String>.windowsOfSize(maxTotalLength: Int, currentList: MutableList<String>, maxCount: Int, sumLength: Int): Sequence<List<String>> {
    var currentLength = sumLength
    return sequence {
        for (line in this@windowsOfSize) {
            val lineLength = line.length
            check(lineLength <= maxTotalLength) { "Too big reported item ${line.take(1000)}" }
            // With limits 10 and 3, lengths 4,4,2,1 give [4,4,2], then [1].
            if (currentList.size == maxCount || currentLength + lineLength > maxTotalLength) {
                check(currentList.isNotEmpty())
                yield(currentList)
                // The same list is cleared and refilled, so callers must copy each batch before
                // advancing.
                currentList.clear()
                currentLength = 0
            }
            currentList.add(line)
            currentLength += lineLength
        }
        if (currentList.isNotEmpty()) {
            yield(currentList)
        }
    }
}
