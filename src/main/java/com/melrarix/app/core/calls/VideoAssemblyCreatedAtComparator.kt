/*
 * Orders map entries by their VideoAssembly's createdAtMs, ignoring keys, so an ascending sort
 * puts the oldest assembly first; 100 sorts before 250.
 */
package com.melrarix.app.core.calls

internal class VideoAssemblyCreatedAtComparator : Comparator<Map.Entry<*, VideoAssembly>> {
    override fun compare(
        o1: Map.Entry<*, VideoAssembly>,
        o2: Map.Entry<*, VideoAssembly>
    ): Int = compareValues(o1.value.createdAtMs, o2.value.createdAtMs)
}
