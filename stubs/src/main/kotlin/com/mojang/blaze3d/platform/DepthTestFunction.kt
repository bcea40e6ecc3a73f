// Stand-in for Blaze3d's depth test setting (the game's renderer).
package com.mojang.blaze3d.platform

enum class DepthTestFunction { NO_DEPTH_TEST }
