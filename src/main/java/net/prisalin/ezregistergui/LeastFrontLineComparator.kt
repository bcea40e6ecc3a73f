/*
 * Sorts group entries from widest to narrowest minBoxWidth.
 */
package net.prisalin.ezregistergui

import java.util.Comparator

import kotlin.Pair

class LeastFrontLineComparator : Comparator<Pair<String, EZRegisterGUI.GroupEntry>> {
    /**
     * Passing b before a reverses the order, and equal widths return 0.
     */
    override fun compare(a: Pair<String, EZRegisterGUI.GroupEntry>, b: Pair<String, EZRegisterGUI.GroupEntry>) =
        compareValues(b.second.minBoxWidth, a.second.minBoxWidth)
}
