/*
 * Checks the world markers drawn in a render pass: name labels, value labels, digit indicators and
 * trigger marks, for all registers or only for the current group's. Each render prints its labels
 * in order and then one count of quads.
 */
package net.prisalin.ezregistergui

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class MarkerTest {
    @Test
    fun markersShowRegistersValuesIndicatorsAndTriggers() {
        Client.lamps(0, 64, 0, "11")
        // near reads its two lit lamps as 3. far, made at a spot with no lamps, reads 0, and its
        // group is the one left selected.
        Client.run("/ezconfig breakToSelect false", "tp 0 64 0", "/ezregister near 2", "/ezgroup far", "tp 0 64 30", "/ezregister far 2")
        Client.enable()
        Client.run("tick")
        assertEquals(listOf("quads 0"), Client.run("render"))
        assertEquals(listOf("Displaying world markers"), Client.say("/ezconfig markers"))
        assertEquals(listOf("label near", "label far", "quads 0"), Client.run("render"))
        Client.run("/ezconfig markers values", "/ezconfig markers indicators", "/ezconfig markers scale 2")
        assertEquals(listOf("label near", "label 3", "label far", "label 0", "quads 12"), Client.run("render"))
        Client.run("/ezconfig markers currentGroup", "/ezserial trigger start rising")
        assertEquals(listOf("label far", "label 0", "quads 7"), Client.run("render"))
        // a register whose group is gone is left out, and an owner removed with its group takes its extensions
        Client.run("/ezconfig markers currentGroup", "/ezgroup far remove")
        assertEquals(listOf("label near", "label 3", "quads 7"), Client.run("render"))
        Client.run("/ezregister ext 2", "/eztool append near ext", "/ezgroup default remove withRegs")
        assertEquals(listOf("quads 1"), Client.run("render"))
    }
}
