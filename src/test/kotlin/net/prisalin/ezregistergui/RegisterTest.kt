/*
 * Registers rows of redstone components, either by breaking a block or from the player's position,
 * and checks the value the HUD shows for each. Lamps are laid two blocks apart going down, and the
 * top digit is the most significant.
 */
package net.prisalin.ezregistergui

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test

class RegisterTest {
    @Test
    fun breakingTheMostSignificantDigitRegistersTheRow() {
        Client.lamps(0, 64, 0, "1011")
        assertEquals(listOf("Break block to register r", "Select the most significant bit"), Client.say("/ezregister r 4"))
        // attack waits out the selection cooldown. Breaking the top lamp of 1011 then registers r,
        // read as 8 + 2 + 1 = 11.
        assertEquals(listOf("Registered r at position 0 64 0"), Client.attack(0, 64, 0))
        Client.enable()
        Client.run("tick")
        assertEquals("11", Client.values()["r"])
    }

    @Test
    fun leastSignificantSelectionAndPlayerPositionStoreTheMostSignificantDigit() {
        Client.lamps(10, 64, 0, "110")
        Client.run("/ezconfig selectMSB false", "/ezregister low 3")
        // With selectMSB off, the lowest of the three lamps is broken, yet the value 6 read later
        // is 110 taken from y 64 downwards.
        assertEquals(listOf("Registered low at position 10 60 0"), Client.attack(10, 60, 0))
        Client.run("/ezconfig selectMSB true", "/ezconfig breakToSelect false", "tp 10 64 0")
        assertEquals(listOf("Registered here at position 10 64 0"), Client.say("/ezregister here 2"))
        Client.run("/ezconfig breakToSelect true")
        Client.enable()
        Client.run("tick")
        assertEquals("6", Client.values()["low"])
        assertEquals("3", Client.values()["here"])
    }

    @Test
    fun digitsAreReadFromLitPoweredAndPowerStatesInvertedAndInTheirBase() {
        Client.run(
            "block 20 64 0 repeater powered=true", "block 20 64 1 repeater powered=false",
            "block 21 64 0 redstone_wire power=15", "block 21 64 1 redstone_wire power=1",
            "block 22 64 0 redstone_wire power=9", "block 22 64 1 stone",
            "/ezconfig breakToSelect false",
            "tp 20 64 0", "/ezregister inv 2 true 0 0 1",
            "tp 21 64 0", "/ezregister hex 2 false 0 0 1 16",
            "tp 22 64 0", "/ezregister ter 2 false 0 0 1 3",
            "/ezconfig breakToSelect true"
        )
        Client.enable()
        Client.run("tick")
        val values = Client.values()
        // The inverted repeaters, powered then unpowered, give 01 = 1. Wire powers 15 and 1 are
        // hex digits, 15·16 + 1 = 241. In base 3, 6 = 2·3 + 0, so the power-9 wire reads as the
        // digit 2 and the stone as 0.
        assertEquals("1", values["inv"])
        assertEquals("241", values["hex"])
        assertEquals("6", values["ter"])
    }

    @Test
    fun namesWithColonsAreRefusedAndMoreThan64BitsWarn() {
        assertEquals(listOf("Invalid character in register name: ':'"), Client.say("/ezregister \"a:b\" 4"))
        assertFalse(Client.values().containsKey("a:b"))
        // Thirty-two hex digits need 32·4 = 128 bits, more than the 64 supported, so registration
        // warns first.
        assertEquals("Warning! Specified number of 32 digits combined with radix of 16 requires 128 bits of memory which is higher than currently supported (64)",
            Client.say("/ezregister wide 32 false 0 -2 0 16").first())
    }
}
