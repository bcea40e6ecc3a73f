/*
 * Checks that the help text ends with /ezset in singleplayer and with /ezsetexperimental once the
 * client has joined a server.
 */
package net.prisalin.ezregistergui

import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class HelpTest {
    @Test
    fun helpNamesTheSetCommandOfTheGame() {
        val single = Client.say("/ezhelp").single()
        assertTrue(single.startsWith("Available commands:\n /eztoggle - enables / disables overlay\n"))
        assertTrue(single.endsWith("\n /ezset - set value of a register"))
        assertTrue(Client.say("join play.example.org", "/ezhelp").single().endsWith("\n /ezsetexperimental - set value of a register using World Edit"))
    }
}
