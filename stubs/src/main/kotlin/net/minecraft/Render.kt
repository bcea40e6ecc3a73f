// Stand-in for Minecraft's drawing, rendering, input and command classes (not the game): nothing is
// drawn; what the mod draws is recorded so that the stand-in host can print it.
package net.minecraft

import com.mojang.blaze3d.pipeline.RenderPipeline
import com.mojang.brigadier.CommandDispatcher
import com.mojang.brigadier.LiteralArgumentBuilder
import com.mojang.brigadier.RequiredArgumentBuilder
import com.mojang.brigadier.arguments.ArgumentType
import org.joml.Matrix3x2fStack
import org.joml.Matrix4f
import org.joml.Matrix4fStack
import org.joml.Quaternionf

/** DrawContext: records filled boxes and texts */
class class_332(private val width: Int) {
    val drawn = mutableListOf<String>()
    private val matrices = Matrix3x2fStack(8)
    fun method_51448() = matrices
    fun method_51421() = width
    fun method_48196(pipeline: RenderPipeline, x1: Int, y1: Int, x2: Int, y2: Int, color: Int) {
        // Only records the rectangle as a line of text; unlike the game's fill, nothing is drawn.
        drawn += "fill $x1 $y1 $x2 $y2 #%08X".format(color)
    }
    fun method_51433(font: class_327, text: String, x: Int, y: Int, color: Int, shadow: Boolean): Int {
        drawn += "text $x $y ${StandIn.strip(text)}"
        return font.method_1727(text)
    }
}

/** RenderTickCounter */
class class_9779

/** RenderPipelines */
object class_10799 {
    @JvmField val field_56860 = RenderPipeline.Snippet()
    @JvmField val field_56879: RenderPipeline = RenderPipeline.builder(field_56860).withLocation("pipeline/gui").build()
    @JvmStatic fun method_67887(pipeline: RenderPipeline) = pipeline
}

/** RenderLayer */
class class_1921(val name: String) {
    /** MultiPhaseParameters */
    class class_4688 {
        class class_4689 { fun method_23617(outline: Boolean) = class_4688() }
        companion object { @JvmStatic fun method_23598() = class_4689() }
    }
    companion object {
        @JvmStatic fun method_24049(name: String, size: Int, crumbling: Boolean, translucent: Boolean,
                                    pipeline: RenderPipeline, params: class_4688) = class_1921(name)
    }
}

/** VertexConsumer: counts vertices */
class class_4588 {
    var vertices = 0
    /**
     * Only counts the vertex and ignores its position. The color call below ignores its color,
     * while the game's consumer stores both.
     */
    fun method_22918(matrix: Matrix4f, x: Float, y: Float, z: Float): class_4588 { vertices++; return this }
    fun method_39415(color: Int) = this
}

/** VertexConsumerProvider */
interface class_4597 {
    fun getBuffer(layer: class_1921): class_4588

    /** Immediate: holds what was queued until it is drawn */
    class class_4598 : class_4597 {
        val buffer = class_4588()
        val labels = mutableListOf<String>()
        var drawnQuads = 0
        override fun getBuffer(layer: class_1921) = buffer
        /**
         * Draws nothing. It adds the queued vertices as quads, four to a quad, then clears the
         * count.
         */
        fun method_22993() { drawnQuads += buffer.vertices / 4; buffer.vertices = 0 }
    }
}

/** BufferBuilderStorage */
class class_4599 { val immediate = class_4597.class_4598(); fun method_23000() = immediate }

/** MatrixStack */
class class_4587 {
    private val stack = Matrix4fStack(16)
    fun method_22903() { stack.pushMatrix() }
    fun method_22909() { stack.popMatrix() }
    fun method_22904(x: Double, y: Double, z: Double) { stack.translate(x.toFloat(), y.toFloat(), z.toFloat()) }
    fun method_22905(x: Float, y: Float, z: Float) { stack.scale(x, y, z) }
    fun method_22907(q: Quaternionf) { stack.rotate(q) }
}

/** Vec3d */
class class_243(@JvmField val field_1352: Double, @JvmField val field_1351: Double, @JvmField val field_1350: Double)

/** Camera */
class class_4184(private val pos: class_243) {
    fun method_19326() = pos
    /**
     * Always gives the identity rotation, unlike the game's camera, which returns the way it
     * faces.
     */
    fun method_23767() = Quaternionf()
}

/** KeyBinding: counts presses until they are handled */
class class_304(val translationKey: String, type: class_3675.class_307, code: Int, category: String) {
    var timesPressed = 0
    fun method_1436() = timesPressed > 0 && timesPressed-- > 0
}

/** InputUtil */
object class_3675 {
    enum class class_307 { field_1668 }
    class class_306(private val code: Int) { fun method_1444() = code }
    @JvmField val field_16237 = class_306(-1)
}

/** CommandRegistryAccess */
class class_7157

/** ServerCommandSource */
class class_2168(private val world: class_3218) { fun method_9225() = world }

/** CommandManager */
object class_2170 {
    enum class class_5364 { field_25419 }
    @JvmStatic fun method_9247(name: String) = LiteralArgumentBuilder<class_2168>(name)
    @JvmStatic fun <T> method_9244(name: String, type: ArgumentType<T>) = RequiredArgumentBuilder<class_2168, T>(name, type)
}

/** ConstantArgumentSerializer */
class class_2319<A : ArgumentType<*>>(val factory: () -> A) {
    companion object { @JvmStatic fun <A : ArgumentType<*>> method_41999(factory: () -> A) = class_2319(factory) }
}

