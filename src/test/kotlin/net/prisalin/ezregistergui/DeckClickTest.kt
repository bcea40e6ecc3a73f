package net.prisalin.ezregistergui

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class DeckClickTest {
    @Test
    fun clickingADeckButtonRunsItsCommands() {
        // resetPos puts the deck button where mouse 778 44 lands.
        Client.run("/ezdeck clear", "/ezdeck add b /tick", "/ezdeck append b /hud", "/ezdeck interval 0", "/ezdeck resetPos", "hud")
        // The key press after the click ends that drag, so the button stays put.
        Client.run("screen", "mouse 778 44", "click 0", "press 65")
        // a press away from the deck, released over the button that an earlier press primed
        assertEquals(listOf<String>(), Client.run("mouse 100 100", "release 0", "click 0", "mouse 778 44", "release 0", "tick"))
        Client.run("click 0")
        // Only a click and release both on the button send its commands, in bound order; a leading
        // '/' in a command shows as "//" on the server.
        assertEquals(listOf("[server] //tick", "[server] //hud"), Client.run("release 0", "tick 2"))
    }
}
