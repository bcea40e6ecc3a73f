// Stand-in game client (the host program, not the game): it does the part of the game and of Fabric
// that the mod needs, loads the mod from fabric.mod.json and runs the lines a user types (README.md).
package net.minecraft

import com.mojang.brigadier.CommandDispatcher
import com.mojang.brigadier.exceptions.CommandSyntaxException
import net.fabricmc.api.ModInitializer
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientWorldEvents
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents
import net.fabricmc.fabric.api.client.networking.v1.PacketSender
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents
import net.fabricmc.fabric.api.client.screen.v1.ScreenKeyboardEvents
import net.fabricmc.fabric.api.client.screen.v1.ScreenMouseEvents
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents
import net.fabricmc.fabric.api.event.player.AttackBlockCallback
import net.fabricmc.loader.api.FabricLoader
import org.joml.Matrix4f
import java.nio.file.Path
import java.nio.file.Paths

object StandIn {
    var out: (String) -> Unit = ::println
    private lateinit var client: class_310
    private var serverWorld: class_3218? = null
    private val overworld = class_5321(class_2960("minecraft", "overworld"))
    private val clientCommands = CommandDispatcher<FabricClientCommandSource>()
    private val serverCommands = CommandDispatcher<class_2168>()
    private val clientSource = object : FabricClientCommandSource {
        override val player get() = client.field_1724!!
        override val world get() = client.field_1687!!
    }

    private val formatting = Regex("§.")
    fun strip(text: String) = text.replace(formatting, "")
    fun print(kind: String, text: String) = out("[$kind] ${strip(text)}")

    /** Builds the client in singleplayer, loads the mod's main entrypoint and joins the world */
    fun start(gameDir: Path) {
        FabricLoader.loader = FabricLoader(gameDir.resolve("config"))
        client = class_310(gameDir)
        class_310.client = client
        val blocks = HashMap<class_2382, class_2680>()
        serverWorld = class_3218(overworld, blocks)
        client.field_1687 = class_638(overworld, blocks)
        client.field_1724 = class_746(0.5, 64.0, 0.5) { client.field_1687!! }
        val json = javaClass.classLoader.getResource("fabric.mod.json")!!.readText()
        // Only the value of the first main entrypoint is read and run. Client entrypoints, which
        // Fabric Loader would also load, are never started here.
        val main = Regex("\"main\"\\s*:\\s*\\[\\s*\\{[^}]*\"value\"\\s*:\\s*\"([^\"]+)\"").find(json)!!.groupValues[1]
        val mod = Class.forName(main).let { runCatching { it.getField("INSTANCE").get(null) }.getOrNull() ?: it.getConstructor().newInstance() }
        (mod as ModInitializer).onInitialize()
        ClientCommandRegistrationCallback.EVENT.invoker().register(clientCommands, class_7157())
        CommandRegistrationCallback.EVENT.invoker().register(serverCommands, class_7157(), class_2170.class_5364.field_25419)
        ClientWorldEvents.AFTER_CLIENT_WORLD_CHANGE.invoker().afterWorldChange(client, client.field_1687!!)
    }

    /** A chat command without its slash: a client command, else the integrated server's, else sent */
    fun sendCommand(command: String) {
        val name = command.substringBefore(' ')
        try {
            when {
                clientCommands.hasRoot(name) -> clientCommands.execute(command, clientSource)
                client.method_1542() && serverCommands.hasRoot(name) -> serverCommands.execute(command, class_2168(serverWorld!!))
                else -> out("[server] /$command")
            }
        } catch (e: CommandSyntaxException) {
            print("chat", e.message ?: "")
        }
    }

    fun line(input: String) {
        val s = input.trimStart()
        if (s.isBlank() || s.startsWith("#")) return
        try {
            run(s)
        } catch (e: Exception) {
            out("[error] $e")
        }
    }

    private fun hud(): List<String> {
        val context = class_332(client.window.method_4486())
        HudElementRegistry.elements.values.forEach { it.render(context, class_9779()) }
        return context.drawn
    }

