/*
 * Adapts a value sequence into a suspend block that pushes its running accumulation to a
 * collector, one element at a time.
 */
package unnamed

/**
 * Builds a collecting block that emits the first element of [source] and then, for every further
 * element, the result of [operation] applied to the previous emission and that element.
 */
fun runningReduceCollector(
    source: ValueSequence,
    operation: (Any?, Any?) -> Any?
): suspend (ValueCollector) -> Unit = { collector ->
    val iterator = source.iterator()
    if (iterator.hasNext()) {
        // An empty sequence emits nothing; with addition, [1, 2, 3] emits 1, then 3, then 6.
        var accumulator = iterator.next()
        collector.emit(accumulator)
        while (iterator.hasNext()) {
            accumulator = operation(accumulator, iterator.next())
            collector.emit(accumulator)
        }
    }
}
