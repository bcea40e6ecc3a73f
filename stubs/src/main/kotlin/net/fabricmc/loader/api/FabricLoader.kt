// Stand-in for Fabric Loader (the mod loader): only the config directory, set by the stand-in host.
package net.fabricmc.loader.api

import java.nio.file.Path

class FabricLoader(val configDir: Path) {
    companion object {
        lateinit var loader: FabricLoader
        @JvmStatic fun getInstance() = loader
    }
}
