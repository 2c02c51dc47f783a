package fleet.util.channels

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ChannelResult
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel

/**
 * Both ends of one channel, so the sending side can be handed out without the receiving one.
 */
fun <T> channels(capacity: Int): Pair<SendChannel<T>, ReceiveChannel<T>> =
  Channel<T>(capacity).let { it to it }

/**
 * A failed trySend on an open channel means its buffer is full.
 */
val ChannelResult<*>.isFull: Boolean get() = isFailure && !isClosed
