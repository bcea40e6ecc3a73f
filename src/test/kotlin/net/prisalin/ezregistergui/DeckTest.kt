/*
 * Drives the command deck through chat commands and keys: binding, appending, listing, saving and
 * reloading entries, then stepping the selection and sending the selected entry's commands. A load
 * adds to what is already bound, which is why repeated loads report duplicates.
 */
package net.prisalin.ezregistergui

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class DeckTest {
    @Test
    fun boundCommandsAreListedSavedLoadedAndSentAtTheInterval() {
        assertEquals(listOf("Bound new command t"), Client.say("/ezdeck add t eztoggle"))
        assertEquals(listOf("Appending new command to t"), Client.say("/ezdeck append t tp 1 2 3"))
        Client.run("/ezdeck add w /wand")
        assertEquals(listOf("Listing commands bound to t", " eztoggle", " tp 1 2 3"), Client.say("/ezdeck list t"))
        assertEquals(listOf("Saving deck to d1"), Client.say("/ezdeck save d1"))
        Client.run("/ezdeck clear")
        assertEquals(listOf("Loading deck from d1"), Client.say("/ezdeck load d1"))
        // This second load of the same deck still adds its entries, so afterwards t holds both
        // copies of its two commands.
        assertEquals(listOf("Loading deck from d1", "Warning! Found duplicate entries: t, w",
            "You can prevent loading duplicate entries by using noDupes keyword"), Client.say("/ezdeck load d1"))
        assertEquals(listOf("Loading deck from d1", "Skipping duplicate entries: t, w"), Client.say("/ezdeck load d1 noDupes"))
        assertEquals(listOf("Listing commands bound to t", " eztoggle", " tp 1 2 3", " eztoggle", " tp 1 2 3"), Client.say("/ezdeck list t"))
        assertEquals(listOf("Removed command t"), Client.say("/ezdeck remove t"))
        assertEquals(listOf("Could not find command named t"), Client.say("/ezdeck list t"))

        Client.run("/ezdeck add t eztoggle", "/ezdeck interval 3", "key nextcmd", "key nextcmd", "key previouscmd", "tick")
        // A command stored as /wand reaches the server line as //wand.
        assertEquals(listOf("[server] //wand"), Client.run("key executecmd", "tick 5"))
        assertEquals(listOf("[server] //wand"), Client.run("tick"))
        Client.run("key previouscmd", "tick")
        // Only lines that begin with a bracketed kind are kept, so any other output these ticks
        // produce is ignored.
        assertEquals(listOf("[overlay] [EZ] Rendering enabled"), Client.run("key executecmd", "tick 4").filter { it.startsWith("[") })
        assertTrue(Client.run("tick 3").isEmpty())
    }
}
