/*
 * Switches the overlay on by command, then off and on again by key, and checks that nothing is
 * drawn while it is off. Each key line is followed by a tick.
 */
package net.prisalin.ezregistergui

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class OverlayTest {
    @Test
    fun commandAndKeySwitchTheOverlay() {
        Client.run("/ezconfig breakToSelect false", "/ezregister r 1")
        assertTrue(Client.run("hud").isEmpty())
        assertEquals(listOf("Rendering enabled"), Client.say("/eztoggle"))
        assertEquals(mapOf("r" to "0"), Client.values())
        assertEquals(listOf("Rendering disabled"), Client.say("key toggle", "tick"))
        assertTrue(Client.run("hud").isEmpty())
        assertEquals(listOf("Rendering enabled"), Client.say("key toggle", "tick"))
    }
}
