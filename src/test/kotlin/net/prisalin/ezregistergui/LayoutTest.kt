/*
 * Checks where each auto-fit mode, the scale, the padding and the spacing place the group boxes,
 * judged by the x of each group's drawn name. nameX applies commands, draws one frame and keeps
 * the name texts of the three groups made here. The default group's name is the empty string.
 */
package net.prisalin.ezregistergui

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class LayoutTest {
    /** The left x of each group's name, in drawing order */
    private fun nameX(vararg lines: String): Map<String, Int> {
        Client.run(*lines)
        // Names are drawn 3 to the right of their box, so subtracting 3 gives the box's left edge,
        // for example a name at 13 for a box at 10.
        return Client.run("hud").filter { it.startsWith("text ") }.map { it.split(' ', limit = 4) }
            .filter { it[3] in setOf("", "tall", "wide") }.associate { it[3] to it[1].toInt() - 3 }
    }

    @Test
    fun fitModesPlaceTheBoxesInTheirOrder() {
        Client.run("/ezconfig breakToSelect false", "/ezregister a 1", "/ezgroup tall", "/ezregister b 1", "/ezregister c 1",
            "/ezregister d 1", "/ezgroup wide", "/ezregister a_very_long_register_name 1")
        Client.enable()
        // In the default mode the boxes are 74 apart in drawing order: the default group at 10,
        // tall at 84 and wide at 158.
        assertEquals(mapOf("" to 10, "tall" to 84, "wide" to 158), nameX("hud"))
        assertEquals(mapOf("" to 269, "tall" to 195, "wide" to 10), nameX("/ezconfig gui fit new"))
        assertEquals(mapOf("" to 195, "tall" to 269, "wide" to 10), nameX("/ezconfig gui fit wide"))
        assertEquals(mapOf("" to 84, "tall" to 10, "wide" to 158), nameX("/ezconfig gui fit tall"))
        assertEquals(mapOf("" to 195, "tall" to 269, "wide" to 10), nameX("/ezconfig gui fit tight"))
        // At scale 2 the wide group is put back at the left edge, x 10, rather than after tall.
        assertEquals(mapOf("" to 10, "tall" to 84, "wide" to 10), nameX("/ezconfig gui fit old", "/ezconfig gui scale 2"))
        assertEquals(mapOf("" to 1, "tall" to 77, "wide" to 1), nameX("/ezconfig gui padding 1 2 3 4", "/ezconfig gui spacing 7 8"))
        // without auto-fit a new scale keeps each box where it was on the screen
        assertEquals(200, nameX("/ezgroup tall setPos 100 50", "/ezconfig gui scale 1")["tall"])
    }

    @Test
    fun namesAndOpacityChangeWhatIsDrawn() {
        Client.run("/ezconfig breakToSelect false", "/ezgroup named", "/ezregister n 1")
        Client.enable()
        assertTrue(Client.run("hud").any { it.endsWith(" named") })
        assertEquals(listOf("No longer displaying group names"), Client.say("/ezconfig gui names"))
        assertFalse(Client.run("hud").any { it.endsWith(" named") })
        Client.run("/ezconfig gui names", "/ezconfig gui opacity 1")
        assertTrue(Client.run("hud").any { it.startsWith("fill ") && it.endsWith(" #FF303030") })
    }
}
