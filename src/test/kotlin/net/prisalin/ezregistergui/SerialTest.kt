/*
 * Checks serial monitors, which shift one digit read from a single block into their value each
 * period. They can be paused and resumed by command, by key or by the edge of a trigger block.
 */
package net.prisalin.ezregistergui

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Test

class SerialTest {
    private fun serial() = Client.values()["s"]

    @Test
    fun aSerialMonitorShiftsInOneDigitEachPeriodUntilPaused() {
        Client.run("/ezconfig breakToSelect false", "block 0 64 0 redstone_lamp lit=true", "tp 0 64 0")
        assertEquals(listOf("Registering serial monitor", "Registered s at position 0 64 0"), Client.say("/ezserial register s 2 4"))
        Client.enable()
        Client.run("tick")
        assertEquals("1", serial())
        Client.run("block 0 64 0 redstone_lamp lit=false", "tick 2")
        // An unlit lamp shifts in a 0, so 1 becomes 10 = 2 after one two-tick period.
        assertEquals("2", serial())
        assertEquals(listOf("Paused serial processing"), Client.say("/ezserial stop", "tick 4"))
        assertEquals("2", serial())
        assertEquals(listOf("Resumed serial processing"), Client.say("key serialtoggle", "tick 2"))
        assertEquals("4", serial())
        Client.run("/ezserial toggle", "tick 2", "/ezserial start", "block 0 64 0 redstone_lamp lit=true", "tick 2")
        assertEquals("9", serial())
        Client.run("tick 8")
        // Four more lit periods shift ones into 1001, and only the last four digits stay: 1111 =
        // 15.
        assertEquals("15", serial())
    }

    @Test
    fun triggersPauseAndResumeOnTheirEdge() {
        Client.run("/ezconfig breakToSelect false", "block 3 64 0 redstone_lamp lit=true", "tp 3 64 0", "/ezserial register t 2 8")
        Client.run("block 4 64 0 lever", "tp 4 64 0", "/ezserial trigger stop rising", "/ezserial trigger start falling", "/ezserial start")
        Client.enable()
        Client.run("tick 2")
        // The lever's rising edge is the stop trigger, so the value read just after it stays the
        // same over four ticks until the falling edge starts processing again.
        Client.run("block 4 64 0 lever powered=true", "tick")
        val paused = Client.values()["t"]
        Client.run("tick 4")
        assertEquals(paused, Client.values()["t"])
        Client.run("block 4 64 0 lever powered=false", "tick 4")
        assertEquals(listOf("Removing trigger for serial processing stop"), Client.say("/ezserial trigger stop remove"))
        assertNotEquals(paused, Client.values()["t"])
    }
}
