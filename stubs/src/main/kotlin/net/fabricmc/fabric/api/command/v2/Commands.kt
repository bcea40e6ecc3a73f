// Stand-in for Fabric API (the mod loader's library, not the loader): each event keeps its listeners
// so that the stand-in host can fire them.
package net.fabricmc.fabric.api.command.v2

import com.mojang.brigadier.CommandDispatcher
import com.mojang.brigadier.arguments.ArgumentType
import net.fabricmc.fabric.api.event.Event
import net.minecraft.class_2168
import net.minecraft.class_2170
import net.minecraft.class_2319
import net.minecraft.class_2960
import net.minecraft.class_7157

object ArgumentTypeRegistry {
    val registered = LinkedHashMap<class_2960, Class<*>>()
    @JvmStatic fun <A : ArgumentType<*>> registerArgumentType(id: class_2960, clazz: Class<out A>, serializer: class_2319<A>) {
        // The serializer is ignored, while Fabric API registers it along with the class.
        registered[id] = clazz
    }
}

fun interface CommandRegistrationCallback {
    fun register(dispatcher: CommandDispatcher<class_2168>, registryAccess: class_7157, environment: class_2170.class_5364)

    companion object {
        @JvmField val EVENT = Event<CommandRegistrationCallback> { ls -> CommandRegistrationCallback { d, r, e -> ls.forEach { it.register(d, r, e) } } }
    }
}
