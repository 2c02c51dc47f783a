package fleet.multiplatform.shims

/**
 * On the JVM the shared atomic reference is the JDK's own.
 */
typealias AtomicRef<T> = java.util.concurrent.atomic.AtomicReference<T>
