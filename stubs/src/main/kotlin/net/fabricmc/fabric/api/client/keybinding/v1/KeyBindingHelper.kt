// Stand-in for Fabric API (the mod loader's library, not the loader): each event keeps its listeners
// so that the stand-in host can fire them.
package net.fabricmc.fabric.api.client.keybinding.v1

import net.minecraft.class_304

object KeyBindingHelper {
    val bindings = mutableListOf<class_304>()
    /**
     * The same binding is accepted twice, while Fabric API throws.
     */
    @JvmStatic fun registerKeyBinding(binding: class_304): class_304 { bindings += binding; return binding }
}
