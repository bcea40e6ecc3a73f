/*
 * Checks tab completion for each kind of command argument on the one shared client: register
 * names, groups, deck entries, profile and ISA files, and fixed mode lists. The test first creates
 * the names it expects, then compares each completion list in full and in the order the client
 * returns it.
 */
package net.prisalin.ezregistergui

import kotlin.io.path.writeText
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class CompletionTest {
    private fun tab(line: String) = Client.run("tab $line").map { it.removePrefix("[tab] ") }

    @Test
    fun namesGroupsFilesAndModesAreSuggested() {
        Client.run("/ezconfig breakToSelect false", "/ezregister r1 1", "/ezregister \"my reg\" 1", "/ezregister \"q\\\"x\" 1", "/ezregister s 1", "/ezregister \"a,b\" 1", "/ezgroup grp")
        Client.run("/ezdeck add cmd eztoggle", "/ezprofile save saved")
        // A file written straight into the profile directory is enough for the ISA file argument
        // to offer it.
        Client.profiles.resolve("cpu.isa").writeText("1:0\n::\n")
        assertEquals(listOf("r1"), tab("/ezremove r"))
        // Names that hold a space, comma or quote come back quoted, with inner quotes escaped.
        // They sort ahead of plain names because they start with a quote.
        assertEquals(listOf("\"a,b\"", "\"my reg\"", "\"q\\\"x\"", "r1", "s"), tab("/ezrename "))
        assertEquals(listOf("default", "grp"), tab("/ezgroup "))
        assertEquals(listOf("default"), tab("/ezgroup d"))
        assertEquals(listOf("cmd"), tab("/ezdeck remove "))
        assertEquals(listOf("default.profile", "saved.profile"), tab("/ezprofile load "))
        assertEquals(listOf("cpu.isa"), tab("/eztool isa load "))
        assertEquals(listOf("new", "old", "tall", "tight", "wide"), tab("/ezconfig gui fit "))
        assertEquals(listOf("bin", "dec", "hex", "oct"), tab("/ezgroup grp displayBase "))
        assertEquals(listOf("alphabetical", "alphabeticalUpper", "decimal", "decimalPadded", "hexadecimal", "hexadecimalPadded",
            "hexadecimalUpper", "hexadecimalUpperPadded"), tab("/eztool stack r1 2 0 0 1 "))
        assertEquals(16, tab("/ezgroup grp color ").size)
        assertEquals(listOf("breakToSelect", "displayBase", "gui", "markers", "selectMSB", "separator", "template"), tab("/ezconfig "))
    }
}
