/*
 * Tests the /eztool subcommands on registers read from lamp rows made by Client.lamps: reposition
 * moves every register by one register's offset, stack makes named copies, and append joins
 * registers into one value. Each test places lamps and defines registers. Positions come from tp
 * while breakToSelect is off and from an attacked block while it is on. Values are checked only
 * after Client.enable and a tick.
 */
package net.prisalin.ezregistergui

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class ToolTest {
    @Test
    fun repositionMovesEveryRegisterByThePivotsOffset() {
        Client.lamps(20, 64, 0, "11")
        Client.lamps(21, 64, 0, "10")
        Client.run("/ezconfig breakToSelect false", "tp 0 64 0", "/ezregister p 2", "tp 1 64 0", "/ezregister q 2", "tp 20 64 0")
        assertEquals(listOf("Repositioning registers to your current position in relation to p"), Client.say("/eztool reposition p"))
        Client.enable()
        Client.run("tick")
        // Repositioning by p shifted both registers by (20, 0, 0), keeping their one-block gap: p
        // now sits on the 11 row (3) and q on the 10 row (2).
        assertEquals("3", Client.values()["p"])
        assertEquals("2", Client.values()["q"])
        Client.run("/ezconfig breakToSelect true", "/eztool reposition q")
        assertEquals(listOf("Repositioning registers to selected block"), Client.attack(20, 64, 0))
        Client.run("/ezconfig breakToSelect false", "tick")
        // Selecting x 20 for q shifts everything by (19, 0, 0). q reads 11 as 3, and p lands at x
        // 19, where no lamps were placed, giving 0.
        assertEquals("0", Client.values()["p"])
        assertEquals("3", Client.values()["q"])
        Client.run("/ezconfig selectMSB false", "/ezconfig breakToSelect true", "/eztool reposition p")
        Client.attack(21, 62, 0)
        Client.run("/ezconfig breakToSelect false", "tick")
        // With selectMSB off, the attacked block at y 62 stands for p's lower bit, so its upper
        // bit sits at y 64 over the 10 row at x 21, read as 2.
        assertEquals("2", Client.values()["p"])
    }

    @Test
    fun stackMakesNumberedCopiesWithTheirExtensions() {
        Client.lamps(0, 64, 10, "1")
        Client.lamps(1, 64, 10, "1")
        Client.run("/ezconfig breakToSelect false", "tp 0 64 10", "/ezregister r07 1", "tp 1 64 10", "/ezregister e 1", "/eztool append r07 e")
        // decimalPadded keeps the two-digit width of r07, so three copies are named r08 to r10.
        assertEquals(listOf("Created registers r08:r10"), Client.say("/eztool stack r07 3 0 0 1 decimalPadded"))
        // r08 already exists from the stack above, so a second stack is refused rather than
        // overwriting it.
        assertEquals(listOf("Stacking operation would duplicate names (r08)"), Client.say("/eztool stack r07 1 0 0 1"))
        assertEquals(listOf("Invalid naming mode: bogus"), Client.say("/eztool stack r07 1 0 0 1 bogus"))
        assertEquals(listOf("Extension register cannot be stacked on its own"), Client.say("/eztool stack e 1 0 0 1"))
        // Alphabetical naming wraps after z, so the four copies of w are x, y, z and a, reported
        // as the range x:a.
        assertEquals(listOf("Created registers x:a"), Client.say("/ezregister w 1", "/eztool stack w 4 0 0 -1 alphabetical").takeLast(1))
        assertEquals(listOf("Created register 0xB"), Client.say("/ezregister 0xa 1", "/eztool stack 0xa 1 0 0 2 hexadecimalUpper").takeLast(1))
        // A name with no trailing number gets digits added, so ff gives ff1 and ff2.
        assertEquals(listOf("Created registers ff1:ff2"), Client.say("/ezregister ff 1", "/eztool stack ff 2 0 0 3 decimal 1 0 0").takeLast(1))
        Client.enable()
        Client.run("block 0 64 11 redstone_lamp lit=true", "block 1 64 11 redstone_lamp lit=true", "tick")
        // r08 lies one block along z, and a copy of its extension e was stacked with it, so the
        // two lit lamps at z 11 read as binary 11, which is 3.
        assertEquals("3", Client.values()["r08"])
    }

    @Test
    fun appendJoinsTwoRegistersOfTheSameRadixAndRemovingShrinksIt() {
        Client.lamps(0, 64, 20, "10")
        Client.lamps(1, 64, 20, "11")
        Client.lamps(2, 64, 20, "1")
        // lo covers the 11 row at x 1 and hi the 10 row at x 0. t3 and the serial register sr
        // serve only the refused appends below.
        Client.run("/ezconfig breakToSelect false", "tp 1 64 20", "/ezregister lo 2", "tp 0 64 20", "/ezregister hi 2", "/ezregister t3 2 false 0 -2 0 3", "/ezserial register sr 2 2")
        assertEquals(listOf("wtf bro"), Client.say("/eztool append hi hi"))
        assertEquals(listOf("The radix of both registers must be the same"), Client.say("/eztool append hi t3"))
        assertEquals(listOf("Serial registers are not supported for appending"), Client.say("/eztool append hi sr"))
        assertEquals(listOf("Appended lo to hi"), Client.say("/eztool append hi lo"))
        // lo already belongs to hi, so it cannot be appended to t3 as well.
        assertEquals(listOf("Cannot append already appended register"), Client.say("/eztool append t3 lo"))
        Client.run("tp 2 64 20", "/ezregister x2 1", "/eztool append hi x2")
        Client.enable()
        Client.run("tick")
        // hi's digits come first. Its 10, then lo's 11, then x2's 1 form binary 10111, which is
        // 23, and lo no longer shows a value of its own.
        assertEquals("23", Client.values()["hi"])
        assertEquals(null, Client.values()["lo"])
        Client.run("/ezprofile save ap", "/ezprofile append ap", "tick")
        // Saving the profile and loading it back with append keeps hi at 23 and adds no group
        // besides default.
        assertEquals(listOf("[tab] default"), Client.run("tab /ezgroup "))
        assertEquals("23", Client.values()["hi"])
        Client.run("/ezremove lo", "tick")
        // Removing lo drops its two digits from hi, leaving 10 and 1, binary 101, which is 5.
        assertEquals("5", Client.values()["hi"])
        // 32 more binary digits shift the owner's value by 2^32
        Client.lamps(3, 64, 20, "0".repeat(31) + "1")
        Client.run("tp 3 64 20", "/ezregister wide 32", "/eztool append hi wide", "tick")
        // hi's 101 followed by 31 zeros and a one is 5 times 2^32 plus 1, which is 21474836481,
        // too large for an Int.
        assertEquals("21474836481", Client.values()["hi"])
    }
}
