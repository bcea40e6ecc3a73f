package net.prisalin.ezregistergui

import java.nio.file.Files
import java.nio.file.Path
import net.minecraft.StandIn

/** The stand-in client, started once per test JVM (its first run) in a fresh game directory */
object Client {
    /**
     * Every line the client prints, in order. It is shared by all tests in the JVM, so state
     * carries over between test classes.
     */
    private val output = mutableListOf<String>()
    /**
     * The directory is new for each JVM, so no saved profile from an earlier run is loaded at
     * start.
     */
    val gameDir: Path = Files.createTempDirectory("ezregistergui")
    val profiles: Path = gameDir.resolve("config/ezregistergui")
    /**
     * Lazy, so the client starts on first use and only once, with output hooked up before it
     * prints anything.
     */
    private val started by lazy {
        StandIn.out = { output += it }
        StandIn.start(gameDir)
    }

    /** Runs each line through the client's line handling and returns what it printed */
    fun run(vararg lines: String): List<String> {
        // Reading the property forces the one-time start.
        started
        // Marks where this call's output begins, so earlier output is left out.
        val from = output.size
        lines.forEach(StandIn::line)
        // The result is copied because subList is a view of a list that later calls keep growing.
        return output.subList(from, output.size).toList()
    }

    /** The chat and overlay messages printed for the lines, without their kind and the mod's prefix */
    fun say(vararg lines: String) = run(*lines).filter { it.startsWith("[chat]") || it.startsWith("[overlay]") }
        .map { it.substringAfter("] ").removePrefix("[EZ] ") }

    /** What the HUD draws as register rows: name to value, such as "r" to "11" */
    fun values(): Map<String, String> {
        // Keeps drawing order, which tests compare as key lists.
        val rows = LinkedHashMap<String, String>()
        // A value row before any name row would be stored under the empty name.
        var name = ""
        // Drawn text lines are "text x y content"; the limit of 4 keeps spaces inside the content.
        for (t in run("hud").filter { it.startsWith("text ") }.map { it.split(' ', limit = 4)[3] }) {
            // A row starting with " = " or " ~ " is the value of the name drawn just before it,
            // e.g. "r" then " = 11" gives "r" to "11".
            if (t.startsWith(" = ") || t.startsWith(" ~ ")) rows[name] = t.substring(3) else name = t
        }
        return rows
    }

    /** Turns the overlay on when nothing is drawn, and draws a frame */
    fun enable() {
        // An empty frame means the overlay is off; when the overlay is already on, this only draws
        // a frame.
        if (run("hud").isEmpty()) run("/eztoggle", "hud")
    }

    /** Breaks a block, after the selection cooldown has passed */
    fun attack(x: Int, y: Int, z: Int) = say("tick 7", "attack $x $y $z")

    /** Lamps from (x, y, z) downwards two blocks apart, lit for each '1' of the digits */
    fun lamps(x: Int, y: Int, z: Int, digits: String) = run(*digits.mapIndexed { i, c ->
        "block $x ${y - 2 * i} $z redstone_lamp lit=${c == '1'}"
    }.toTypedArray())
}
