// Stand-in for Fabric API (the mod loader's library, not the loader): each event keeps its listeners
// so that the stand-in host can fire them.
package net.fabricmc.fabric.api.client.event.lifecycle.v1

import net.fabricmc.fabric.api.event.Event
import net.minecraft.class_310
import net.minecraft.class_638

object ClientTickEvents {
    fun interface EndTick { fun onEndTick(client: class_310) }
    fun interface EndWorldTick { fun onEndTick(world: class_638) }
    @JvmField val END_CLIENT_TICK = Event<EndTick> { ls -> EndTick { c -> ls.forEach { it.onEndTick(c) } } }
    @JvmField val END_WORLD_TICK = Event<EndWorldTick> { ls -> EndWorldTick { w -> ls.forEach { it.onEndTick(w) } } }
}

object ClientWorldEvents {
    fun interface AfterClientWorldChange { fun afterWorldChange(client: class_310, world: class_638) }
    @JvmField val AFTER_CLIENT_WORLD_CHANGE = Event<AfterClientWorldChange> { ls ->
        AfterClientWorldChange { c, w -> ls.forEach { it.afterWorldChange(c, w) } }
    }
}
