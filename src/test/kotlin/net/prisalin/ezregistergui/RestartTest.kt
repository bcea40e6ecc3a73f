package net.prisalin.ezregistergui

import java.nio.file.Files
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Two runs of the stand-in client's own start on one game directory */
class RestartTest {
    private fun start(gameDir: Path, vararg lines: String): String {
        val java = ProcessHandle.current().info().command().get()
        val process = ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "net.minecraft.StandInClientKt", "--gameDir", "$gameDir")
            .redirectErrorStream(true).start()
        // Closing the writer ends the input. All output is read before waitFor so the child never
        // blocks on a full pipe.
        process.outputStream.bufferedWriter().use { w -> lines.forEach { w.write(it + "\n") } }
        return process.inputStream.bufferedReader().readText().also { process.waitFor() }
    }

    @Test
    fun aSavedSettingAndTheWorldsProfileSurviveARestart() {
        val dir = Files.createTempDirectory("ezregistergui")
        start(dir, "/ezconfig gui opacity 0.5", "/ezconfig breakToSelect false", "/ezregister kept 2", "/ezprofile save", "/ezprofile autoload default")
        val second = start(dir, "/ezconfig gui opacity", "/eztoggle", "hud")
        assertTrue(second.contains("[chat] Current opacity is 0.5"))
        assertTrue(second.contains("text 13 13 kept"))
    }
}
