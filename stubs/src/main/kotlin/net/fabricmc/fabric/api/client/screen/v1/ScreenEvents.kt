// Stand-in for Fabric API (the mod loader's library, not the loader): each event keeps its listeners
// so that the stand-in host can fire them.
package net.fabricmc.fabric.api.client.screen.v1

import net.fabricmc.fabric.api.event.Event
import net.minecraft.class_310
import net.minecraft.class_437

object ScreenEvents {
    fun interface BeforeInit { fun beforeInit(client: class_310, screen: class_437, scaledWidth: Int, scaledHeight: Int) }
    @JvmField val BEFORE_INIT = Event<BeforeInit> { ls -> BeforeInit { c, s, w, h -> ls.forEach { it.beforeInit(c, s, w, h) } } }
}

object ScreenKeyboardEvents {
    fun interface BeforeKeyPress { fun beforeKeyPress(screen: class_437, key: Int, scancode: Int, modifiers: Int) }
    @Suppress("UNCHECKED_CAST")
    @JvmStatic fun beforeKeyPress(screen: class_437) = screen.events.getOrPut("beforeKeyPress") {
        Event<BeforeKeyPress> { ls -> BeforeKeyPress { s, k, c, m -> ls.forEach { it.beforeKeyPress(s, k, c, m) } } }
    } as Event<BeforeKeyPress>
}

object ScreenMouseEvents {
    fun interface AfterMouseClick { fun afterMouseClick(screen: class_437, mouseX: Double, mouseY: Double, button: Int) }
    fun interface AfterMouseRelease { fun afterMouseRelease(screen: class_437, mouseX: Double, mouseY: Double, button: Int) }
    @Suppress("UNCHECKED_CAST")
    @JvmStatic fun afterMouseClick(screen: class_437) = screen.events.getOrPut("afterMouseClick") {
        Event<AfterMouseClick> { ls -> AfterMouseClick { s, x, y, b -> ls.forEach { it.afterMouseClick(s, x, y, b) } } }
    } as Event<AfterMouseClick>
    @Suppress("UNCHECKED_CAST")
    @JvmStatic fun afterMouseRelease(screen: class_437) = screen.events.getOrPut("afterMouseRelease") {
        Event<AfterMouseRelease> { ls -> AfterMouseRelease { s, x, y, b -> ls.forEach { it.afterMouseRelease(s, x, y, b) } } }
    } as Event<AfterMouseRelease>
}
