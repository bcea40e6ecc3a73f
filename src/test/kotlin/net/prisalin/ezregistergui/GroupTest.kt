/*
 * Takes one group through creation, colouring, moving, renaming, hiding and removal, checking the
 * HUD draw lines and the chat replies at each step. Registers made after /ezgroup g1 land in g1,
 * so a stays in the default group while b and c follow g1.
 */
package net.prisalin.ezregistergui

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class GroupTest {
    private fun hud() = Client.run("hud")

    @Test
    fun groupsAreCreatedColouredMovedRenamedHiddenAndRemoved() {
        Client.run("/ezconfig breakToSelect false", "/ezregister a 1")
        assertEquals(listOf("Selected new group: g1"), Client.say("/ezgroup g1"))
        Client.run("/ezregister b 1", "/ezregister c 1")
        Client.enable()
        assertEquals(listOf("a", "b", "c"), Client.values().keys.toList())
        assertEquals(listOf("Assigned color red to group g1"), Client.say("/ezgroup g1 color red"))
        assertTrue(hud().contains("text 87 2 g1"))
        // The red colour shows as a full-opacity fill below the group's name.
        assertTrue(hud().contains("fill 83 9 154 11 #FFFF5555"))
        assertEquals("Invalid color: purple", Client.say("/ezgroup g1 color purple").single().substringBefore('\n'))
        assertEquals(listOf("Moved g1 group to 100, 120"), Client.say("/ezgroup g1 setPos 100 120"))
        assertTrue(hud().contains("text 103 112 g1"))
        assertEquals(listOf("Renaming group g1 to h1"), Client.say("/ezgroup g1 rename h1"))
        // Renaming keeps the position set before it, and the first register row is drawn 11 below
        // the name.
        assertTrue(hud().containsAll(listOf("text 103 112 h1", "text 103 123 b")))
        assertEquals(listOf("Group h1 is now hidden"), Client.say("/ezgroup h1 toggle"))
        assertEquals(listOf("a"), Client.values().keys.toList())
        Client.run("/ezgroup h1 toggle")
        // withRegs takes b and c along with h1, and onlyRegs then removes a. The last remove finds
        // no registers left, so nothing is drawn.
        assertEquals(listOf("Removing group h1 with its registers", "Removed 2 registers"), Client.say("/ezgroup h1 remove withRegs"))
        assertEquals(listOf("Removing registers of the default group", "Removed 1 registers"), Client.say("/ezgroup default remove onlyRegs"))
        assertEquals(listOf("Removing the default group without its registers"), Client.say("/ezgroup default remove"))
        assertEquals(emptyList<String>(), hud())
    }
}
