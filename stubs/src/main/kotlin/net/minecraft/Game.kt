// Stand-in for Minecraft's game classes (not the game): positions, blocks and their states, worlds
// that store block states, text, colours, the client with its player, mouse, window and font.
// Intermediary names are kept where the mod calls them; only called members exist.
package net.minecraft

import com.mojang.serialization.DataResult
import java.nio.file.Path
import java.util.Optional

/** Vec3i */
open class class_2382(private val x: Int, private val y: Int, private val z: Int) {
    fun method_10263() = x
    fun method_10264() = y
    fun method_10260() = z
    fun method_35862(scale: Int) = class_2382(x * scale, y * scale, z * scale)
    override fun equals(other: Any?) = other is class_2382 && other.x == x && other.y == y && other.z == z
    override fun hashCode() = (x * 31 + y) * 31 + z
    override fun toString() = "$x $y $z"
}

/** BlockPos */
class class_2338(x: Int, y: Int, z: Int) : class_2382(x, y, z) {
    fun method_10081(o: class_2382) = method_10069(o.method_10263(), o.method_10264(), o.method_10260())
    fun method_10059(o: class_2382) = method_10069(-o.method_10263(), -o.method_10264(), -o.method_10260())
    fun method_10069(dx: Int, dy: Int, dz: Int) = class_2338(method_10263() + dx, method_10264() + dy, method_10260() + dz)
    /** squared distance from the block's centre */
    fun method_40081(x: Double, y: Double, z: Double): Double {
        val dx = method_10263() + 0.5 - x; val dy = method_10264() + 0.5 - y; val dz = method_10260() + 0.5 - z
        return dx * dx + dy * dy + dz * dz
    }
}

/** Direction */
enum class class_2350 { DOWN, UP, NORTH, SOUTH, WEST, EAST; override fun toString() = name.lowercase() }

/** Property: a named state property whose values parse from text */
class class_2769<T : Any>(val name: String, val parse: (String) -> T)

/** Properties */
object class_2741 {
    @JvmField val field_12548 = class_2769("lit") { it.toBooleanStrict() }
    /**
     * Bad text throws here and any integer parses, where Minecraft's property parsing gives an
     * empty Optional for a value the property lacks, such as a power above 15 or a delay outside 1
     * to 4.
     */
    @JvmField val field_12511 = class_2769("power") { it.toInt() }
    @JvmField val field_12484 = class_2769("powered") { it.toBooleanStrict() }
    @JvmField val field_12481 = class_2769("facing") { class_2350.valueOf(it.uppercase()) }
    @JvmField val field_12494 = class_2769("delay") { it.toInt() }
    @JvmField val field_12502 = class_2769("locked") { it.toBooleanStrict() }
}

/** Block, with the properties and default values of its states */
class class_2248(val id: String, vararg defaults: Pair<class_2769<*>, Any>) {
    val defaultState = class_2680(this, mapOf(*defaults))
}

/** Blocks */
object class_2246 {
    private val facing = class_2741.field_12481 to class_2350.NORTH
    private val powered = class_2741.field_12484 to false
    @JvmField val field_10377 = class_2248("comparator", facing, powered)
    @JvmField val field_10450 = class_2248("repeater", facing, class_2741.field_12494 to 1, class_2741.field_12502 to false, powered)
    val all = listOf(class_2248("air"), class_2248("stone"), class_2248("redstone_lamp", class_2741.field_12548 to false),
        class_2248("redstone_wire", class_2741.field_12511 to 0), class_2248("lever", facing, powered), field_10377, field_10450)
}

/** BlockState */
class class_2680(private val block: class_2248, private val values: Map<class_2769<*>, Any>) {
    fun method_26204() = block
    @Suppress("UNCHECKED_CAST")
    fun <T : Any> method_28500(p: class_2769<T>): Optional<T> = Optional.ofNullable(values[p] as T?)
    fun <T : Any> method_11654(p: class_2769<T>): T = method_28500(p).orElseThrow { IllegalArgumentException("no ${p.name} on ${block.id}") }
    /**
     * Builds a new state object on every call and accepts any value for a property the block has.
     * In Minecraft each combination of values is one shared state, so equal states are the same
     * object, and a value outside the property's allowed set throws.
     */
    fun <T : Any> method_11657(p: class_2769<T>, v: T): class_2680 {
        method_11654(p)
        return class_2680(block, values + (p to v))
    }
    override fun toString() = block.id + values.entries.joinToString(",", "[", "]") { "${it.key.name}=${it.value}" }
}

/** Identifier */
data class class_2960(val namespace: String, val path: String) {
    override fun toString() = "$namespace:$path"
    companion object { @JvmStatic fun method_60655(namespace: String, path: String) = class_2960(namespace, path) }
}

/** RegistryKey */
data class class_5321(private val value: class_2960) { fun method_29177() = value }

/** TickManager */
class class_10209 { fun method_54751() = true }

/** World: stores block states; air where nothing was put */
open class class_1937(private val key: class_5321, val blocks: MutableMap<class_2382, class_2680>) {
    private val tickManager = class_10209()
    fun method_8320(pos: class_2338) = blocks[pos] ?: class_2246.all[0].defaultState
    /**
     * Always stores the state and returns true, where Minecraft returns false when the position is
     * outside the height limit or the block does not change.
     */
    fun method_8501(pos: class_2338, state: class_2680): Boolean { blocks[pos] = state; return true }
    fun method_27983() = key
    fun method_54719() = tickManager
}

/** ClientWorld */
class class_638(key: class_5321, blocks: MutableMap<class_2382, class_2680>) : class_1937(key, blocks)