    private fun run(s: String) {
        if (s.startsWith("/")) return sendCommand(s.substring(1).trimEnd())
        val a = s.trim().split(Regex("\\s+"))
        val player = client.field_1724!!
        val world = client.field_1687!!
        val screen = client.field_1755
        fun pos(i: Int) = class_2338(a[i].toInt(), a[i + 1].toInt(), a[i + 2].toInt())
        when (a[0]) {
            "tab" -> {
                val text = s.removePrefix("tab").trimStart().removePrefix("/")
                val server = if (client.method_1542()) serverCommands.complete(text, class_2168(serverWorld!!)) else listOf()
                (clientCommands.complete(text, clientSource) + server).distinct().sortedWith(String.CASE_INSENSITIVE_ORDER).forEach { out("[tab] $it") }
            }
            "block" -> {
                var state = class_2246.all.first { it.id == a[4].removePrefix("minecraft:") }.defaultState
                val properties = listOf(class_2741.field_12548, class_2741.field_12511, class_2741.field_12484,
                    class_2741.field_12481, class_2741.field_12494, class_2741.field_12502)
                for ((key, value) in a.drop(5).map { it.split('=') }) {
                    @Suppress("UNCHECKED_CAST") val p = properties.first { it.name == key } as class_2769<Any>
                    state = state.method_11657(p, p.parse(value))
                }
                world.method_8501(pos(1), state)
            }
            "tp" -> { player.x = a[1].toDouble(); player.y = a[2].toDouble(); player.z = a[3].toDouble() }
            "attack" -> AttackBlockCallback.EVENT.invoker().interact(player, world, class_1268.field_5808, pos(1), class_2350.UP)
            "tick" -> repeat(a.getOrNull(1)?.toInt() ?: 1) {
                class_156.millis += 50
                ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(client)
                val server = serverWorld
                // While the integrated server exists, only the server's world tick event fires.
                // The game would fire the client's world tick event as well.
                if (server != null) ServerTickEvents.END_WORLD_TICK.invoker().onEndTick(server)
                else ClientTickEvents.END_WORLD_TICK.invoker().onEndTick(client.field_1687!!)
            }
            "key" -> KeyBindingHelper.bindings.first { it.translationKey == "key.ezregistergui.${a[1]}" }.timesPressed++
            "hud" -> hud().forEach(out)
            "render" -> {
                // The camera sits 1.62 blocks above the feet, a standing player's eye height. The
                // position matrix is always the identity.
                val camera = class_4184(class_243(player.x, player.y + 1.62, player.z))
                val matrices = class_4587()
                WorldRenderEvents.END.invoker().onEnd(object : WorldRenderContext {
                    override fun matrixStack() = matrices
                    override fun camera() = camera
                    override fun positionMatrix() = Matrix4f()
                })
                val immediate = client.method_22940().immediate
                immediate.labels.forEach { out("label ${strip(it)}") }
                out("quads ${immediate.drawnQuads}")
                immediate.labels.clear()
                immediate.drawnQuads = 0
            }
            "screen" -> if (a.getOrNull(1) == "close") client.field_1755 = null else {
                val opened = class_437()
                client.field_1755 = opened
                // Only BEFORE_INIT fires here. The game also fires AFTER_INIT when a screen opens.
                ScreenEvents.BEFORE_INIT.invoker().beforeInit(client, opened, client.window.method_4486(), client.window.height / client.window.scale)
            }
            "mouse" -> {
                client.field_1729.x = a[1].toDouble()
                client.field_1729.y = a[2].toDouble()
                hud() // the game draws a frame after the cursor moves
            }
            "click", "release", "press" -> if (screen != null) {
                val x = client.field_1729.x / client.window.scale
                val y = client.field_1729.y / client.window.scale
                when (a[0]) {
                    "click" -> {
                        ScreenMouseEvents.afterMouseClick(screen).invoker().afterMouseClick(screen, x, y, a[1].toInt())
                        hud() // the game draws frames while a button is held
                    }
                    "release" -> ScreenMouseEvents.afterMouseRelease(screen).invoker().afterMouseRelease(screen, x, y, a[1].toInt())
                    else -> ScreenKeyboardEvents.beforeKeyPress(screen).invoker().beforeKeyPress(screen, a[1].toIntOrNull() ?: a[1][0].code, 0, 0)
                }
            }
            "join" -> {
                client.server = null
                serverWorld = null
                client.serverEntry = class_642(a[1])
                client.field_1687 = class_638(overworld, HashMap())
                ClientWorldEvents.AFTER_CLIENT_WORLD_CHANGE.invoker().afterWorldChange(client, client.field_1687!!)
                ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(player.field_3944!!, PacketSender(), client)
            }
            else -> out("[error] unknown line: $s")
        }
    }
}

fun main(args: Array<String>) {
    val i = args.indexOf("--gameDir")
    StandIn.start(Paths.get(if (i >= 0) args[i + 1] else "run"))
    System.`in`.bufferedReader().forEachLine { StandIn.line(it) }
}
