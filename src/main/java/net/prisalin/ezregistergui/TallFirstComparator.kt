/*
 * Sorts groups by how many entries of the shared EZRegisterGUI.registeredRegisters map name them.
 */
package net.prisalin.ezregistergui

import java.util.Comparator

import kotlin.Pair

// Descending by the number of registers belonging to each group
class TallFirstComparator : Comparator<Pair<String, EZRegisterGUI.GroupEntry>> {
    override fun compare(a: Pair<String, EZRegisterGUI.GroupEntry>, b: Pair<String, EZRegisterGUI.GroupEntry>): Int {
        // Each comparison scans the whole registry once per argument.
        val thisGroupRegAComp = EZRegisterGUI.registeredRegisters.filterTo(mutableMapOf()) { it.value.group == a.first }
        val thisGroupRegBComp = EZRegisterGUI.registeredRegisters.filterTo(mutableMapOf()) { it.value.group == b.first }
        // Swapping b and a puts larger counts first.
        return compareValues(thisGroupRegBComp.size, thisGroupRegAComp.size)
    }
}
