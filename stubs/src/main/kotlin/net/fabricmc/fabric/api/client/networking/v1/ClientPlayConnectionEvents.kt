// Stand-in for Fabric API (the mod loader's library, not the loader): each event keeps its listeners
// so that the stand-in host can fire them.
package net.fabricmc.fabric.api.client.networking.v1

import net.fabricmc.fabric.api.event.Event
import net.minecraft.class_310
import net.minecraft.class_634

class PacketSender

object ClientPlayConnectionEvents {
    fun interface Join { fun onPlayReady(handler: class_634, sender: PacketSender, client: class_310) }
    @JvmField val JOIN = Event<Join> { ls -> Join { h, s, c -> ls.forEach { it.onPlayReady(h, s, c) } } }
}
