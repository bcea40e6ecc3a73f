/*
 * Sorts group entries so the largest minBoxWidth comes first.
 */
package net.prisalin.ezregistergui

import java.util.Comparator

import kotlin.Pair

class WideFirstComparator : Comparator<Pair<String, EZRegisterGUI.GroupEntry>> {
    /**
     * With b compared before a, a width of 5 sorts ahead of 3.
     */
    override fun compare(a: Pair<String, EZRegisterGUI.GroupEntry>, b: Pair<String, EZRegisterGUI.GroupEntry>) =
        compareValues(b.second.minBoxWidth, a.second.minBoxWidth)
}
