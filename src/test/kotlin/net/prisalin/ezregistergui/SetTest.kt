/*
 * Writes a value into a register's blocks with /ezset in singleplayer, and on a joined server with
 * /ezsetexperimental, which queues WorldEdit commands sent one per deck interval. It also checks
 * the refusals for serial monitors, unknown names, unsupported blocks and unsupported spacings.
 */
package net.prisalin.ezregistergui

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class SetTest {
    @Test
    fun setWritesTheDigitsIntoTheBlocksInSingleplayer() {
        Client.lamps(0, 64, 0, "0000")
        Client.run("/ezconfig breakToSelect false", "tp 0 64 0", "/ezregister r 4")
        Client.enable()
        assertEquals(listOf("Set value of r to 9"), Client.say("/ezset r 9"))
        Client.run("tick")
        assertEquals("9", Client.values()["r"])
        // The digits form writes 1 into every digit, so the four lamps read 1111 = 15.
        assertEquals(listOf("Set value of 1 to all digits of r"), Client.say("/ezset r 1 digits"))
        Client.run("tick")
        assertEquals("15", Client.values()["r"])
    }

    @Test
    fun setRefusesSerialMonitorsAndUnknownNames() {
        Client.run("/ezconfig breakToSelect false", "tp 5 64 0", "/ezserial register s 2 4")
        assertEquals(listOf("Cannot set value of a serial monitor"), Client.say("/ezset s 3 digits"))
        assertEquals(listOf("Could not find register named nope"), Client.say("/ezset nope 3"))
        assertEquals(listOf("Warning! The value probably will not be correct when radix is not 2"),
            Client.say("/ezregister t 2 false 0 -2 0 3", "/ezset t 1").drop(2))
    }

    @Test
    fun experimentalSetQueuesWorldEditCommandsSentAtTheDeckInterval() {
        Client.run("join play.example.org", "/ezconfig breakToSelect false", "tp 0 64 10", "/ezdeck interval 2")
        Client.run("block 0 64 10 repeater facing=south delay=2", "block 0 62 10 repeater", "block 0 60 10 repeater")
        Client.run("/ezregister q 3", "/ezregister side 3 false 1 0 0", "/ezregister bad 1 false 0 0 1")
        assertEquals(listOf("Set value of q to 5"), Client.say("/ezsetexperimental q 5"))
        val sent = Client.run("tick 7")
        assertEquals(listOf(
            "[server] //pos 0,64,10 0,60,10",
            "[server] //re repeater[locked=false] ^repeater[powered=false]",
            "[server] //g -r repeater[locked=false,powered=true,delay=2,facing=south] v=5;y_=(y-(60))/2; return rint(y_)-y_==0 && (v>>y_)%2"
        ), sent)
        assertEquals(1, Client.run("/ezsetexperimental q 6", "tick").size)
        assertEquals(listOf("Only repeaters supported"), Client.say("/ezsetexperimental side 1"))
        Client.run("block 0 64 11 repeater")
        assertEquals(listOf("Unsupported register spacing"), Client.say("/ezsetexperimental bad 1"))
        // On a joined server a plain /ezset is sent on to the server instead of being handled
        // locally.
        assertEquals(listOf("[server] /ezset q 1"), Client.run("/ezset q 1"))
    }
}
