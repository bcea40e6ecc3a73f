/*
 * Renames and removes registers and checks that removing everything must be entered twice. It also
 * checks that a register appended to another adds its digits to the owner's value.
 */
package net.prisalin.ezregistergui

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class RenameRemoveTest {
    @Test
    fun renameRemoveAndRemoveAllWithConfirmation() {
        // The two /ezremoveall lines clear whatever earlier tests left on the shared client: the
        // second one confirms the first.
        Client.run("/ezremoveall", "/ezremoveall", "/ezconfig breakToSelect false", "/ezregister a 1", "/ezregister b 1", "/ezregister c 1")
        Client.enable()
        assertEquals(listOf("Renaming register a to z"), Client.say("/ezrename a z"))
        assertEquals(listOf("Register named b already exists"), Client.say("/ezrename z b"))
        assertEquals(listOf("Could not find register named a"), Client.say("/ezrename a y"))
        assertEquals(listOf("Removed register b"), Client.say("/ezremove b"))
        assertEquals(listOf("z", "c"), Client.values().keys.toList())
        assertEquals(listOf("Reenter the command to confirm removal of all entries"), Client.say("/ezremoveall"))
        assertEquals(2, Client.values().size)
        assertEquals(listOf("Removed all registered entries"), Client.say("/ezremoveall"))
        assertEquals(0, Client.values().size)
    }

    @Test
    fun anAppendedRegisterFollowsItsOwner() {
        Client.lamps(0, 64, 5, "1")
        Client.lamps(1, 64, 5, "1")
        Client.run("/ezconfig breakToSelect false", "tp 0 64 5", "/ezregister base 1", "tp 1 64 5", "/ezregister ext 1")
        Client.run("/eztool append base ext", "/ezrename base owner")
        Client.enable()
        Client.run("tick")
        // The owner's lit digit followed by the appended lit digit reads 11 = 3, and the rename
        // keeps the link.
        assertEquals("3", Client.values()["owner"])
        assertEquals(listOf("Removing appended register (ext)", "Removed register ext"), Client.say("/ezremove ext"))
        Client.run("tick")
        assertEquals("1", Client.values()["owner"])
    }
}
