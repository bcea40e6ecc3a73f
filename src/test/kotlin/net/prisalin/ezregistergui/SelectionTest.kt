/*
 * Switches how a register position is selected and sets the template that /ezregister uses when it
 * gets no digit arguments. Each reply names the mode now in use.
 */
package net.prisalin.ezregistergui

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class SelectionTest {
    @Test
    fun selectionSettingsAndTheTemplate() {
        assertEquals(listOf("Using your position to select position"), Client.say("/ezconfig breakToSelect"))
        assertEquals(listOf("Breaking a block to select position"), Client.say("/ezconfig breakToSelect true"))
        assertEquals(listOf("Picking the least significant bit during position selection"), Client.say("/ezconfig selectMSB"))
        assertEquals(listOf("Picking the most significant bit during position selection"), Client.say("/ezconfig selectMSB true"))
        assertEquals(listOf("Updated template properties", " Digits = 2\n Inverted = true\n Spacing = 1 0 0\n Radix = 3"),
            Client.say("/ezconfig template set 2 true 1 0 0 3"))
        // /ezregister t has no digit arguments, so it takes the template set just before: two
        // digits along x, inverted, in base 3.
        Client.run("block 0 64 0 redstone_lamp lit=true", "block 1 64 0 redstone_lamp", "/ezconfig breakToSelect false", "tp 0 64 0", "/ezregister t")
        Client.enable()
        Client.run("tick")
        assertEquals("2", Client.values()["t"])
        assertEquals(listOf("Set the default template properties", " Digits = 8\n Inverted = false\n Spacing = 0 -2 0\n Radix = 2"),
            Client.say("/ezconfig template reset"))
    }
}
