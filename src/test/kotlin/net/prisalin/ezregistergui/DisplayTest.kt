/*
 * Reads a register's value as the HUD draws it after the display base and the digit separator are
 * changed, either globally or for one group. Lamps are laid with Client.lamps, and each register
 * is pinned to the player's position. show applies settings and then reads the rows back.
 */
package net.prisalin.ezregistergui

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class DisplayTest {
    private fun show(vararg lines: String): Map<String, String> {
        Client.run(*lines)
        return Client.values()
    }

    @Test
    fun displayBaseAndSeparatorChangeEveryGroupOrOne() {
        Client.lamps(0, 64, 0, "1011")
        Client.run("/ezconfig breakToSelect false", "tp 0 64 0", "/ezregister r 4", "/ezgroup g", "/ezregister s 4")
        Client.enable()
        Client.run("tick")
        assertEquals(mapOf("r" to "0b1011", "s" to "0b1011"), show("/ezconfig displayBase bin"))
        assertEquals(mapOf("r" to "0b10 11", "s" to "0b10 11"), show("/ezconfig separator 2"))
        // Signed reads the four digits 1011 in two's complement, 11 - 16 = -5. It applies only to
        // the default group, which holds r.
        assertEquals(mapOf("r" to "-5", "s" to "0b10 11"), show("/ezgroup default displayBase signed"))
        assertEquals(mapOf("r" to "-5", "s" to "11"), show("/ezgroup g separator 0", "/ezgroup g displayBase 10"))
    }

    @Test
    fun everyBaseFormatsTheValue() {
        Client.lamps(5, 64, 0, "0111")
        Client.run("/ezconfig breakToSelect false", "tp 5 64 0", "/ezgroup other", "/ezregister seven 4", "/ezconfig separator 0")
        Client.enable()
        Client.run("tick")
        val shown = listOf("hex", "oct", "3", "15", "signed").map { show("/ezgroup other displayBase $it")["seven"] }
        // Seven is 0111. In base 3 it is 2·3 + 1, drawn with its radix as 3:21, and as a signed
        // four-digit value it stays positive.
        assertEquals(listOf("0x7", "0o7", "3:21", "15:7", "7"), shown)
    }

    @Test
    fun unknownBaseIsRefused() {
        assertEquals(listOf("Could not parse command: Invalid mode"), Client.say("/ezconfig displayBase twelve"))
        assertEquals(listOf("Could not parse command: Invalid mode"), Client.say("/ezgroup default displayBase 17"))
    }
}
