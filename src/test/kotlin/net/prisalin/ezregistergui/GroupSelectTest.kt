/*
 * Selects groups with the next-group key and with a right click on a group's box, and reads the
 * selection back through /ezgroup.
 */
package net.prisalin.ezregistergui

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class GroupSelectTest {
    private fun hud() = Client.run("hud")

    @Test
    fun nextGroupKeyAndRightClickSelectTheCurrentGroup() {
        Client.run("/ezconfig breakToSelect false", "/ezgroup k1", "/ezregister k 1", "/ezgroup k2", "/ezregister l 1")
        Client.enable()
        // A text line of exactly four words that ends in k1 is that group's name with its HUD x
        // and y. Doubling them gives mouse coordinates.
        val boxes = hud().filter { it.startsWith("text ") && it.split(' ').size == 4 && it.endsWith("k1") }
        Client.say("key nextgroup", "tick")
        assertTrue(Client.say("/ezgroup").single().startsWith("Currently selected group: "))
        val x = boxes.single().split(' ')[1].toInt() * 2
        val y = boxes.single().split(' ')[2].toInt() * 2
        Client.run("screen", "mouse ${x + 4} ${y + 30}", "click 1", "release 1", "screen close")
        assertEquals(listOf("Currently selected group: k1"), Client.say("/ezgroup"))
        assertTrue(hud().any { it.startsWith("fill ") && it.endsWith("#66303030") })
        Client.say("key nextgroup", "tick")
        assertEquals(listOf("Currently selected group: k2"), Client.say("/ezgroup"))
        Client.say("/ezgroup default toggle", "key nextgroup", "tick")
        // With the default group hidden, the next group after k2 wraps round to k1.
        assertEquals(listOf("Currently selected group: k1"), Client.say("/ezgroup"))
    }
}
