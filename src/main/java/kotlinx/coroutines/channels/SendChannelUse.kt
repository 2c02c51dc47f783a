package kotlinx.coroutines.channels

/**
 * Runs the block with the channel and closes it afterwards, even when the block throws, so the
 * receiving side always sees the end of the stream.
 */
inline fun <E, R> SendChannel<E>.use(block: (SendChannel<E>) -> R): R =
  try {
    block(this)
  }
  finally {
    // close() is given no cause, so after a throw the receiver sees a normal end, not the failure.
    close()
  }
