/*
 * Example: elements 1, 2, 3 with initial 0 and addition yield 0, 1, 3, 6; an empty sequence yields
 * initial alone.
 */
package unnamed

/** Lazily yields [initial] and then every running result of [operation]. */
fun <T, R> Sequence<T>.scan(
    initial: R,
    operation: (acc: R, T) -> R
): Sequence<R> = sequence {
    yield(initial)
    var accumulator = initial
    for (element in this@scan) {
        accumulator = operation(accumulator, element)
        yield(accumulator)
    }
}
