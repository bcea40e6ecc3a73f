// Stand-in for Fabric API (the mod loader's library, not the loader): each event keeps its listeners
// so that the stand-in host can fire them.
package net.fabricmc.fabric.api.event.player

import net.fabricmc.fabric.api.event.Event
import net.minecraft.class_1268
import net.minecraft.class_1269
import net.minecraft.class_1657
import net.minecraft.class_1937
import net.minecraft.class_2338
import net.minecraft.class_2350

/** The first listener that does not pass decides the result */
fun interface AttackBlockCallback {
    fun interact(player: class_1657, world: class_1937, hand: class_1268, pos: class_2338, direction: class_2350): class_1269

    companion object {
        @JvmField val EVENT = Event<AttackBlockCallback> { ls ->
            AttackBlockCallback { p, w, h, pos, d ->
                ls.asSequence().map { it.interact(p, w, h, pos, d) }.firstOrNull { it != class_1269.field_5811 } ?: class_1269.field_5811
            }
        }
    }
}
