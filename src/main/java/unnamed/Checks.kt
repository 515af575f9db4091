/*
 * Small shared checks that the Args classes and the plug-in's roles call. A failed check throws,
 * carrying the code that the plug-in hands back to the page.
 */
package unnamed

object Errors {
    @JvmStatic fun reportInvalid(code: String): Nothing = throw IllegalArgumentException(code)
    @JvmStatic fun reportFailure(message: String): Nothing = throw IllegalStateException(message)
}

object StringUtils {
    @JvmStatic fun isBlank(value: CharSequence?): Boolean = value == null || value.isBlank()
}
