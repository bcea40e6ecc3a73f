// Stand-in for Fabric API (the mod loader's library, not the loader): each event keeps its listeners
// so that the stand-in host can fire them.
package net.fabricmc.fabric.api.client.rendering.v1

import net.fabricmc.fabric.api.event.Event
import net.minecraft.class_4184
import net.minecraft.class_4587
import org.joml.Matrix4f

interface WorldRenderContext {
    fun matrixStack(): class_4587?
    fun camera(): class_4184
    fun positionMatrix(): Matrix4f
}

object WorldRenderEvents {
    fun interface End { fun onEnd(context: WorldRenderContext) }
    @JvmField val END = Event<End> { ls -> End { c -> ls.forEach { it.onEnd(c) } } }
}
