/*
 * Drags a register box and the deck across the opened screen with the mouse, then checks the fills
 * the HUD draws. Mouse coordinates are twice the HUD's: a drag of 100, 200 moves the box at 10, 10
 * to 60, 110.
 */
package net.prisalin.ezregistergui

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class DragTest {
    private fun hud() = Client.run("hud")

    @Test
    fun boxesAndTheDeckFollowTheCursorUntilAKeyIsPressed() {
        Client.run("/ezconfig breakToSelect false", "/ezregister a 1", "/ezregister b 1")
        Client.enable()
        Client.run("/ezdeck add t eztoggle")
        assertTrue(hud().containsAll(listOf("fill 10 10 79 33 #66000000", "fill 367 10 417 28 #66000000")))
        Client.run("screen", "mouse 40 40", "click 0", "mouse 140 240", "release 0")
        assertTrue(hud().contains("fill 60 110 129 133 #66000000"))
        Client.run("mouse 778 44", "click 0", "mouse 700 100", "release 0")
        assertTrue(hud().contains("fill 328 38 378 56 #66000000"))
        // Pressing key 65 during the drag ends it, so the later move to 300, 300 leaves the box at
        // 60, 110.
        Client.run("mouse 124 224", "click 0", "press 65", "mouse 300 300", "release 0")
        assertTrue(hud().contains("fill 60 110 129 133 #66000000"))
        assertEquals(listOf("Fitting GUI windows by OLD_FIRST"), Client.say("/ezconfig gui fit old"))
        assertTrue(hud().contains("fill 10 10 79 33 #66000000"))
    }
}
