/*
 * The views under a root, depth first, as ScanTask walks them to find the single visible WebView.
 */
package unnamed

import android.view.View
import android.view.ViewGroup

interface SourceIterable : Iterable<Any?>

class ViewTreeSequence(private val root: View, kind: Byte) : SourceIterable {
    override fun iterator(): Iterator<Any?> {
        val views = ArrayList<View>()
        fun collect(view: View) {
            if (view !== root) views.add(view)
            if (view is ViewGroup) for (i in 0 until view.childCount) collect(view.getChildAt(i))
        }
        collect(root)
        return views.iterator()
    }
}

object Sequences {
    @JvmStatic
    fun filter(source: Iterable<Any?>, predicate: (Any?) -> Boolean): SourceIterable =
        object : SourceIterable {
            override fun iterator(): Iterator<Any?> = source.filter(predicate).iterator()
        }
}
