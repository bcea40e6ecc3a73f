// Stand-in for Fabric API (the mod loader's library, not the loader): each event keeps its listeners
// so that the stand-in host can fire them.
package net.fabricmc.fabric.api.client.rendering.v1.hud

import net.minecraft.class_2960
import net.minecraft.class_332
import net.minecraft.class_9779

fun interface HudElement { fun render(context: class_332, tickCounter: class_9779) }

object HudElementRegistry {
    val elements = LinkedHashMap<class_2960, HudElement>()
    @JvmStatic fun addLast(id: class_2960, element: HudElement) { elements[id] = element }
}
