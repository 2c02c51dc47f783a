/*
 * Maps each request line to itself, unchanged, as a character sequence.
 */
package fleet.reporting.fus.impl

object RequestLineText : (String) -> CharSequence {
    override fun invoke(line: String): CharSequence = line
}
