/*
 * Increment and add for atomic Int and Long references, each done as one atomic update function.
 */
package fleet.util

import fleet.multiplatform.shims.AtomicRef

fun AtomicRef<Int>.incrementAndGet(): Int = addAndGet(1)

fun AtomicRef<Int>.addAndGet(delta: Int): Int = updateAndGet { it + delta }

fun AtomicRef<Long>.getAndIncrement(): Long = getAndUpdate { it + 1 }
