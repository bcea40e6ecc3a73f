// Stand-in for Fabric Loader's entrypoint interface (the mod loader).
package net.fabricmc.api

interface ModInitializer {
    fun onInitialize()
}
