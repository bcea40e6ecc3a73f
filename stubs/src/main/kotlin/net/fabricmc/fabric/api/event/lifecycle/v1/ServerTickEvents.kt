// Stand-in for Fabric API (the mod loader's library, not the loader): each event keeps its listeners
// so that the stand-in host can fire them.
package net.fabricmc.fabric.api.event.lifecycle.v1

import net.fabricmc.fabric.api.event.Event
import net.minecraft.class_3218

object ServerTickEvents {
    fun interface EndWorldTick { fun onEndTick(world: class_3218) }
    @JvmField val END_WORLD_TICK = Event<EndWorldTick> { ls -> EndWorldTick { w -> ls.forEach { it.onEndTick(w) } } }
}