/** ServerWorld */
class class_3218(key: class_5321, blocks: MutableMap<class_2382, class_2680>) : class_1937(key, blocks) {
    fun method_8410() = this
}

/** Text */
class class_2561(private val text: String) {
    fun getString() = text
    companion object { @JvmStatic fun method_30163(text: String) = class_2561(text) }
}

/** Formatting */
enum class class_124(private val rgb: Int?) {
    BLACK(0x000000), DARK_BLUE(0x0000AA), DARK_GREEN(0x00AA00), DARK_AQUA(0x00AAAA), DARK_RED(0xAA0000),
    DARK_PURPLE(0xAA00AA), GOLD(0xFFAA00), GRAY(0xAAAAAA), DARK_GRAY(0x555555), BLUE(0x5555FF), GREEN(0x55FF55),
    AQUA(0x55FFFF), RED(0xFF5555), LIGHT_PURPLE(0xFF55FF), YELLOW(0xFFFF55), WHITE(0xFFFFFF),
    OBFUSCATED(null), BOLD(null), STRIKETHROUGH(null), UNDERLINE(null), ITALIC(null), RESET(null);
    fun method_543() = rgb != null
    fun rgb() = rgb
}

/** TextColor: an RGB colour, named after a formatting colour or written #rrggbb */
class class_5251(private val rgb: Int, private val name: String?) {
    fun method_27716() = rgb
    fun method_27723() = name ?: String.format("#%06X", rgb)
    override fun toString() = method_27723()
    companion object {
        @JvmStatic fun method_27719(name: String): DataResult<class_5251> {
            if (name.startsWith("#")) {
                val rgb = name.substring(1).toIntOrNull(16)
                return if (rgb == null || rgb !in 0..0xFFFFFF) DataResult.error("Invalid color value: $name")
                else DataResult.success(class_5251(rgb, null))
            }
            // Only the exact lowercase name is accepted, where Minecraft lowercases the name and
            // drops non-letters first, so DARK_RED and darkred parse there too.
            val f = class_124.entries.firstOrNull { it.method_543() && it.name.lowercase() == name }
                ?: return DataResult.error("Invalid color name: $name")
            return DataResult.success(class_5251(f.rgb()!!, name))
        }
    }
}

/** Util: the measuring clock is the host's, 50 ms a game tick */
object class_156 {
    /**
     * Never advances by itself, unlike Minecraft's clock, which reads the system's nanosecond
     * timer.
     */
    var millis = 0L
    @JvmStatic fun method_659() = millis
}

/** ActionResult */
enum class class_1269 { field_5814, field_5811 }

/** Hand */
enum class class_1268 { field_5808 }

/** PlayerEntity */
open class class_1657

/** ClientPlayerEntity: its position, world and connection; messages go to the host's output */
class class_746(var x: Double, var y: Double, var z: Double, private val world: () -> class_1937) : class_1657() {
    @JvmField var field_3944: class_634? = class_634()
    fun method_24515() = class_2338(Math.floor(x).toInt(), Math.floor(y).toInt(), Math.floor(z).toInt())
    fun method_37908() = world()
    fun method_7353(text: class_2561, overlay: Boolean) = StandIn.print(if (overlay) "overlay" else "chat", text.getString())
}

/** ClientPlayNetworkHandler */
class class_634 { fun method_45730(command: String) = StandIn.sendCommand(command) }

/** ChatHud */
class class_338 { fun method_1812(text: class_2561) = StandIn.print("chat", text.getString()) }

/** InGameHud */
class class_329 { private val chat = class_338(); fun method_1743() = chat }

/** Screen: a chat screen that does not pause, holding its own screen events */
open class class_437 {
    val events = HashMap<String, Any>()
    fun method_25421() = false
}

/** Mouse: cursor position in window pixels */
class class_312 { var x = 0.0; var y = 0.0; fun method_1603() = x; fun method_1604() = y }

/** Window */
class class_1041(val width: Int, val height: Int, val scale: Int) { fun method_4486() = width / scale }

/** ServerInfo */
class class_642(@JvmField val field_3761: String)

/** WorldSavePath */
class class_5218(val relativePath: String) { companion object { @JvmField val field_24188 = class_5218(".") } }

/** IntegratedServer */
class class_1132(private val saveDir: Path) { fun method_27050(p: class_5218): Path = saveDir.resolve(p.relativePath) }

/** TextRenderer: 6 pixels a visible character, 9 high */
class class_327 {
    @JvmField val field_2000 = 9
    fun method_1727(text: String) = StandIn.strip(text).length * 6
    fun method_27521(text: String, x: Float, y: Float, color: Int, shadow: Boolean, matrix: org.joml.Matrix4f,
                     consumers: class_4597, layer: class_6415, background: Int, light: Int): Int {
        (consumers as? class_4597.class_4598)?.labels?.add(text)
        return method_1727(text)
    }
    enum class class_6415 { field_33994 }
}

/** MinecraftClient: one instance, built by the stand-in host */
class class_310(val gameDir: Path) {
    @JvmField val field_1705 = class_329()
    @JvmField var field_1724: class_746? = null
    @JvmField var field_1755: class_437? = null
    @JvmField val field_1729 = class_312()
    @JvmField val field_1772 = class_327()
    @JvmField var field_1687: class_638? = null
    var server: class_1132? = class_1132(gameDir.resolve("saves").resolve("world"))
    var serverEntry: class_642? = null
    val window = class_1041(854, 480, 2)
    private val buffers = class_4599()
    fun method_1542() = server != null
    fun method_1558() = serverEntry
    fun method_1576() = server
    fun method_22940() = buffers
    fun method_22683() = window
    companion object {
        lateinit var client: class_310
        @JvmStatic fun method_1551() = client
    }
}
