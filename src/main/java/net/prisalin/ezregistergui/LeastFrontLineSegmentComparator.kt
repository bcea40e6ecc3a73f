package net.prisalin.ezregistergui

import java.util.Comparator

// Ascending by the third element of each entry
class LeastFrontLineSegmentComparator : Comparator<IntArray> {
    /**
     * Each array needs at least three elements, or indexing throws. Equal third elements compare
     * as zero.
     */
    override fun compare(a: IntArray, b: IntArray) = compareValues(a[2], b[2])
}
