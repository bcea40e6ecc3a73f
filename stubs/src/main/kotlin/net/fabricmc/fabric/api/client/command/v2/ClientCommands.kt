// Stand-in for Fabric API (the mod loader's library, not the loader): each event keeps its listeners
// so that the stand-in host can fire them.
package net.fabricmc.fabric.api.client.command.v2

import com.mojang.brigadier.CommandDispatcher
import com.mojang.brigadier.LiteralArgumentBuilder
import com.mojang.brigadier.RequiredArgumentBuilder
import com.mojang.brigadier.arguments.ArgumentType
import net.fabricmc.fabric.api.event.Event
import net.minecraft.class_638
import net.minecraft.class_7157
import net.minecraft.class_746

interface FabricClientCommandSource {
    val player: class_746
    val world: class_638
}

object ClientCommandManager {
    @JvmStatic fun literal(name: String) = LiteralArgumentBuilder<FabricClientCommandSource>(name)
    @JvmStatic fun <T> argument(name: String, type: ArgumentType<T>) = RequiredArgumentBuilder<FabricClientCommandSource, T>(name, type)
}

fun interface ClientCommandRegistrationCallback {
    fun register(dispatcher: CommandDispatcher<FabricClientCommandSource>, registryAccess: class_7157)

    companion object {
        @JvmField val EVENT = Event<ClientCommandRegistrationCallback> { ls -> ClientCommandRegistrationCallback { d, r -> ls.forEach { it.register(d, r) } } }
    }
}
