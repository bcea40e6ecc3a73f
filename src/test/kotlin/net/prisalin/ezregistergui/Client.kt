package net.prisalin.ezregistergui

import java.nio.file.Files
import java.nio.file.Path
import net.minecraft.StandIn

/** Starts the stand-in client once per test JVM in a fresh game directory and runs lines through it */
object Client {
    private val output = mutableListOf<String>()
    val gameDir: Path by lazy {
        val dir = Files.createTempDirectory("ezregistergui")
        StandIn.out = { output += it }
        StandIn.start(dir)
        dir
    }
    val profiles: Path get() = gameDir.resolve("config/ezregistergui")

    /** Runs each line and returns what the client printed for them */
    fun run(vararg lines: String): List<String> {
        gameDir
        val from = output.size
        lines.forEach(StandIn::line)
        return output.subList(from, output.size).toList()
    }

    /** The value texts the HUD draws, such as "r = 11" */
    fun hud(): List<String> = run("hud").filter { it.startsWith("text ") }.map { it.split(' ', limit = 4)[3].trim() }
}
