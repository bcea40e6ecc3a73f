/*
 * Loads an ISA description file from the profile directory and switches a sixteen-digit lamp
 * register to show decoded instructions. Each decoded text is checked against a value set with
 * /ezset. A second test feeds in malformed files and checks the line number that is reported.
 */
package net.prisalin.ezregistergui

import kotlin.io.path.writeText
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class IsaTest {
    @Test
    fun aRegisterToggledToIsaShowsTheDecodedInstruction() {
        Client.run("/ezconfig breakToSelect false", "/ezconfig template set 16 false 0 -1 0 2", "/ezregister ins")
        // Sixteen unlit lamps one block apart downwards match the template set above: sixteen
        // binary digits with a spacing of 0 -1 0.
        Client.run(*(49..64).map { "block 0 $it 0 redstone_lamp" }.toTypedArray())
        Client.profiles.resolve("cpu.isa").writeText(
            "15:11\n,:#:r\n0:NOP\n1:ADDi:rri:11:8:7:4:3:0\n2::4:11:8\n 0:JMP:i:7:0\n 1:BEQ:i:7:0\n 2:BLE:i:7:0\n 3:BGT:i:7:0\n" +
                "3:JID:R:11:8\n4:MST:rOo:11:8:7:4:3:0\n"
        )
        assertEquals(listOf("Loaded cpu.isa successfully"), Client.say("/eztool isa load cpu.isa"))
        assertEquals(listOf("Enabled ISA display for register"), Client.say("/eztool isa toggle ins"))
        Client.enable()
        val shown = listOf(0x0929, 0x1234, 0x2345, 0x1800, 0x0000).map {
            Client.run("/ezset ins $it", "tick")
            Client.values()["ins"]
        }
        assertEquals(listOf("ADDi r9, r2, #9", "BLE #52", "MST r3, [r4 + 5]", "JID [r8]", "NOP"), shown)
        assertEquals(listOf("Disabled ISA display for register"), Client.say("/eztool isa toggle ins"))
        assertEquals("0", Client.values()["ins"])
    }

    @Test
    fun aBrokenLineIsReported() {
        // Running no lines only forces the client's one-time start, so it has happened before a
        // file is written into its profile directory.
        Client.run()
        Client.profiles.resolve("bad.isa").writeText("15:11\n,:#:r\n0:NOP\n1:ADDi:rri:11\n")
        assertEquals(listOf("Error while parsing ISA file at line 4"), Client.say("/eztool isa load bad.isa"))
        Client.profiles.resolve("bad2.isa").writeText("15\n")
        assertEquals(listOf("Invalid initial layout description", "Error while parsing ISA file at line 1"), Client.say("/eztool isa load bad2.isa"))
    }
}
