/*
 * Checks what starting the client produces: every /ez command answers tab completion, the default
 * profile and an empty world.autoload are written, and a four-lamp register reads its value after
 * /eztoggle and one tick.
 */
package net.prisalin.ezregistergui

import kotlin.io.path.readText
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class StartTest {
    @Test
    fun startRegistersEverythingAndWritesTheDefaultProfile() {
        assertEquals("ezconfig ezdeck ezgroup ezhelp ezprofile ezregister ezremove ezremoveall ezrename ezserial ezset ezsetexperimental eztoggle eztool",
            Client.run("tab /ez").joinToString(" ") { it.removePrefix("[tab] ") })
        assertTrue(Client.profiles.resolve("default.profile").readText().contains("template:8:0:0:-2:0:2\ngroup:\n"))
        assertEquals("", Client.profiles.resolve("world.autoload").readText())
    }

    @Test
    fun readmeExampleShowsTheRegisterReadFromTheLamps() {
        // Reading the lamps two blocks apart from the top gives lit, unlit, lit, lit, which is
        // binary 1011, the expected 11.
        Client.run(
            "block 0 64 0 redstone_lamp lit=true", "block 0 62 0 redstone_lamp lit=false",
            "block 0 60 0 redstone_lamp lit=true", "block 0 58 0 redstone_lamp lit=true",
            "tp 0 64 0", "/ezconfig breakToSelect false", "/ezregister r 4", "/eztoggle", "tick"
        )
        assertEquals(mapOf("r" to "11"), Client.values())
    }
}
