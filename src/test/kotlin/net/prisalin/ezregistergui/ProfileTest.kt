/*
 * Saves, loads and appends configuration profiles as files in the profile directory, and binds a
 * profile to a server and dimension so that joining loads it. Load replaces the registers, append
 * adds to them, and a failed load leaves the current registers in place.
 */
package net.prisalin.ezregistergui

import kotlin.io.path.readLines
import kotlin.io.path.readText
import kotlin.io.path.writeText
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ProfileTest {
    @Test
    fun profilesSaveLoadAppendAndAutoloadOnJoin() {
        Client.run("/ezconfig breakToSelect false", "/ezgroup g", "/ezregister a 1", "/ezgroup g color gold")
        Client.enable()
        assertEquals(listOf("Saving configuration profile: one"), Client.say("/ezprofile save one"))
        Client.run("/ezgroup h", "/ezregister b 1", "/ezprofile save two")
        Client.run("/ezprofile load one")
        assertEquals(listOf("a"), Client.values().keys.toList())
        assertTrue(Client.run("hud").any { it.endsWith(" g") })
        Client.run("/ezprofile append two")
        assertEquals(listOf("a", "b"), Client.values().keys.toList())
        val missing = Client.say("/ezprofile load none")
        assertEquals(listOf("Loading configuration profile: none", "An error has occurred"), missing.take(2))
        assertEquals(listOf("a", "b"), Client.values().keys.toList())
        // A malformed profile is written by hand. The save after it shows that the auto-fit
        // setting is still written out.
        Client.profiles.resolve("bad.profile").writeText("reg:x:0:64:zero:4\n")
        Client.run("/ezprofile load bad", "/ezprofile save after")
        assertTrue(Client.profiles.resolve("after.profile").readText().contains("autoFit:1"))

        Client.run("join play.example.org")
        assertEquals(listOf("Autoload profile for play.example.org@minecraft:overworld set to one"), Client.say("/ezprofile autoload one"))
        // The autoload file keeps the server and dimension on one line and the profile name on the
        // next.
        assertEquals(listOf("play.example.org@minecraft:overworld", "one"), Client.profiles.resolve("world.autoload").readLines())
        // Joining a server that has no autoload entry leaves the loaded profile two as it is.
        Client.run("/ezprofile load two", "join other.example.org")
        assertEquals(listOf("a", "b"), Client.values().keys.toList())
        Client.run("join play.example.org")
        assertEquals(listOf("a"), Client.values().keys.toList())
    }
}
