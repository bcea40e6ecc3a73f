package net.prisalin.ezregistergui

import kotlin.io.path.createDirectories
import kotlin.io.path.readText
import kotlin.io.path.writeText
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** A later start: the saved default profile is merged back, then the world's autoload profile replaces its registers */
class RestartTest {
    @Test
    fun secondStartLoadsTheSavedProfileBack() {
        Client.profiles.createDirectories()
        Client.profiles.resolve("default.profile").writeText("enabled:1\nguiBgOpacity:0.5\ngroup:\nreg:kept:0:64:0:2:0::0:-2:0:2\n")
        Client.profiles.resolve("world.autoload").writeText("${Client.gameDir.resolve("saves/world/.")}@minecraft:overworld\nworld\n")
        Client.profiles.resolve("world.profile").writeText("group:\nreg:auto:0:64:0:2:0::0:-2:0:2\n")
        Client.lamps(0, 64, 0, "11")
        Client.run("tick")
        assertEquals(mapOf("auto" to "3"), Client.values())
        assertTrue(Client.run("hud").contains("fill 10 10 79 23 #7F000000"))
        assertTrue(Client.profiles.resolve("default.profile").readText().startsWith("enabled:1"))
    }
}
