// Stand-in for Blaze3d's render pipeline description (the game's renderer): it only holds its settings.
package com.mojang.blaze3d.pipeline

import com.mojang.blaze3d.platform.DepthTestFunction

class RenderPipeline(val location: String) {
    class Snippet

    class Builder {
        private var location = ""
        fun withLocation(location: String): Builder { this.location = location; return this }
        /**
         * The setting is ignored here, unlike Blaze3d's builder, which keeps it.
         */
        fun withCull(cull: Boolean) = this
        fun withDepthTestFunction(function: DepthTestFunction) = this
        fun withDepthWrite(write: Boolean) = this
        fun build() = RenderPipeline(location)
    }

    companion object { @JvmStatic fun builder(vararg snippets: Snippet) = Builder() }
}
