/*
 * Small shared checks and defaults that the Args classes and the plug-in's roles call. A failed
 * check throws, carrying the code that the plug-in hands back to the page.
 */
package unnamed

object ExportErrors {
    @JvmStatic fun report(code: String): Nothing = throw IllegalArgumentException(code)
    @JvmStatic fun reportInvalid(code: String): Nothing = throw IllegalArgumentException(code)
    @JvmStatic fun reportFailure(message: String): Nothing = throw IllegalStateException(message)
    @JvmStatic fun error(message: String): Nothing = throw IllegalStateException(message)
}

object StringUtils {
    @JvmStatic fun isBlank(value: CharSequence?): Boolean = value == null || value.isBlank()
}

object ListDefaults {
    @JvmStatic fun <T> emptyList(): List<T> = kotlin.collections.emptyList()
}

object MapUtils {
    @JvmStatic fun <K, V> emptyMap(): Map<K, V> = kotlin.collections.emptyMap()

    @JvmStatic fun <K, V> plus(first: Map<out K, V>, second: Map<out K, V>): Map<K, V> = first + second
}

object CollectionUtils {
    @JvmStatic fun collectionSizeOrDefault(values: Iterable<*>, default: Int): Int =
        if (values is Collection<*>) values.size else default
}

object CollectionFilters {
    @JvmStatic fun <T> distinct(values: Iterable<T>): List<T> = values.distinct()
}
