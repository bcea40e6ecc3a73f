package net.prisalin.ezregistergui

import com.mojang.blaze3d.pipeline.RenderPipeline
import com.mojang.blaze3d.platform.DepthTestFunction
import com.mojang.brigadier.arguments.BoolArgumentType
import com.mojang.brigadier.arguments.FloatArgumentType
import com.mojang.brigadier.arguments.IntegerArgumentType
import com.mojang.brigadier.arguments.StringArgumentType
import java.util.LinkedList
import net.fabricmc.api.ModInitializer
import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager.argument
import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager.literal
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientWorldEvents
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents
import net.fabricmc.fabric.api.client.screen.v1.ScreenKeyboardEvents
import net.fabricmc.fabric.api.client.screen.v1.ScreenMouseEvents
import net.fabricmc.fabric.api.command.v2.ArgumentTypeRegistry
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents
import net.fabricmc.fabric.api.event.player.AttackBlockCallback
import net.minecraft.class_10799
import net.minecraft.class_124
import net.minecraft.class_1269
import net.minecraft.class_156
import net.minecraft.class_1921
import net.minecraft.class_2168
import net.minecraft.class_2170
import net.minecraft.class_2246
import net.minecraft.class_2319
import net.minecraft.class_2338
import net.minecraft.class_2382
import net.minecraft.class_2741
import net.minecraft.class_2960
import net.minecraft.class_304
import net.minecraft.class_310
import net.minecraft.class_327
import net.minecraft.class_3675
import net.minecraft.class_5251
import org.joml.Matrix4f
import org.joml.Quaternionf
import org.slf4j.Logger
import org.slf4j.LoggerFactory

object EZRegisterGUI : ModInitializer {
    private val logger: Logger = LoggerFactory.getLogger("ezregistergui")

    private val MC = class_310.method_1551()

    private var isEnabled = false
    private var useBreakToSelect = true
    private var useSelectMSB = true // whether to select most significant bit
    private var guiScale = 1f
    /**
     * Must be recomputed whenever guiScale changes; the scale command does this.
     */
    private var guiScaleInv = 1f / guiScale

    private var shouldAutoFitGui = true
    private var autoFitMode = FitMode.OLD_FIRST
    private var guiPaddingLeft = 10
    private var guiPaddingTop = 10
    private var guiPaddingRight = 10
    private var guiPaddingBottom = 10
    private var guiShowGroupNames = true
    private var guiSpacingX = 5
    private var guiSpacingY = 10
    /**
     * 0 differs from any real window width, so the first frame always triggers an auto-fit.
     */
    private var guiWindowScaledWidth = 0 // used as flag when auto fitting GUI and only autofit when changed
    private var guiBackgroundOpacity = 0.4f

    private var drawMarkers = false
    private var markerScale = 0.1f
    private var showOnlyCurrentMarkers = false
    private var showValuesOnMarkers = 0f
    private var showMarkerSpacingIndicator = false

    /**
     * False with no screen open; otherwise the open screen's check decides.
     */
    private val isGamePaused = { MC.field_1755?.method_25421() ?: false }
    private var dragStartX = 0.0
    private var dragStartY = 0.0
    private var scalingX = 1.0
    private var scalingY = 1.0
    private var errAccX = 0.0
    private var errAccY = 0.0
    private var performedDrag = false

    private var isRepositioning = false

    private var isSerialPaused = false
    /**
     * A radix of 0 means no trigger is set. Markers are drawn only for radix > 0, and the remove
     * commands restore exactly this value.
     */
    private var serialTriggerStart = RegisterEntry(class_2338(0, 0, 0), 0, false, "", class_2382(0, -2, 0), 0u)
    private var serialTriggerStop = RegisterEntry(class_2338(0, 0, 0), 0, false, "", class_2382(0, -2, 0), 0u)

    private var isSelecting = false
    private var selectedName = ""
    private var selectedProperties = RegisterEntry(class_2338(0, 0, 0), 8, false, "", class_2382(0, -2, 0), 2u)
    /**
     * Unlike registered entries, this radix holds the base itself, not base minus 1; /ezconfig
     * template set stores it unchanged as well.
     */
    private var templateProperties = RegisterEntry(class_2338(0, 0, 0), 8, false, "", class_2382(0, -2, 0), 2u)

    /**
     * Insertion order is kept. It sets the row order in each window and the order of suggestions,
     * and rename rebuilds the map to preserve it.
     */
    internal val registeredRegisters = LinkedHashMap<String, RegisterEntry>()

    /**
     * Insertion order sets the window drawing order, the group drag indices and the next-group key
     * cycle.
     */
    private val groups = LinkedHashMap<String, GroupEntry>()
    private var currentGroup = ""
    private var indicateCurrentGroup = true

    /**
     * Names fully matching this are suggested as typed; anything else is suggested inside double
     * quotes.
     */
    private val validNameRegex = Regex("[a-zA-Z0-9_+-.]+")
    private val safeExecutionCommandsQueue = LinkedList<String>()
    private var safeExecutionTickInterval = 2

    private val commandDeck = CommandDeck()

    /**
     * These lateinit values must be assigned before a command reads them. Reading one earlier
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var stackNamingModes: Array<String>

    private lateinit var isaTree: IsaNode

    private lateinit var lastWorldAutoloaded: String

    enum class DisplayMode { BINARY, TERNARY, QUATERNARY, QUINARY, SENARY, SEPTENARY, OCTAL, NONARY, DECIMAL, UNDECIMAL, DUODECIMAL, TRIDECIMAL, TETRADECIMAL, PENTADECIMAL, HEXADECIMAL, SIGNED_DECIMAL }
    enum class FitMode { OLD_FIRST, NEW_FIRST, WIDE_FIRST, TALL_FIRST, TIGHT }

    override fun onInitialize() {
        logger.info("Initializing EZ Register GUI!")
        // Register DisplayMode and FitMode arguments
        ArgumentTypeRegistry.registerArgumentType(
            class_2960.method_60655("ezregistergui", "display_mode"),
            DisplayModeArgument::class.java,
            class_2319.method_41999(::DisplayModeArgument)
        )
        ArgumentTypeRegistry.registerArgumentType(
            class_2960.method_60655("ezregistergui", "fit_mode"),
            FitModeArgument::class.java,
            class_2319.method_41999(::FitModeArgument)
        )
        // The default group has an empty name and is shown to the user as "default".
        addGroup(currentGroup) // add the default group
        tryMakeDefaultProfile()
        readDefaultWorldAutoload()

        // Covers world changes, including dimension changes; JOIN below also loads right after
        // connecting to a server.
        ClientWorldEvents.AFTER_CLIENT_WORLD_CHANGE.register { client, _ ->
            if (MC.method_1542()) {
                loadDefaultWorldProfile() // singleplayer always loads the world profile
            } else if(client.method_1558() != null) {
                loadDefaultWorldProfile() // servers load it only when a server entry is known
            }
        }
        ClientPlayConnectionEvents.JOIN.register { _, _, client ->//load immediately after joining any server
            if (!MC.method_1542() && client.method_1558() != null) {
                loadDefaultWorldProfile()
            }
        }

        var tryDrag = false
        // -1 means nothing is dragged, -2 means the command deck, and 0 or more is the index of a
        // visible group in drawing order.
        var currentDraggedWindowId = -1
        var trySelect = false


        // reset the drag state when a key is pressed on a screen
        ScreenEvents.BEFORE_INIT.register { _, screen, _, _ ->
            ScreenKeyboardEvents.beforeKeyPress(screen).register { _, _, _, _ ->
                tryDrag = false
                trySelect = false
                currentDraggedWindowId = -1
                // Setting performedDrag here stops the following left release from counting as a
                // deck click.
                performedDrag = true
            }

            ScreenMouseEvents.afterMouseClick(screen).register { _, x, y, button ->
                if (isGamePaused()) return@register
                when (button) {
                    0 -> {
                        tryDrag = true
                        dragStartX = x * guiScaleInv
                        dragStartY = y * guiScaleInv
                        // Ratio of the screen's scaled mouse coordinate to the raw cursor
                        // position. Later frames multiply the raw cursor by it to get screen
                        // coordinates without a mouse event. guiScaleInv then converts those to
                        // GUI units.
                        scalingX = x / MC.field_1729.method_1603()
                        scalingY = y / MC.field_1729.method_1604()
                        errAccX = 0.0
                        errAccY = 0.0
                        performedDrag = false

                        run {
                            val mx = MC.field_1729.method_1603() * scalingX * guiScaleInv
                            val my = MC.field_1729.method_1604() * scalingY * guiScaleInv
                            commandDeck.onStartClick(mx.toInt(), my.toInt())
                        }
                    }
                    1 -> {
                        trySelect = true
                        dragStartX = x * guiScaleInv
                        dragStartY = y * guiScaleInv
                        scalingX = x / MC.field_1729.method_1603()
                        scalingY = y / MC.field_1729.method_1604()

                        run {
                            val mx = MC.field_1729.method_1603() * scalingX * guiScaleInv
                            val my = MC.field_1729.method_1604() * scalingY * guiScaleInv
                            commandDeck.handleSelect(mx.toInt(), my.toInt())
                        }
                    }
                }
            }

            ScreenMouseEvents.afterMouseRelease(screen).register { _, x, y, button ->
                if (isGamePaused()) return@register
                when (button) {
                    0 -> {
                        tryDrag = false
                        currentDraggedWindowId = -1

                        // A release counts as a deck click only if the press did not turn into a
                        // drag or get cancelled by a key press.
                        if (!performedDrag) {
                            val mx = MC.field_1729.method_1603() * scalingX * guiScaleInv
                            val my = MC.field_1729.method_1604() * scalingY * guiScaleInv
                            commandDeck.onStopClick(mx.toInt(), my.toInt())
                        }
                    }
                    1 -> {
                        trySelect = false
                    }
                }
            }
        }

        var nextAvailableTime = 0L
        // A fixed 333 ms window after a selection or reposition blocks further handling. During
        // it, attacks get the same result as a handled selection instead of the pass result.
        AttackBlockCallback.EVENT.register { _, _, _, pos, _ ->
            if (nextAvailableTime > class_156.method_659())
                return@register class_1269.field_5814

            // A pending reposition takes priority over a pending selection; only one of them runs
            // per attack.
            if (isRepositioning) {
                isRepositioning = false
                nextAvailableTime = class_156.method_659() + 333 // short cooldown before the next selection
                sendChatMessage("Repositioning registers to selected block")
                repositionRegisters(selectedName, pos)
                return@register class_1269.field_5814
            }

            if (!isSelecting)
                return@register class_1269.field_5811

            isSelecting = false
            nextAvailableTime = class_156.method_659() + 333 // short cooldown before the next selection
            // Uses the properties prepared when the selection was started, not the current
            // template.
            registerRegister(selectedName, pos, selectedProperties.bitSize, selectedProperties.inverted, selectedProperties.spacing, selectedProperties.radix)
            sendChatMessage("Registered §b$selectedName§f at position §4${pos.method_10263()} §2${pos.method_10264()} §3${pos.method_10260()}")
            class_1269.field_5814
        }

        // render world markers
        val markersRenderPipeline = class_10799.method_67887(
            RenderPipeline.builder(class_10799.field_56860)
                .withLocation("pipeline/ezregistergui_markers")
                .withCull(false)
                .withDepthTestFunction(DepthTestFunction.NO_DEPTH_TEST)
                .withDepthWrite(false) // non solid things will show register position properly
                .build()
        )
        val markersRenderLayer = class_1921.method_24049(
            "ezregistergui_markers",
            1536,
            false,
            true,
            markersRenderPipeline,
            class_1921.class_4688.method_23598().method_23617(false),
        )
        WorldRenderEvents.END.register { context ->
            if (!isEnabled || !drawMarkers)
                return@register
            val matrixStack = context.matrixStack() ?: return@register

            val tr = MC.field_1772
            val consumer = MC.method_22940().method_23000()
            val vec3d = context.camera().method_19326()
            val camX = vec3d.field_1352
            val camY = vec3d.field_1351
            val camZ = vec3d.field_1350

            // ARGB with alpha 0x99 (153 of 255), a mostly opaque black behind marker text.
            val colBg = 0x99000000.toInt()

            // Start and stop triggers share the marker code: start is green and offset +0.2 on x,
            // stop is red and offset -0.2.
            if (serialTriggerStart.radix > 0u) {
                val myMat = Matrix4f(context.positionMatrix())
                val regPosX = serialTriggerStart.pos.method_10263()
                val regPosY = serialTriggerStart.pos.method_10264()
                val regPosZ = serialTriggerStart.pos.method_10260()
                val col = 0xFF55FF55.toInt()

                matrixStack.method_22903()
                matrixStack.method_22904(
                    regPosX - camX,
                    regPosY - camY,
                    regPosZ - camZ
                )
                // Moves from the block corner to its centre.
                matrixStack.method_22904(0.5, 0.5, 0.5)
                myMat.translate(
                    regPosX.toFloat() - camX.toFloat(),
                    regPosY.toFloat() - camY.toFloat(),
                    regPosZ.toFloat() - camZ.toFloat()
                )
                myMat.translate(0.5f, 0.5f, 0.5f)

                matrixStack.method_22903()
                var angle = 0f
                // A radix above 1 turns the square 45 degrees into a diamond, so the two trigger
                // kinds can be told apart.
                if (serialTriggerStart.radix > 1u)
                    angle = 45f

                matrixStack.method_22904(0.2, 0.1, 0.0)
                matrixStack.method_22907(context.camera().method_23767().invert())
                matrixStack.method_22907(Quaternionf().fromAxisAngleDeg(0f, 0f, 1f, 180f))
                // Only x and y are scaled; the marker is a flat camera-facing quad.
                matrixStack.method_22905(markerScale, markerScale, 1f)
                myMat.translate(0.2f, 0.1f, 0f)
                myMat.rotate(context.camera().method_23767().invert())
                myMat.rotate(Quaternionf().fromAxisAngleDeg(1f, 0f, 0f, 180f))
                myMat.rotate(Quaternionf().fromAxisAngleDeg(0f, 0f, 1f, angle))
                myMat.scale(markerScale, markerScale, 1f)

                // With xOff and yOff at 0.8, the square is 1.6 units wide before markerScale is
                // applied.
                val xOff = 0.8f
                val yOff = 0.8f
                val vc = consumer.getBuffer(markersRenderLayer)
                vc.method_22918(myMat, -xOff, -yOff, 0f).method_39415(col)
                vc.method_22918(myMat, -xOff, yOff, 0f).method_39415(col)
                vc.method_22918(myMat, xOff, yOff, 0f).method_39415(col)
                vc.method_22918(myMat, xOff, -yOff, 0f).method_39415(col)
                matrixStack.method_22909()
                matrixStack.method_22909()
            }
            if (serialTriggerStop.radix > 0u) {
                val myMat = Matrix4f(context.positionMatrix())
                val regPosX = serialTriggerStop.pos.method_10263()
                val regPosY = serialTriggerStop.pos.method_10264()
                val regPosZ = serialTriggerStop.pos.method_10260()
                val col = 0xFFFF5555.toInt()
                matrixStack.method_22903()
                matrixStack.method_22904(
                    regPosX - camX,
                    regPosY - camY,
                    regPosZ - camZ
                )
                matrixStack.method_22904(0.5, 0.5, 0.5)
                myMat.translate(
                    regPosX.toFloat() - camX.toFloat(),
                    regPosY.toFloat() - camY.toFloat(),
                    regPosZ.toFloat() - camZ.toFloat()
                )
                myMat.translate(0.5f, 0.5f, 0.5f)

                matrixStack.method_22903()
                var angle = 0f
                if (serialTriggerStop.radix > 1u)
                    angle = 45f

                matrixStack.method_22904(-0.2, 0.1, 0.0)
                matrixStack.method_22907(context.camera().method_23767().invert())
                matrixStack.method_22907(Quaternionf().fromAxisAngleDeg(0f, 0f, 1f, 180f))
                matrixStack.method_22905(markerScale, markerScale, 1f)
                myMat.translate(-0.2f, 0.1f, 0f)
                myMat.rotate(context.camera().method_23767().invert())
                myMat.rotate(Quaternionf().fromAxisAngleDeg(1f, 0f, 0f, 180f))
                myMat.rotate(Quaternionf().fromAxisAngleDeg(0f, 0f, 1f, angle))
                myMat.scale(markerScale, markerScale, 1f)

                val xOff = 0.8f
                val yOff = 0.8f
                val vc = consumer.getBuffer(markersRenderLayer)
                vc.method_22918(myMat, -xOff, -yOff, 0f).method_39415(col)
                vc.method_22918(myMat, -xOff, yOff, 0f).method_39415(col)
                vc.method_22918(myMat, xOff, yOff, 0f).method_39415(col)
                vc.method_22918(myMat, xOff, -yOff, 0f).method_39415(col)
                matrixStack.method_22909()
                matrixStack.method_22909()
            }


            // Extension registers (0x1000) take the visibility of their base register's group.
            // Both the base entry and that group must exist, or the `!!` throws.
            val regsToDraw = registeredRegisters
                .filter { (_, it) ->
                    val group = if (it.radix and 0x1000u > 0u) {
                        registeredRegisters[it.group]!!.group
                    } else {
                        it.group
                    }
                    ((!showOnlyCurrentMarkers) || currentGroup == group) && !groups[group]!!.hidden
                }
                .toSortedMap { a, b -> // sort by distance to the camera, farthest first
                    val aPos = registeredRegisters[a]!!.pos
                    val bPos = registeredRegisters[b]!!.pos
                    // Squared distance from the camera to the block centre (+0.5); the square root
                    // is not needed for ordering.
                    val aL = Math.pow(aPos.method_10263() + 0.5 - camX, 2.0) + Math.pow(aPos.method_10264() + 0.5 - camY, 2.0) + Math.pow(aPos.method_10260() + 0.5 - camZ, 2.0)
                    val bL = Math.pow(bPos.method_10263() + 0.5 - camX, 2.0) + Math.pow(bPos.method_10264() + 0.5 - camY, 2.0) + Math.pow(bPos.method_10260() + 0.5 - camZ, 2.0)
                    // Sorted farthest first, so nearer markers are drawn over farther ones; the
                    // pipeline has no depth test. Equal distances fall back to the name. A
                    // comparator that returned 0 would make the sorted map treat two registers as
                    // one key and drop one.
                    if (aL > bL + 1e-6) -1 else if (aL + 1e-6 < bL) 1 else a.compareTo(b)
                }

            for (regVal in regsToDraw) {
                val regName = regVal.key
                val regEntry = regVal.value
                val group = if (regEntry.radix and 0x1000u > 0u) {
                    registeredRegisters[regEntry.group]!!.group
                } else {
                    regEntry.group
                }
                val groupEntry = groups[group]!!

                // offset and scale by camera position
                val colText = groupEntry.color.method_27716()

                val regPosX = regEntry.pos.method_10263()
                val regPosY = regEntry.pos.method_10264()
                val regPosZ = regEntry.pos.method_10260()
                val myMat = Matrix4f(context.positionMatrix())

                matrixStack.method_22903()
                matrixStack.method_22904(
                    regPosX - camX,
                    regPosY - camY,
                    regPosZ - camZ
                )
                matrixStack.method_22904(0.5, 0.5, 0.5)
                myMat.translate(
                    regPosX.toFloat() - camX.toFloat(),
                    regPosY.toFloat() - camY.toFloat(),
                    regPosZ.toFloat() - camZ.toFloat()
                )
                myMat.translate(0.5f, 0.5f, 0.5f)

                matrixStack.method_22903()

                // Draws a bar from the register position toward its last digit. With spacing
                // (0,-2,0) and 8 digits it ends 14 blocks lower, at y -14.4 relative to the
                // centre. The bar fades from the group colour to halfColor of it.
                if (showMarkerSpacingIndicator) {
                    val t = consumer.getBuffer(markersRenderLayer)
                    val tm = myMat
                    // colText is a 24-bit RGB value; adding 0xFF000000 sets full alpha. This only
                    // works while its top byte is zero.
                    val tesc = colText + 0xFF000000.toInt()
                    val tesc2 = 0xFF000000.toInt() + halfColor(colText)
                    val rx = 0f
                    val ry = -0.4f
                    val rz = 0f
                    val rye = ry + regEntry.spacing.method_10264() * (regEntry.bitSize - 1)
                    val rze = rz + regEntry.spacing.method_10260() * (regEntry.bitSize - 1)
                    val rxe = rx + regEntry.spacing.method_10263() * (regEntry.bitSize - 1)
                    val eps = 0.2f

                    // Each bar is three crossing quads, one per axis, 0.4 wide (2 * eps). Each
                    // quad is emitted twice with opposite winding.
                    t.method_22918(tm, rx - eps, ry, rz)
                        .method_39415(tesc)
                    t.method_22918(tm, rx + eps, ry, rz)
                        .method_39415(tesc)
                    t.method_22918(tm, rxe + eps, rye, rze)
                        .method_39415(tesc2)
                    t.method_22918(tm, rxe - eps, rye, rze)
                        .method_39415(tesc2)

                    t.method_22918(tm, rx + eps, ry, rz)
                        .method_39415(tesc)
                    t.method_22918(tm, rx - eps, ry, rz)
                        .method_39415(tesc)
                    t.method_22918(tm, rxe - eps, rye, rze)
                        .method_39415(tesc2)
                    t.method_22918(tm, rxe + eps, rye, rze)
                        .method_39415(tesc2)

                    t.method_22918(tm, rx, ry, rz - eps)
                        .method_39415(tesc)
                    t.method_22918(tm, rx, ry, rz + eps)
                        .method_39415(tesc)
                    t.method_22918(tm, rxe, rye, rze + eps)
                        .method_39415(tesc2)
                    t.method_22918(tm, rxe, rye, rze - eps)
                        .method_39415(tesc2)

                    t.method_22918(tm, rx, ry, rz + eps)
                        .method_39415(tesc)
                    t.method_22918(tm, rx, ry, rz - eps)
                        .method_39415(tesc)
                    t.method_22918(tm, rxe, rye, rze - eps)
                        .method_39415(tesc2)
                    t.method_22918(tm, rxe, rye, rze + eps)
                        .method_39415(tesc2)

                    t.method_22918(tm, rx, ry - eps, rz)
                        .method_39415(tesc)
                    t.method_22918(tm, rx, ry + eps, rz)
                        .method_39415(tesc)
                    t.method_22918(tm, rxe, rye + eps, rze)
                        .method_39415(tesc2)
                    t.method_22918(tm, rxe, rye - eps, rze)
                        .method_39415(tesc2)

                    t.method_22918(tm, rx, ry + eps, rz)
                        .method_39415(tesc)
                    t.method_22918(tm, rx, ry - eps, rz)
                        .method_39415(tesc)
                    t.method_22918(tm, rxe, rye - eps, rze)
                        .method_39415(tesc2)
                    t.method_22918(tm, rxe, rye + eps, rze)
                        .method_39415(tesc2)
                }

                matrixStack.method_22904(0.0, 0.1, 0.0)
                matrixStack.method_22907(context.camera().method_23767().invert())
                matrixStack.method_22907(Quaternionf().fromAxisAngleDeg(0f, 0f, 1f, 180f))
                matrixStack.method_22905(markerScale, markerScale, 1f)
                myMat.translate(0.0f, 0.1f, 0f)
                myMat.rotate(context.camera().method_23767().invert())
                myMat.rotate(Quaternionf().fromAxisAngleDeg(1f, 0f, 0f, 180f))
                myMat.scale(markerScale, markerScale, 1f)

                val rowText1 = "$regName"
                // Half the text width, used to centre the name on the marker.
                val rowOffX1 = tr.method_1727(rowText1) * 0.5f
                val rowOffY1 = tr.field_2000 * 0.5f

                val rowText2 = stringValue(regEntry.value, groupEntry.displayMode, regEntry.bitSize, regEntry.radix, groupEntry.separatorSize)
                // showValuesOnMarkers is 0 or 1, so when values are off the value row takes no
                // space in the centring below.
                val rowOffX2 = tr.method_1727(rowText2) * 0.5f * 0.4f * showValuesOnMarkers
                val rowOffY2 =                               rowOffY1 * 0.4f * showValuesOnMarkers

                val maxRowOffX = Math.max(rowOffX1, rowOffX2)
                val maxRowOffY = rowOffY1 + rowOffY2

                tr.method_27521(
                    rowText1,
                    -rowOffX1,
                    -maxRowOffY,
                    colText + 0xFF000000.toInt(),
                    false,
                    myMat,
                    consumer,
                    class_327.class_6415.field_33994,
                    colBg,
                    0xF000F0
                )
                // Extension registers show only their name; their value belongs to the base
                // register.
                if (showValuesOnMarkers > 0 && (regEntry.radix and 0x1000u) == 0u) {
                    matrixStack.method_22905(0.4f, 0.4f, 1f)
                    myMat.scale(0.4f, 0.4f, 1f)
                    // Undoes the 0.4 scale applied just above, so the offsets computed in unscaled
                    // units land in the right place.
                    val s = 2.5f
                    tr.method_27521(
                        rowText2,
                        -rowOffX2 * s,
                        (rowOffY1 - rowOffY2) * s + 1f,
                        0xFFFFFFFF.toInt(),
                        false,
                        myMat,
                        consumer,
                        class_327.class_6415.field_33994,
                        colBg,
                        0xF000F0
                    )
                }

                matrixStack.method_22909()
                matrixStack.method_22909()
            }

            // Flushes the vertices and text queued into the shared consumer this frame.
            consumer.method_22993()
        }

        val toggleKeyBinding = KeyBindingHelper.registerKeyBinding(class_304(
            "key.ezregistergui.toggle",
            class_3675.class_307.field_1668,
            class_3675.field_16237.method_1444(),
            "category.ezregistergui.main"
        ))
        val nextGroupKeyBinding = KeyBindingHelper.registerKeyBinding(class_304(
            "key.ezregistergui.nextgroup",
            class_3675.class_307.field_1668,
            class_3675.field_16237.method_1444(),
            "category.ezregistergui.main"
        ))
        val serialToggleKeyBinding = KeyBindingHelper.registerKeyBinding(class_304(
            "key.ezregistergui.serialtoggle",
            class_3675.class_307.field_1668,
            class_3675.field_16237.method_1444(),
            "category.ezregistergui.main"
        ))

        val nextCommandKeyBinding = KeyBindingHelper.registerKeyBinding(class_304(
            "key.ezregistergui.nextcmd",
            class_3675.class_307.field_1668,
            class_3675.field_16237.method_1444(),
            "category.ezregistergui.main"
        ))
        val previousCommandKeyBinding = KeyBindingHelper.registerKeyBinding(class_304(
            "key.ezregistergui.previouscmd",
            class_3675.class_307.field_1668,
            class_3675.field_16237.method_1444(),
            "category.ezregistergui.main"
        ))
        val executeCommandKeyBinding = KeyBindingHelper.registerKeyBinding(class_304(
            "key.ezregistergui.executecmd",
            class_3675.class_307.field_1668,
            class_3675.field_16237.method_1444(),
            "category.ezregistergui.main"
        ))

        var safeExecutionCommandsTick = 0

        ClientTickEvents.END_CLIENT_TICK.register { _ ->
            if (safeExecutionCommandsTick <= 0) {
                if (safeExecutionCommandsQueue.isNotEmpty()) {
                    // The command leaves the queue before the player check, so it is dropped if no
                    // player or connection exists at that moment.
                    val cmd = safeExecutionCommandsQueue.removeFirst()
                    safeExecutionCommandsTick = safeExecutionTickInterval // limit command execution rate
                    MC.field_1724?.field_3944?.method_45730(cmd)
                }
            } else {
                safeExecutionCommandsTick--
            }

            // Loops so every press queued since the last tick is handled, not just one.
            while (toggleKeyBinding.method_1436()) {
                isEnabled = !isEnabled
                if (isEnabled)
                    sendOverlayMessage("Rendering enabled")
                else
                    sendOverlayMessage("Rendering disabled")
            }
            while (nextGroupKeyBinding.method_1436()) {
                if (groups.isEmpty()) {
                    sendOverlayMessage("There are no groups")
                    break
                }

                var isNext = false
                var notFound = true
                // Only visible groups take part in the cycle; the group after the current one
                // becomes current.
                for ((gn, _) in groups.filter { (_, it) -> !it.hidden }) {
                    if (isNext) {
                        currentGroup = gn
                        notFound = false
                        break
                    } else if (gn == currentGroup) {
                        isNext = true
                    }
                }
                // Reached when the current group is the last visible one or is not among them;
                // selection then wraps to the first group in insertion order.
                if (notFound) {
                    currentGroup = groups.keys.iterator().next()
                }
                // While the overlay is on, the window highlight shows the current group, so the
                // message is only needed when it is off.
                if (!isEnabled)
                    sendOverlayMessage("Currently selected group: §b${if (currentGroup == "") "default" else currentGroup}")
            }

            while (serialToggleKeyBinding.method_1436()) {
                isSerialPaused = !isSerialPaused
                if (isSerialPaused)
                    sendOverlayMessage("Paused serial processing")
                else
                    sendOverlayMessage("Resumed serial processing")
            }

            while (nextCommandKeyBinding.method_1436()) {
                if (commandDeck.commands.isEmpty()) {
                    sendOverlayMessage("There are no commands bound")
                    break
                }

                var isNext = false
                for ((cmdName, _) in commandDeck.commands) {
                    if (isNext) {
                        commandDeck.selectedCommand = cmdName
                        isNext = false
                        break
                    } else if (cmdName == commandDeck.selectedCommand) {
                        isNext = true
                    }
                }
                // isNext still true means the selected command was last, so the selection wraps to
                // the first. An empty selection also starts at the first command.
                if (isNext or commandDeck.selectedCommand.isEmpty()) {
                    commandDeck.selectedCommand = commandDeck.commands.keys.iterator().next()
                }
                if (!commandDeck.enabled)
                    sendOverlayMessage("Currently selected command: §b${commandDeck.selectedCommand}")
            }
            while (previousCommandKeyBinding.method_1436()) {
                if (commandDeck.commands.isEmpty()) {
                    sendOverlayMessage("There are no commands bound")
                    break
                }

                var isNext = false
                for ((cmdName, _) in commandDeck.commands.reversed()) {
                    if (isNext) {
                        commandDeck.selectedCommand = cmdName
                        isNext = false
                        break
                    } else if (cmdName == commandDeck.selectedCommand) {
                        isNext = true
                    }
                }
                // Same wrap as above, over the reversed order: after the first command comes the
                // last.
                if (isNext or commandDeck.selectedCommand.isEmpty()) {
                    commandDeck.selectedCommand = commandDeck.commands.keys.reversed().iterator().next()
                }
                if (!commandDeck.enabled)
                    sendOverlayMessage("Currently selected command: §b${commandDeck.selectedCommand}")
            }
            while (executeCommandKeyBinding.method_1436()) {
                // A command that was removed since it was selected leaves a stale name, which is
                // reported here instead of executed.
                if (commandDeck.commands.containsKey(commandDeck.selectedCommand)) {
                    commandDeck.execute(commandDeck.selectedCommand)
                    // TODO add better visual feedback?
                } else {
                    sendOverlayMessage("No valid command was selected")
                }
            }
        }
        // Values update on the client tick only in multiplayer. In singleplayer the server tick
        // below does it, so each tick updates at most once.
        ClientTickEvents.END_WORLD_TICK.register {
            if (!isEnabled)
                return@register
            if (MC.method_1542())
                return@register
            if (!it.method_54719().method_54751())
                return@register

            updateRegisterValues(it)
        }
        ServerTickEvents.END_WORLD_TICK.register {
            if (!isEnabled)
                return@register
            if (!MC.method_1542())
                return@register
            val serverWorld = it.method_8410() ?: return@register
            val clientWorld = MC.field_1724?.method_37908()?.method_27983() ?: return@register
            // Only the server world the player is currently in is sampled; other dimensions
            // ticking on the same server are skipped.
            if (clientWorld != it.method_27983())
                return@register
            if (!serverWorld.method_54719().method_54751())
                return@register

            updateRegisterValues(serverWorld)
        }

        // drawn after all other HUD elements
        val exampleLayer = class_2960.method_60655("ezregistergui", "example_layer")
        HudElementRegistry.addLast(exampleLayer) { context, _ ->
            if (isEnabled || commandDeck.enabled) {/// TODO handle ui scale
                val matrices = context.method_51448()

                matrices.pushMatrix()
                // Everything drawn below is in GUI units; screen pixels are these values times
                // guiScale.
                matrices.scale(guiScale, guiScale)

                val mx = MC.field_1729.method_1603() * scalingX * guiScaleInv
                val my = MC.field_1729.method_1604() * scalingY * guiScaleInv
                val dx = mx - dragStartX
                val dy = my - dragStartY

                var changedWidth = false

                var groupId = -1
                var dragIdLast = -1

                if (isEnabled) {
                    for ((gn, g) in groups.filter { (_, it) -> !it.hidden }) {
                        groupId++
                        val thisGroupRegs = registeredRegisters.filter { (_, it) -> it.group == gn }

                        val boxPosX = g.boxPosX
                        val boxPosY = g.boxPosY
                        var minimumBoxWidth = g.minBoxWidth
                        var minimumRegNameWidth = g.minRegNameWidth
                        // Each register row is 10 units tall plus 3 units of top padding. Two
                        // registers give a 23-unit box.
                        val boxSize = thisGroupRegs.size * 10 + 3

                        if (tryDrag) {
                            if (currentDraggedWindowId >= 0) {
                                if (currentDraggedWindowId == groupId) {
                                    val dxInt = dx.toInt()
                                    val dyInt = dy.toInt()
                                    // The integer move is dx truncated, so the fractions are
                                    // collected here and paid out once they add up to a whole
                                    // unit. At 0.6 per frame the window moves 0, then 1 with 0.2
                                    // carried, so a slow drag does not stall.
                                    errAccX += dx - dxInt
                                    errAccY += dy - dyInt
                                    val errCorrectionX = errAccX.toInt()
                                    val errCorrectionY = errAccY.toInt()
                                    errAccX -= errCorrectionX
                                    errAccY -= errCorrectionY

                                    g.boxPosX += dxInt + errCorrectionX
                                    g.boxPosY += dyInt + errCorrectionY
                                    // The start point follows the cursor only while this window
                                    // moves, so dx and dy stay per-frame deltas.
                                    dragStartX = mx
                                    dragStartY = my
                                }
                            } else if (currentDraggedWindowId == -1) {
                                // Strict comparisons mean a click exactly on a box edge does not
                                // count as a hit.
                                if (dragStartX > boxPosX && dragStartX < boxPosX + minimumBoxWidth) {
                                    if (dragStartY > boxPosY && dragStartY < boxPosY + boxSize) {
                                        performedDrag = true
                                        shouldAutoFitGui = false
                                        // A hit only records the index. The last hit wins after
                                        // the loop because later groups are drawn over earlier
                                        // ones.
                                        dragIdLast = groupId
                                    }
                                }
                            }
                        } else if (trySelect) {
                            // A right click on a group makes it current. Clicking the current
                            // group again toggles whether its outline is highlighted.
                            if (dragStartX > boxPosX && dragStartX < boxPosX + minimumBoxWidth) {
                                if (dragStartY > boxPosY && dragStartY < boxPosY + boxSize) {
                                    if (currentGroup == gn) {
                                        indicateCurrentGroup = !indicateCurrentGroup
                                    } else {
                                        indicateCurrentGroup = true
                                    }
                                    currentGroup = gn
                                    dragIdLast = groupId
                                }
                            }
                        }

                        var textPosX = boxPosX + 3
                        var textPosY = boxPosY + 3

                        var groupNameWidth = 0

                        // Alpha comes from the opacity setting, so 0.4 gives 0x66000000. The
                        // current group gets a lighter 0x303030 fill only when more than one group
                        // exists.
                        val bgCol = ((guiBackgroundOpacity * 255).toInt() shl 24) + (if (groups.size > 1 && gn == currentGroup) 0x303030 else 0x000000)
                        val groupCol = g.color.method_27716() + 0xFF000000.toInt()

                        context.method_48196(class_10799.field_56879, boxPosX, boxPosY, boxPosX + minimumBoxWidth, boxPosY + boxSize, bgCol)
                        // The current group gets a 2-unit outline reaching one unit outside the
                        // box; other groups get a 1-unit border inside it.
                        if (indicateCurrentGroup && groups.size > 1 && gn == currentGroup) {
                            context.method_48196(class_10799.field_56879, boxPosX - 1, boxPosY - 1, boxPosX + minimumBoxWidth + 1, boxPosY + 1, groupCol)
                            context.method_48196(class_10799.field_56879, boxPosX - 1, boxPosY + boxSize - 1, boxPosX + minimumBoxWidth + 1, boxPosY + boxSize + 1, groupCol)
                            context.method_48196(class_10799.field_56879, boxPosX - 1, boxPosY + 1, boxPosX + 1, boxPosY + boxSize - 1, groupCol)
                            context.method_48196(class_10799.field_56879, boxPosX + minimumBoxWidth - 1, boxPosY + 1, boxPosX + minimumBoxWidth + 1, boxPosY + boxSize - 1, groupCol)
                        } else {
                            context.method_48196(class_10799.field_56879, boxPosX, boxPosY, boxPosX + minimumBoxWidth, boxPosY + 1, groupCol)
                            context.method_48196(class_10799.field_56879, boxPosX, boxPosY + boxSize - 1, boxPosX + minimumBoxWidth, boxPosY + boxSize, groupCol)
                            context.method_48196(class_10799.field_56879, boxPosX, boxPosY + 1, boxPosX + 1, boxPosY + boxSize - 1, groupCol)
                            context.method_48196(class_10799.field_56879, boxPosX + minimumBoxWidth - 1, boxPosY + 1, boxPosX + minimumBoxWidth, boxPosY + boxSize - 1, groupCol)
                        }

                        if (guiShowGroupNames) {
                            groupNameWidth = MC.field_1772.method_1727(gn)
                            context.method_51433(
                                MC.field_1772,
                                gn,
                                textPosX,
                                textPosY - 11,
                                g.color.method_27716() + 0xFF000000.toInt(),
                                true
                            )
                        }

                        for ((regName, regEntry) in thisGroupRegs) {
                            // Extension rows are not drawn on their own; their digits are part of
                            // the base register's value.
                            if (regEntry.radix and 0x1000u > 0u)
                                continue

                            // ISA registers are shown as instructions
                            val valueString = if (regEntry.radix and 0x4000u > 0u)
                                handleIsa(regEntry.value)
                            else
                                stringValue(
                                    regEntry.value,
                                    g.displayMode,
                                    regEntry.bitSize,
                                    regEntry.radix,
                                    g.separatorSize
                                )

                            // Serial rows use '~', which is one pixel wider than '='. Other rows
                            // shift their text one pixel right so both symbols line up in the same
                            // column.
                            val tildeIs1LongerThanEquals = if (regEntry.radix > 15u && regEntry.radix < 4096u) 0 else 1 // tilde is slightly longer than =
                            val symbol = if (regEntry.radix > 15u && regEntry.radix < 4096u) {
                                "${if (isSerialPaused) "§c" else "§a"}~§f"
                            } else {
                                "§f="
                            }

                            // Both cached widths only grow within a frame. They shrink only when a
                            // command resets them to the starting values.
                            minimumRegNameWidth = Math.max(MC.field_1772.method_1727(regName), minimumRegNameWidth)
                            minimumBoxWidth = Math.max(
                                Math.max(
                                    minimumBoxWidth, 5 + minimumRegNameWidth + tildeIs1LongerThanEquals + MC.field_1772.method_1727(" $symbol $valueString")
                                ), 5 + groupNameWidth
                            )
                            context.method_51433(
                                MC.field_1772,
                                regName,
                                textPosX,
                                textPosY,
                                g.color.method_27716() + 0xFF000000.toInt(),
                                true
                            )
                            context.method_51433(
                                MC.field_1772,
                                " $symbol $valueString",
                                textPosX + minimumRegNameWidth + tildeIs1LongerThanEquals,
                                textPosY,
                                g.color.method_27716() + 0xFF000000.toInt(),
                                true
                            )
                            textPosY += 10
                        }

                        // A width change from this frame triggers auto-fit below, when auto-fit is
                        // enabled.
                        changedWidth = changedWidth or (g.minBoxWidth != minimumBoxWidth)
                        g.minBoxWidth = minimumBoxWidth
                        g.minRegNameWidth = minimumRegNameWidth // cached values for drawing to helps with auto-fit

                        // TODO can actually add command suggestions. Looks nice maybe
                        // TODO arrow icons
                    } // foreach group
                }

                if (commandDeck.enabled) {
                    run {
                        val mx = MC.field_1729.method_1603() * scalingX * guiScaleInv
                        val my = MC.field_1729.method_1604() * scalingY * guiScaleInv
                        commandDeck.draw(context, mx.toInt(), my.toInt())
                    }

                    if (tryDrag) {
                        if (currentDraggedWindowId == -1) {
                            if (dragStartX > commandDeck.posX && dragStartX < commandDeck.posX + commandDeck.width) {
                                if (dragStartY > commandDeck.posY && dragStartY < commandDeck.posY + commandDeck.height) {
                                    // Groups are checked first within the frame. The deck claims
                                    // the drag only if no window was claimed earlier.
                                    currentDraggedWindowId = -2
                                }
                            }
                        } else if (currentDraggedWindowId == -2) {
                            commandDeck.handleDrag(mx, my, dx, dy)
                        }
                    }
                }

                // trySelect is cleared after the first hit, so one right click changes the
                // selection once instead of every frame. A drag is not handed to a group while the
                // deck (-2) is being dragged.
                if (dragIdLast != -1) {
                    if (trySelect) {
                        trySelect = false
                    } else if (currentDraggedWindowId > -2) {
                        currentDraggedWindowId = dragIdLast
                    }
                }

                matrices.popMatrix()

                // try auto fitting
                val changedScale = guiWindowScaledWidth != MC.method_22683().method_4486()
                if (shouldAutoFitGui && (changedWidth or changedScale)) {
                    guiWindowScaledWidth = MC.method_22683().method_4486()
                    tryToFitGui()
                }
            }
        }


        ClientCommandRegistrationCallback.EVENT.register { dispatcher, _ ->
            dispatcher.register(literal("eztoggle").executes {
                isEnabled = !isEnabled
                if (isEnabled)
                    sendOverlayMessage("Rendering enabled")
                else
                    sendOverlayMessage("Rendering disabled")
                1
            })
        }

        ClientCommandRegistrationCallback.EVENT.register { dispatcher, _ ->
            dispatcher.register(literal("ezregister")
                .executes { context ->
                    sendChatMessage("Basic usage: §6/ezregister §e<name>")
                    1
                }
                .then(argument("name", StringArgumentType.string())
                    .executes { context ->
                        val playerPos = (context.source as FabricClientCommandSource).player.method_24515() // get block pos
                        val regName = StringArgumentType.getString(context, "name")
                        // The template keeps the real base (2 by default), so it is reduced by 1
                        // here to match the stored form.
                        processRegisterCommand(regName, playerPos, templateProperties.bitSize, templateProperties.inverted, templateProperties.spacing, (templateProperties.radix.toInt() - 1).toUShort())
                        1
                    }
                    .then(argument("digits", IntegerArgumentType.integer(1, 32))
                        .executes { context ->
                            val playerPos = (context.source as FabricClientCommandSource).player.method_24515() // get block pos
                            val regName = StringArgumentType.getString(context, "name")
                            val bits = IntegerArgumentType.getInteger(context, "digits")
                            processRegisterCommand(regName, playerPos, bits.toShort(), templateProperties.inverted, templateProperties.spacing, (templateProperties.radix.toInt() - 1).toUShort())
                            1 // Return a result of 1 to indicate success
                        }
                        .then(argument("inverted", BoolArgumentType.bool())
                            .executes { context ->
                                val regName = StringArgumentType.getString(context, "name")
                                val bits = IntegerArgumentType.getInteger(context, "digits")
                                val isInverted = BoolArgumentType.getBool(context, "inverted")
                                val playerPos = (context.source as FabricClientCommandSource).player.method_24515() // get block pos
                                processRegisterCommand(regName, playerPos, bits.toShort(), isInverted, templateProperties.spacing, (templateProperties.radix.toInt() - 1).toUShort())
                                1 // Return a result of 1 to indicate success
                            }
                            .then(argument("spacingX", IntegerArgumentType.integer(-16, 16))
                                .then(argument("spacingY", IntegerArgumentType.integer(-16, 16))
                                    .then(argument("spacingZ", IntegerArgumentType.integer(-16, 16))
                                        .executes { context ->
                                            val playerPos = (context.source as FabricClientCommandSource).player.method_24515() // get block pos
                                            val regName = StringArgumentType.getString(context, "name")
                                            val bits = IntegerArgumentType.getInteger(context, "digits")
                                            val isInverted = BoolArgumentType.getBool(context, "inverted")
                                            val offsetX = IntegerArgumentType.getInteger(context, "spacingX")
                                            val offsetY = IntegerArgumentType.getInteger(context, "spacingY")
                                            val offsetZ = IntegerArgumentType.getInteger(context, "spacingZ")
                                            processRegisterCommand(regName, playerPos, bits.toShort(), isInverted, class_2382(offsetX, offsetY, offsetZ), (templateProperties.radix.toInt() - 1).toUShort())
                                            1 // Return a result of 1 to indicate success
                                        }
                                        .then(argument("radix", IntegerArgumentType.integer(2, 16))
                                            .executes { context ->
                                                val playerPos = (context.source as FabricClientCommandSource).player.method_24515() // get block pos
                                                val regName = StringArgumentType.getString(context, "name")
                                                val bits = IntegerArgumentType.getInteger(context, "digits")
                                                val isInverted = BoolArgumentType.getBool(context, "inverted")
                                                val offsetX = IntegerArgumentType.getInteger(context, "spacingX")
                                                val offsetY = IntegerArgumentType.getInteger(context, "spacingY")
                                                val offsetZ = IntegerArgumentType.getInteger(context, "spacingZ")
                                                // The radix argument is stored as base minus 1, so
                                                // 2..16 becomes 1..15 and fits the low nibble; 16 is
                                                // stored as 0xF.
                                                val radix = (IntegerArgumentType.getInteger(context, "radix") - 1).toUShort()
                                                processRegisterCommand(regName, playerPos, bits.toShort(), isInverted, class_2382(offsetX, offsetY, offsetZ), radix)
                                                1 // Return a result of 1 to indicate success
                                            }
                                        )
                                    )
                                )
                            )
                        )
                    )
                )
            )
        }

        ClientCommandRegistrationCallback.EVENT.register { dispatcher, _ ->
            dispatcher.register(literal("ezsetexperimental")
                .executes { context ->
                    if (MC.method_1542()) {
                        sendChatMessage("Use §6/ezset §fif you are on singleplayer. The experimental version of this command is a workaround trying to make it work on servers using World Edit. It only works when the register spacing is one of the following: -2,0,0; 0,-2,0; 0,0,-2")
                    } else {
                        sendChatMessage("This command is a workaround trying to make it work on servers using World Edit. It only works with some register types")
                        sendChatMessage("Use §6/ezsetexperimental §e<name> <value> §fto set register to a value")
                    }
                    1
                }
                .then(argument("name", StringArgumentType.string())
                    .suggests { context, builder ->
                        for ((regName, _) in registeredRegisters.filter { (key, it) -> (it.radix <= 15u || it.radix >= 4096u) && key.startsWith(builder.remaining) }) {
                            // Serial monitors are left out because they cannot be set. A name
                            // containing '"' is quoted with the inner quotes escaped, so it parses
                            // back as one string argument.
                            if (regName.contains('"')) { // properly escape command
                                builder.suggest('"' + regName.replace("\"", "\\\"") + '"')
                            } else if(!regName.matches(validNameRegex)) {
                                builder.suggest('"' + regName + '"')
                            } else {
                                builder.suggest(regName)
                            }
                        }
                        return@suggests builder.buildFuture()
                    }
                    .executes {
                        sendChatMessage("Use §6/ezsetexperimental <name> §e<value> §fto set register to a value")
                        1
                    }
                    .then(argument("value", IntegerArgumentType.integer())
                        .executes { context ->
                            val regName = StringArgumentType.getString(context, "name")
                            val value = IntegerArgumentType.getInteger(context, "value")

                            if (MC.method_1542()) {
                                sendChatMessage("§6/ezsetexperimental§f is meant for multiplayer. You should use §6/ezset§f when on singleplayer")
                            }

                            if (registeredRegisters.containsKey(regName)) {
                                val world = (context.source as FabricClientCommandSource).world
                                val reg = registeredRegisters[regName]!!

                                // A false result ends the command without the success message; any
                                // message is left to handleSetCommand.
                                if(!handleSetCommand(reg, value, world))
                                    return@executes 1

                                sendChatMessage("Set value of §b$regName §fto §a$value")


                                // display warning
                                if (reg.radix and 0xFu >= 2u)
                                    // The low nibble stores base minus 1, so this fires for base 3
                                    // and up; base 2 is stored as 1.
                                    sendChatMessage("§cWarning! The value probably will not be correct when radix is not 2")
                            } else {
                                sendChatMessage("Could not find register named §c$regName")
                            }
                            1 // Return a result of 1 to indicate success
                        }
                        .then(literal("digits")
                            .executes { context ->
                                if (!MC.method_1542()) {
                                    sendOverlayMessage("Unsupported in experimental version")
                                    return@executes 1
                                }
                                val regName = StringArgumentType.getString(context, "name")
                                val value = IntegerArgumentType.getInteger(context, "value")

                                if (registeredRegisters.containsKey(regName)) {
                                    val world = (context.source as FabricClientCommandSource).world
                                    val reg = registeredRegisters[regName]!!
                                    val regPos = reg.pos
                                    // Values 16..4095 identify serial monitors. Their digits all
                                    // read one block, so there is nothing to set.
                                    if (reg.radix > 15u && reg.radix < 4096u) {
                                        sendChatMessage("Cannot set value of a serial monitor")
                                        return@executes 1
                                    }

                                    // A power-level property only takes 0..15. For example, 20 is
                                    // written as 15 and -3 as 0; boolean properties use value > 0
                                    // instead.
                                    val ss = Math.max(Math.min(value, 15), 0)

                                    var hasComparator = false
                                    for (i in 0 ..< reg.bitSize) {
                                        // Digit i sits at the register position plus the spacing
                                        // scaled by i, the same stride the marker indicator uses.
                                        val offset = reg.spacing.method_35862(i)
                                        val blockPos = regPos.method_10081(offset)
                                        val blockState = world.method_8320(blockPos)

                                        hasComparator = hasComparator or (blockState.method_26204() == class_2246.field_10377)

                                        val litOption = blockState.method_28500(class_2741.field_12548)
                                        val powerOption = blockState.method_28500(class_2741.field_12511)
                                        val poweredOption = blockState.method_28500(class_2741.field_12484)
                                        // Only the first property present is written, in the order
                                        // lit, power, powered; blocks with none of them are left
                                        // unchanged.
                                        if (litOption.isPresent)
                                            world.method_8501(blockPos, blockState.method_11657(class_2741.field_12548, value > 0))
                                        else if (powerOption.isPresent)
                                            world.method_8501(blockPos, blockState.method_11657(class_2741.field_12511, ss))
                                        else if (poweredOption.isPresent)
                                            world.method_8501(blockPos, blockState.method_11657(class_2741.field_12484, value > 0))
                                    }

                                    sendChatMessage("Set value of §b$value §fto all digits of §b$regName")
                                    if (hasComparator)
                                        sendChatMessage("§cWarning! Comparators do not output signal on their own even when they are set to be powered")
                                } else {
                                    sendChatMessage("Could not find register named §c$regName")
                                }
                                1 // Return a result of 1 to indicate success
                            }
                        )
                    )
                )
            )
        }

        CommandRegistrationCallback.EVENT.register { dispatcher, _, _ ->
            dispatcher.register(class_2170.method_9247("ezset")
                .executes { context ->
                    sendChatMessage("Use §6/ezset §e<name> <value> §fto set register to a value. Add '§edigits§f' keyword to set the value to all digits")
                    1
                }
                .then(class_2170.method_9244("name", StringArgumentType.string())
                    .suggests { _, builder ->
                        for ((regName, _) in registeredRegisters.filter { (key, it) -> (it.radix <= 15u || it.radix >= 4096u) && key.startsWith(builder.remaining) }) {
                            if (regName.contains('"')) { // properly escape command
                                builder.suggest('"' + regName.replace("\"", "\\\"") + '"')
                            } else if(!regName.matches(validNameRegex)) {
                                builder.suggest('"' + regName + '"')
                            } else {
                                builder.suggest(regName)
                            }
                        }
                        return@suggests builder.buildFuture()
                    }
                    .executes {
                        sendChatMessage("Use §6/ezset <name> §e<value> §fto set register to a value. Add '§edigits§f' keyword to set the value to all digits")
                        1
                    }
                    .then(class_2170.method_9244("value", IntegerArgumentType.integer())
                        .executes { context ->
                            val regName = StringArgumentType.getString(context, "name")
                            val value = IntegerArgumentType.getInteger(context, "value")

                            if (registeredRegisters.containsKey(regName)) {
                                val world = (context.source as class_2168).method_9225()

                                val reg = registeredRegisters[regName]!!
                                handleSetCommand(reg, value, world)

                                sendChatMessage("Set value of §b$regName §fto §b$value")


                                // display warning
                                if (reg.radix and 0xFu >= 2u)
                                    // The low nibble stores base minus 1, so values of 2 and more
                                    // mean base 3 or higher.
                                    sendChatMessage("§cWarning! The value probably will not be correct when radix is not 2")
                            } else {
                                sendChatMessage("Could not find register named §c$regName")
                            }
                            1 // Return a result of 1 to indicate success
                        }
                        .then(class_2170.method_9247("digits")
                            .executes { context ->
                                if (!MC.method_1542()) {
                                    sendChatMessage("§cUnsupported command")
                                    return@executes 1
                                }
                                val regName = StringArgumentType.getString(context, "name")
                                val value = IntegerArgumentType.getInteger(context, "value")

                                if (registeredRegisters.containsKey(regName)) {
                                    val world = (context.source as class_2168).method_9225()
                                    val reg = registeredRegisters[regName]!!
                                    val regPos = reg.pos
                                    // Values 16..4095 identify serial monitors; see the matching
                                    // check in /ezsetexperimental.
                                    if (reg.radix > 15u && reg.radix < 4096u) {
                                        sendChatMessage("Cannot set value of a serial monitor")
                                        return@executes 1
                                    }

                                    // Clamped to 0..15 for power-level properties; see
                                    // /ezsetexperimental digits.
                                    val ss = Math.max(Math.min(value, 15), 0)

                                    var hasComparator = false
                                    for (i in 0 ..< reg.bitSize) {
                                        val offset = reg.spacing.method_35862(i)
                                        val blockPos = regPos.method_10081(offset)
                                        val blockState = world.method_8320(blockPos)

                                        hasComparator = hasComparator or (blockState.method_26204() == class_2246.field_10377)

                                        val litOption = blockState.method_28500(class_2741.field_12548)
                                        val powerOption = blockState.method_28500(class_2741.field_12511)
                                        val poweredOption = blockState.method_28500(class_2741.field_12484)
                                        if (litOption.isPresent)
                                            world.method_8501(blockPos, blockState.method_11657(class_2741.field_12548, value > 0))
                                        else if (powerOption.isPresent)
                                            world.method_8501(blockPos, blockState.method_11657(class_2741.field_12511, ss))
                                        else if (poweredOption.isPresent)
                                            world.method_8501(blockPos, blockState.method_11657(class_2741.field_12484, value > 0))
                                    }

                                    sendChatMessage("Set value of §b$value §fto all digits of §b$regName")
                                    if (hasComparator)
                                        sendChatMessage("§cWarning! Comparators do not output signal on their own even when they are set to be powered")
                                } else {
                                    sendChatMessage("Could not find register named §c$regName")
                                }
                                1 // Return a result of 1 to indicate success
                            }
                        )
                    )
                )
            )
        }

        ClientCommandRegistrationCallback.EVENT.register { dispatcher, _ ->
            dispatcher.register(literal("ezserial")
                .executes {
                    sendChatMessage("Usage:\n §6/ezserial register§f - adds a serial monitor\n §6/ezserial start§f - starts serial monitoring\n §6/ezserial stop§f - stops serial monitoring\n §6/ezserial toggle§f - starts or stops serial monitoring\n §6/ezserial trigger§f - redstone based start / stop")
                    if (!MC.method_1542())
                        sendChatMessage("§cWarning! Serial monitoring is lag prone on multiplayer")
                    1
                }
                .then(literal("register")
                    .executes {
                        sendChatMessage("Usage: §6/ezserial register §e<name> <speed> <digits> §7[inverted] [radix]")
                        1
                    }
                    .then(argument("name", StringArgumentType.string())
                        .then(argument("gameTicks", IntegerArgumentType.integer(2, 16))
                            .then(argument("digits", IntegerArgumentType.integer(1, 32))
                                .executes { context ->
                                    val playerPos =
                                        (context.source as FabricClientCommandSource).player.method_24515() // get block pos
                                    val regName = StringArgumentType.getString(context, "name")
                                    val bits = IntegerArgumentType.getInteger(context, "digits")
                                    // Spacing is zero, so every digit position resolves to the
                                    // same block.
                                    val isInverted = false
                                    val radix = 1
                                    val tickSpeed = IntegerArgumentType.getInteger(context, "gameTicks")
                                    // Serial monitors store the tick speed minus 1 in bits 4..7
                                    // above the base nibble. With gameTicks 4 and base 2 (stored
                                    // 1), this gives (3 shl 4) or 1 = 49. The minimum gameTicks of
                                    // 2 gives at least 0x10, which keeps every serial value above
                                    // 15 so the range checks recognise it.
                                    val combinedFlag = ((tickSpeed - 1) shl 4) or radix
                                    sendChatMessage("Registering serial monitor")
                                    processRegisterCommand(
                                        regName,
                                        playerPos,
                                        bits.toShort(),
                                        isInverted,
                                        class_2382(0, 0, 0),
                                        combinedFlag.toUShort()
                                    )
                                    1 // Return a result of 1 to indicate success
                                }
                                .then(argument("inverted", BoolArgumentType.bool())
                                    .executes { context ->
                                        val playerPos =
                                            (context.source as FabricClientCommandSource).player.method_24515() // get block pos
                                        val regName = StringArgumentType.getString(context, "name")
                                        val bits = IntegerArgumentType.getInteger(context, "digits")
                                        val isInverted = BoolArgumentType.getBool(context, "inverted")
                                        val radix = 1
                                        val tickSpeed = IntegerArgumentType.getInteger(context, "gameTicks")
                                        val combinedFlag = ((tickSpeed - 1) shl 4) or radix
                                        sendChatMessage("Registering serial monitor")
                                        processRegisterCommand(
                                            regName,
                                            playerPos,
                                            bits.toShort(),
                                            isInverted,
                                            class_2382(0, 0, 0),
                                            combinedFlag.toUShort()
                                        )
                                        1 // Return a result of 1 to indicate success
                                    }
                                    .then(argument("radix", IntegerArgumentType.integer(2, 16))
                                        .executes { context ->
                                            val playerPos =
                                                (context.source as FabricClientCommandSource).player.method_24515() // get block pos
                                            val regName = StringArgumentType.getString(context, "name")
                                            val bits = IntegerArgumentType.getInteger(context, "digits")
                                            val isInverted = BoolArgumentType.getBool(context, "inverted")
                                            val radix = IntegerArgumentType.getInteger(context, "radix") - 1
                                            val tickSpeed = IntegerArgumentType.getInteger(context, "gameTicks")
                                            val combinedFlag = ((tickSpeed - 1) shl 4) or radix
                                            sendChatMessage("Registering serial monitor")
                                            processRegisterCommand(
                                                regName,
                                                playerPos,
                                                bits.toShort(),
                                                isInverted,
                                                class_2382(0, 0, 0),
                                                combinedFlag.toUShort()
                                            )
                                            1 // Return a result of 1 to indicate success
                                        }
                                    )
                                )
                            )
                        )
                    )
                )
                .then(literal("toggle")
                    .executes {
                        isSerialPaused = !isSerialPaused
                        if(isSerialPaused)
                            sendOverlayMessage("Paused serial processing")
                        else
                            sendOverlayMessage("Resumed serial processing")
                        1
                    }
                )
                .then(literal("start")
                    .executes {
                        if (isSerialPaused) {
                            isSerialPaused = false
                            sendOverlayMessage("Resuming serial processing")
                        } else {
                            sendOverlayMessage("Serial processing was already running")
                        }
                        1
                    }
                )
                .then(literal("stop")
                    .executes {
                        if (isSerialPaused) {
                            sendOverlayMessage("Serial processing was already paused")
                        } else {
                            isSerialPaused = true
                            sendOverlayMessage("Paused serial processing")
                        }
                        1
                    }
                )
                .then(literal("trigger")
                    .executes {
                        sendChatMessage("Usage: §6/ezserial trigger §e<start§7|§estop> <rising§7|§efalling§7|§eremove>")
                        1
                    }
                    .then(literal("start")
                        .executes {
                            sendChatMessage("Usage: §6/ezserial trigger start §e<rising§7|§efalling§7|§eremove>")
                            1
                        }
                        .then(literal("rising")
                            .executes { context ->
                                sendChatMessage("Registering trigger for serial processing start on rising edge")
                                val playerPos =
                                    (context.source as FabricClientCommandSource).player.method_24515() // get block pos
                                // Triggers are registered with 0 digits and a stored radix of 2.
                                // Falling edge is the same call with inverted set.
                                processRegisterCommand("start", playerPos, 0, false, class_2382(0, 0, 0), 2u)
                                1
                            }
                        )
                        .then(literal("falling")
                            .executes { context ->
                                sendChatMessage("Registering trigger for serial processing start on falling edge")
                                val playerPos =
                                    (context.source as FabricClientCommandSource).player.method_24515() // get block pos
                                processRegisterCommand("start", playerPos, 0, true, class_2382(0, 0, 0), 2u)
                                1
                            }
                        )
                        .then(literal("remove")
                            .executes {
                                sendChatMessage("Removing trigger for serial processing start")
                                serialTriggerStart =
                                    RegisterEntry(class_2338(0, 0, 0), 0, false, "", class_2382(0, -2, 0), 0u)
                                1
                            }
                        )
                    )
                    .then(literal("stop")
                        .executes {
                            sendChatMessage("Usage: §6/ezserial trigger stop §e<rising§7|§efalling§7|§eremove>")
                            1
                        }
                        .then(literal("rising")
                            .executes { context ->
                                sendChatMessage("Registering trigger for serial processing stop on rising edge")
                                val playerPos =
                                    (context.source as FabricClientCommandSource).player.method_24515() // get block pos
                                processRegisterCommand("stop", playerPos, 0, false, class_2382(0, 0, 0), 2u)
                                1
                            }
                        )
                        .then(literal("falling")
                            .executes { context ->
                                sendChatMessage("Registering trigger for serial processing stop on falling edge")
                                val playerPos =
                                    (context.source as FabricClientCommandSource).player.method_24515() // get block pos
                                processRegisterCommand("stop", playerPos, 0, true, class_2382(0, 0, 0), 2u)
                                1
                            }
                        )
                        .then(literal("remove")
                            .executes {
                                sendChatMessage("Removing trigger for serial processing stop")
                                serialTriggerStop =
                                    RegisterEntry(class_2338(0, 0, 0), 0, false, "", class_2382(0, -2, 0), 0u)
                                1
                            }
                        )
                    )
                )
            )
        }

        ClientCommandRegistrationCallback.EVENT.register { dispatcher, _ ->
            dispatcher.register(literal("ezrename")
                .executes { context ->
                    sendChatMessage("Usage: §6/ezrename §e<oldName> <newName>")
                    1
                }
                .then(argument("oldName", StringArgumentType.string())
                    .suggests { context, builder ->
                        for ((regName, _) in registeredRegisters.filter { (key, _) -> key.startsWith(builder.remaining) }) {
                            if (regName.contains('"')) { // properly escape command
                                builder.suggest('"' + regName.replace("\"", "\\\"") + '"')
                            } else if(!regName.matches(validNameRegex)) {
                                builder.suggest('"' + regName + '"')
                            } else {
                                builder.suggest(regName)
                            }
                        }
                        return@suggests builder.buildFuture()
                    }
                    .executes {
                        sendChatMessage("Usage: §6/ezrename <oldName> §e<newName>")
                        1
                    }
                    .then(argument("newName", StringArgumentType.greedyString())
                        .executes { context ->
                            val oldName = StringArgumentType.getString(context, "oldName")
                            val newName = StringArgumentType.getString(context, "newName")

                            if (registeredRegisters.containsKey(oldName)) {
                                // Names containing ':' are refused here and by the group commands.
                                if (newName.contains(':')) {
                                    sendChatMessage("§cInvalid character in register name: '§4:§c'")
                                    return@executes 1
                                }

                                // Renaming onto an existing name would silently replace that
                                // register, so it is refused.
                                if (registeredRegisters.containsKey(newName)) {
                                    sendChatMessage("§cRegister named §4$newName§c already exists")
                                    return@executes 1
                                }

                                sendChatMessage("Renaming register §a$oldName§f to §b$newName")

                                // modify the name
                                val newRegisters = mutableMapOf<String, RegisterEntry>()
                                for ((regName, reg) in registeredRegisters) {
                                    if (regName == oldName) {
                                        newRegisters[newName] = reg

                                        // An extension's group field holds its base register's
                                        // name, not a group, so there is no group cache to reset
                                        // for it.
                                        if ((reg.radix and 0x1000u) == 0u) {
                                            groups[reg.group]?.minBoxWidth = 69 // reset cached value
                                            groups[reg.group]?.minRegNameWidth = 10 // reset cached value
                                        }
                                    } else {
                                        newRegisters[regName] = reg
                                    }
                                }
                                registeredRegisters.clear()
                                registeredRegisters.putAll(newRegisters)

                                // also fix extension registers
                                fixExtensionsAfterRenaming(oldName, newName)
                            } else {
                                sendChatMessage("Could not find register named §c$oldName")
                            }
                            1
                        }
                    )
                )
            )
        }

        // The flag stays set until the command is repeated. There is no timeout, so a later
        // /ezremoveall clears everything at once.
        var isConfirmRemoveAll = false
        ClientCommandRegistrationCallback.EVENT.register { dispatcher, _ ->
            dispatcher.register(literal("ezremoveall")
                .executes {
                    if (isConfirmRemoveAll) {
                        isConfirmRemoveAll = false
                        registeredRegisters.clear()

                        for ((_, groups) in groups) {
                            groups.minBoxWidth = 69
                            groups.minRegNameWidth = 10
                        }

                        if (shouldAutoFitGui)
                            tryToFitGui()
                        sendChatMessage("Removed all registered entries")
                    } else {
                        isConfirmRemoveAll = true
                        sendChatMessage("Reenter the command to confirm removal of all entries")
                    }
                    1
                }
            )
        }


        ClientCommandRegistrationCallback.EVENT.register { dispatcher, _ ->
            dispatcher.register(literal("ezremove")
                .executes { context ->
                    sendChatMessage("Usage: §6/ezremove §e<name>")
                    1
                }
                .then(argument("name", StringArgumentType.string())
                    .suggests { context, builder ->
                        for ((regName, _) in registeredRegisters.filter { (key, _) -> key.startsWith(builder.remaining) }) {
                            if (regName.contains('"')) { // properly escape command
                                builder.suggest('"' + regName.replace("\"", "\\\"") + '"')
                            } else if(!regName.matches(validNameRegex)) {
                                builder.suggest('"' + regName + '"')
                            } else {
                                builder.suggest(regName)
                            }
                        }
                        return@suggests builder.buildFuture()
                    }
                    .executes { context ->
                        val regName = StringArgumentType.getString(context, "name")
                        if (registeredRegisters.containsKey(regName)) {
                            // also fix extension registers
                            fixExtensionsOnRemoval(regName)
                            // Extensions are fixed first, while the removed register is still in
                            // the map.
                            registeredRegisters.remove(regName)

                            sendChatMessage("Removed register §b$regName")
                        } else {
                            sendChatMessage("Could not find register named §c$regName")
                        }
                        1
                    }
                )
            )
        }


        ClientCommandRegistrationCallback.EVENT.register { dispatcher, _ ->
            dispatcher.register(literal("ezconfig")
                .executes { context ->
                    sendChatMessage("Use this command to change various settings")
                    1
                }
                .then(literal("gui")
                    .executes { context ->
                        sendChatMessage("Usage:\n §6/ezconfig gui fit§f - automatically fits windows on screen\n §6/ezconfig gui names§f - toggles group names rendering\n §6/ezconfig gui opacity§f - sets background opacity\n §6/ezconfig gui scale§f - sets GUI scale\n §6/ezconfig gui spacing§f - sets auto fit spacing\n §6/ezconfig gui padding§f - sets auto fit padding")
                        1
                    }
                    .then(literal("fit")
                        .executes { context ->
                            shouldAutoFitGui = true
                            sendChatMessage("Use §6/ezconfig gui fit §e<mode> §fto change fit mode")
                            sendChatMessage("Fitting GUI windows by $autoFitMode", "")
                            tryToFitGui()
                            1
                        }
                        .then(argument("mode", FitModeArgument())
                            .suggests { context, builder ->
                                builder.suggest("old") // OLD_FIRST
                                builder.suggest("tight") //TIGHT
                                builder.suggest("new") // NEW_FIRST,
                                builder.suggest("wide") //WIDE_FIRST,
                                builder.suggest("tall") //TALL_FIRST,
                                builder.buildFuture()
                            }
                            .executes { context ->
                                val mode = context.getArgument("mode", FitMode::class.java)
                                autoFitMode = mode
                                shouldAutoFitGui = true
                                sendChatMessage("Fitting GUI windows by $mode")
                                tryToFitGui()
                                1
                            }
                        )
                    )
                    .then(literal("scale")
                        .executes { context ->
                            sendChatMessage("Use §6/ezconfig gui scale §e<scale>§f to set new scale")
                            sendChatMessage("Current scale is §b$guiScale", "")
                            1
                        }
                        .then(argument("scale", FloatArgumentType.floatArg(0.1f, 4f))
                            .executes { context ->
                                val scale = FloatArgumentType.getFloat(context, "scale")
                                guiScale = scale
                                // Holds the inverse of the previous scale, read after guiScale has
                                // changed but before guiScaleInv is updated.
                                val oldScale = guiScaleInv

                                guiScaleInv = 1f / guiScale
                                if (shouldAutoFitGui) {
                                    tryToFitGui()
                                } else {
                                    // attempt to keep group on screen
                                    for ((_, g) in groups) {
                                        g.boxPosX = (g.boxPosX * oldScale * guiScaleInv).toInt()
                                        g.boxPosY = (g.boxPosY * oldScale * guiScaleInv).toInt()
                                    }
                                }

                                sendChatMessage("GUI scale set to §b$scale")
                                1
                            })
                    )
                    .then(literal("padding")
                        .executes { context ->
                            sendChatMessage("Use §6/ezconfig gui padding §e<left> <top> <right> <bottom>§f to set padding")
                            sendChatMessage("Current padding is §b$guiPaddingLeft $guiPaddingTop $guiPaddingRight $guiPaddingBottom", "")
                            1
                        }
                        .then(argument("left", IntegerArgumentType.integer())
                            .then(argument("top", IntegerArgumentType.integer())
                                .then(argument("right", IntegerArgumentType.integer())
                                    .then(argument("bottom", IntegerArgumentType.integer())
                                        .executes { context ->
                                            val left = IntegerArgumentType.getInteger(context, "left")
                                            val top = IntegerArgumentType.getInteger(context, "top")
                                            val right = IntegerArgumentType.getInteger(context, "right")
                                            val bottom = IntegerArgumentType.getInteger(context, "bottom")
                                            guiPaddingLeft = left
                                            guiPaddingTop = top
                                            guiPaddingRight = right
                                            guiPaddingBottom = bottom
                                            if(shouldAutoFitGui)
                                                tryToFitGui()
                                            sendChatMessage("Auto fit padding set to §b$left $top $right $bottom")
                                            1
                                        }
                                    )
                                )
                            )
                        )
                    )
                    .then(literal("spacing")
                        .executes { context ->
                            sendChatMessage("Use §6/ezconfig gui spacing §e<X> <Y>§f to set spacing")
                            sendChatMessage("Current spacing is §b$guiSpacingX $guiSpacingY", "")
                            1
                        }
                        .then(argument("X", IntegerArgumentType.integer())
                            .then(argument("Y", IntegerArgumentType.integer())
                                .executes { context ->
                                    val spaceX = IntegerArgumentType.getInteger(context, "X")
                                    val spaceY = IntegerArgumentType.getInteger(context, "Y")
                                    guiSpacingX = spaceX
                                    guiSpacingY = spaceY
                                    if(shouldAutoFitGui)
                                        tryToFitGui()
                                    sendChatMessage("Auto fit spacing set to §b$spaceX $spaceY")
                                    1
                                }
                            )
                        )
                    )
                    .then(literal("names")
                        .executes { context ->
                            guiShowGroupNames = !guiShowGroupNames
                            if (shouldAutoFitGui)
                                tryToFitGui()
                            if (guiShowGroupNames)
                                sendOverlayMessage("Displaying group names")
                            else
                                sendOverlayMessage("No longer displaying group names")
                            1
                        })
                    .then(literal("opacity")
                        .executes { context ->
                            sendChatMessage("Use §6/ezconfig gui opacity §e<opacity> §fto change windows background opacity")
                            sendChatMessage("Current opacity is §b$guiBackgroundOpacity", "")
                            1
                        }
                        .then(argument("opacity", FloatArgumentType.floatArg(0f, 1f))
                            .executes { context ->
                                val opacity = FloatArgumentType.getFloat(context, "opacity")
                                guiBackgroundOpacity = opacity
                                1
                            })
                    )
                )
                .then(literal("displayBase")
                    .executes { context ->
                        sendChatMessage("Usage: §6/ezconfig displayBase §e<base>")
                        1
                    }
                    .then(argument("base", DisplayModeArgument())
                        .suggests { _, builder ->
                            builder.suggest("bin")
                            builder.suggest("oct")
                            builder.suggest("dec")
                            builder.suggest("hex")
                            builder.buildFuture()
                        }
                        .executes { context ->
                            val mode = context.getArgument("base", DisplayMode::class.java)
                            for ((_, g) in groups) {
                                g.displayMode = mode
                                g.minBoxWidth = 69 // reset cached value
                                g.minRegNameWidth = 10 // reset cached value
                            }
                            if(shouldAutoFitGui)
                                tryToFitGui()
                            sendChatMessage("Set display base of all groups to $mode")
                            1
                        }
                    )
                )
                .then(literal("separator")
                    .executes { context ->
                        sendChatMessage("Usage: §6/ezconfig separator §e<size>")
                        1
                    }
                    .then(argument("size", IntegerArgumentType.integer(0, 8))
                        .executes { context ->
                            val sepSize = IntegerArgumentType.getInteger(context, "size")
                            for ((_, g) in groups) {
                                g.separatorSize = sepSize
                                g.minBoxWidth = 69 // reset cached value
                                g.minRegNameWidth = 10 // reset cached value
                            }
                            if(shouldAutoFitGui)
                                tryToFitGui()
                            sendChatMessage("Set separator size of all groups to $sepSize")
                            1
                        }
                    )
                )
                .then(literal("breakToSelect")
                    .executes { context ->
                        useBreakToSelect = !useBreakToSelect
                        if(useBreakToSelect)
                            sendChatMessage("Breaking a block to select position")
                        else
                            sendChatMessage("Using your position to select position")
                        1
                    }
                    .then(argument("breakToSelect", BoolArgumentType.bool())
                        .executes { context ->
                            val breakToSelect = BoolArgumentType.getBool(context, "breakToSelect")
                            useBreakToSelect = breakToSelect
                            if(breakToSelect)
                                sendChatMessage("Breaking a block to select position")
                            else
                                sendChatMessage("Using your position to select position")
                            1
                        }
                    )
                )
                .then(literal("selectMSB")
                    .executes { context ->
                        useSelectMSB = !useSelectMSB
                        if(useSelectMSB)
                            sendChatMessage("Picking the most significant bit during position selection")
                        else
                            sendChatMessage("Picking the least significant bit during position selection")
                        1
                    }
                    .then(argument("useMSB", BoolArgumentType.bool())
                        .executes { context ->
                            val useMSB = BoolArgumentType.getBool(context, "useMSB")
                            useSelectMSB = useMSB
                            if(useMSB)
                                sendChatMessage("Picking the most significant bit during position selection")
                            else
                                sendChatMessage("Picking the least significant bit during position selection")
                            1
                        }
                    )
                )
                .then(literal("markers")
                    .executes { context ->
                        drawMarkers = !drawMarkers
                        if (drawMarkers)
                            sendOverlayMessage("Displaying world markers")
                        else
                            sendOverlayMessage("No longer displaying world markers")
                        1
                    }
                    .then(literal("scale")
                        .executes { context ->
                            sendChatMessage("Use §6/ezconfig markers scale §e<scale> §fto change markers scale")
                            sendChatMessage("Current scale is §b${markerScale / 0.1f}", "")
                            1
                        }
                        .then(argument("scale", FloatArgumentType.floatArg(0.1f, 4f))
                            .executes { context ->
                                val scale = FloatArgumentType.getFloat(context, "scale")
                                // The user-facing scale is ten times the stored one, so 2 is
                                // stored as 0.2; the query above divides it back.
                                markerScale = scale * 0.1f
                                sendChatMessage("Markers scale set to §b$scale")
                                1
                            }
                        )
                    )
                    .then(literal("currentGroup")
                        .executes {
                            showOnlyCurrentMarkers = !showOnlyCurrentMarkers
                            if (showOnlyCurrentMarkers)
                                sendOverlayMessage("Showing markers of current group only")
                            else
                                sendOverlayMessage("Showing markers of all groups")
                            1
                        }
                    )
                    .then(literal("values")
                        .executes {
                            if(showValuesOnMarkers > 0f) {
                                showValuesOnMarkers = 0f
                                sendOverlayMessage("No longer showing values on markers")
                            } else {
                                showValuesOnMarkers = 1f
                                sendOverlayMessage("Showing values on markers")
                            }
                            1
                        }
                    )
                    .then(literal("indicators")
                        .executes {
                            showMarkerSpacingIndicator = !showMarkerSpacingIndicator
                            if (showMarkerSpacingIndicator)
                                sendOverlayMessage("Showing spacing indicators")
                            else
                                sendOverlayMessage("No longer showing spacing indicators")
                            1
                        }
                    )
                )
                .then(literal("template")
                    .executes {
                        sendChatMessage("Current template properties")
                        showTemplateProperties()
                        1
                    }
                    .then(literal("current")
                        .executes {
                            sendChatMessage("Current template properties")
                            showTemplateProperties()
                            1
                        }
                    )
                    .then(literal("reset")
                        .executes {
                            templateProperties = RegisterEntry(class_2338(0, 0, 0), 8, false, "", class_2382(0, -2, 0), 2u)
                            sendChatMessage("Set the default template properties")
                            showTemplateProperties()
                            1
                        }
                    )
                    .then(literal("set")
                        .executes {
                            sendChatMessage("Usage: §6/ezconfig template set §e<digits> <inverted> <spacingX> <spacingY> <spacingZ> <radix>")
                            1
                        }
                        .then(argument("digits", IntegerArgumentType.integer(1, 32))
                            .then(argument("inverted", BoolArgumentType.bool())
                                .then(argument("spacingX", IntegerArgumentType.integer(-16, 16))
                                    .then(argument("spacingY", IntegerArgumentType.integer(-16, 16))
                                        .then(argument("spacingZ", IntegerArgumentType.integer(-16, 16))
                                            .then(argument("radix", IntegerArgumentType.integer(2, 16))
                                                .executes { context ->
                                                    val bits = IntegerArgumentType.getInteger(context, "digits")
                                                    val isInverted = BoolArgumentType.getBool(context, "inverted")
                                                    val offsetX = IntegerArgumentType.getInteger(context, "spacingX")
                                                    val offsetY = IntegerArgumentType.getInteger(context, "spacingY")
                                                    val offsetZ = IntegerArgumentType.getInteger(context, "spacingZ")
                                                    val radix = IntegerArgumentType.getInteger(context, "radix").toUShort()
                                                    templateProperties = RegisterEntry(
                                                        class_2338(0, 0, 0),
                                                        bits.toShort(),
                                                        isInverted,
                                                        "",
                                                        class_2382(offsetX, offsetY, offsetZ),
                                                        radix
                                                    )

                                                    sendChatMessage("Updated template properties")
                                                    showTemplateProperties()
                                                    1
                                                }
                                            )
                                        )
                                    )
                                )
                            )
                        )
                    )
                )
            )
        }

        ClientCommandRegistrationCallback.EVENT.register { dispatcher, _ ->
            dispatcher.register(literal("eztool")
                .executes { context ->
                    sendChatMessage("Use this command for various utility")
                    1
                }
                .then(literal("reposition")
                    .executes { context ->
                        sendChatMessage("Usage: §6/eztool reposition §e<name> §fthen select the new position")
                        1
                    }
                    .then(argument("pivotRegister", StringArgumentType.string())
                        .suggests { _, builder ->
                            for ((regName, _) in registeredRegisters.filter { (key, _) -> key.startsWith(builder.remaining) }) {
                                if (regName.contains('"')) { // properly escape command
                                    builder.suggest('"' + regName.replace("\"", "\\\"") + '"')
                                } else if(!regName.matches(validNameRegex)) {
                                    builder.suggest('"' + regName + '"')
                                } else {
                                    builder.suggest(regName)
                                }
                            }
                            return@suggests builder.buildFuture()
                        }
                        .executes { context ->
                            val regName = StringArgumentType.getString(context, "pivotRegister")
                            if (registeredRegisters.containsKey(regName)) {
                                val playerPos = (context.source as FabricClientCommandSource).player.method_24515() // get block pos
                                processRepositionCommand(regName, playerPos)
                            } else {
                                sendChatMessage("Could not find register named §c$regName")
                            }
                            1
                        }
                    )
                )
                .then(literal("stack")
                    .executes { context ->
                        sendChatMessage("Usage: §6/eztool stack §e<name> <amount> <spacing> [naming] [stagger]")
                        1
                    }
                    .then(argument("register", StringArgumentType.string())
                        .suggests { _, builder ->
                            for ((regName, _) in registeredRegisters.filter { (key, it) -> key.startsWith(builder.remaining) && (it.radix and 0x1000u) == 0u }) {
                                if (regName.contains('"')) { // properly escape command
                                    builder.suggest('"' + regName.replace("\"", "\\\"") + '"')
                                } else if(!regName.matches(validNameRegex)) {
                                    builder.suggest('"' + regName + '"')
                                } else {
                                    builder.suggest(regName)
                                }
                            }
                            return@suggests builder.buildFuture()
                        }
                        .executes { context ->
                            sendChatMessage("Usage: §6/eztool stack <name> §e<amount> <spacing> [naming] [stagger]")
                            1
                        }
                        .then(argument("amount", IntegerArgumentType.integer(1, 63))
                            .executes { context ->
                                sendChatMessage("Usage: §6/eztool stack <name> <amount> §e<spacing> [naming] [stagger]")
                                1
                            }
                            .then(argument("spacingX", IntegerArgumentType.integer(-16, 16))
                                .then(argument("spacingY", IntegerArgumentType.integer(-16, 16))
                                    .then(argument("spacingZ", IntegerArgumentType.integer(-16, 16))
                                        .executes { context ->
                                            val regName = StringArgumentType.getString(context, "register")
                                            val amount = IntegerArgumentType.getInteger(context, "amount")
                                            val spacingX = IntegerArgumentType.getInteger(context, "spacingX")
                                            val spacingY = IntegerArgumentType.getInteger(context, "spacingY")
                                            val spacingZ = IntegerArgumentType.getInteger(context, "spacingZ")
                                            handleToolStack(regName, amount, spacingX, spacingY, spacingZ, "decimal", 0,0,0)
                                            1
                                        }
                                        .then(argument("naming", StringArgumentType.string())
                                            .suggests { _, builder ->
                                                for (mode in stackNamingModes) {
                                                    builder.suggest(mode)
                                                }
                                                return@suggests builder.buildFuture()
                                            }
                                            .executes { context ->
                                                val regName = StringArgumentType.getString(context, "register")
                                                val amount = IntegerArgumentType.getInteger(context, "amount")
                                                val spacingX = IntegerArgumentType.getInteger(context, "spacingX")
                                                val spacingY = IntegerArgumentType.getInteger(context, "spacingY")
                                                val spacingZ = IntegerArgumentType.getInteger(context, "spacingZ")
                                                val naming = StringArgumentType.getString(context, "naming")
                                                handleToolStack(regName, amount, spacingX, spacingY, spacingZ, naming, 0,0,0)
                                                1
                                            }
                                            .then(argument("staggerX", IntegerArgumentType.integer(-16, 16))
                                                .then(argument("staggerY", IntegerArgumentType.integer(-16, 16))
                                                    .then(argument("staggerZ", IntegerArgumentType.integer(-16, 16))
                                                        .executes { context ->
                                                            val regName = StringArgumentType.getString(context, "register")
                                                            val amount = IntegerArgumentType.getInteger(context, "amount")
                                                            val spacingX = IntegerArgumentType.getInteger(context, "spacingX")
                                                            val spacingY = IntegerArgumentType.getInteger(context, "spacingY")
                                                            val spacingZ = IntegerArgumentType.getInteger(context, "spacingZ")
                                                            val naming = StringArgumentType.getString(context, "naming")
                                                            val staggerX = IntegerArgumentType.getInteger(context, "staggerX")
                                                            val staggerY = IntegerArgumentType.getInteger(context, "staggerY")
                                                            val staggerZ = IntegerArgumentType.getInteger(context, "staggerZ")
                                                            handleToolStack(regName, amount, spacingX, spacingY, spacingZ, naming, staggerX, staggerY, staggerZ)
                                                            1
                                                        }
                                                    )
                                                )
                                            )
                                        )
                                    )
                                )
                            )
                        )
                    )
                )
                .then(literal("append")
                    .executes { context ->
                        sendChatMessage("Usage: §6/eztool append §e<baseRegister> <extensionRegister>")
                        1
                    }
                    .then(argument("baseRegister", StringArgumentType.string())
                        .suggests { _, builder ->
                            for ((regName, _) in registeredRegisters.filter { (key, it) -> key.startsWith(builder.remaining) && (it.radix and 0x1000u) == 0u && (it.radix <= 15u || it.radix >= 4096u)}) {
                                if (regName.contains('"')) { // properly escape command
                                    builder.suggest('"' + regName.replace("\"", "\\\"") + '"')
                                } else if(!regName.matches(validNameRegex)) {
                                    builder.suggest('"' + regName + '"')
                                } else {
                                    builder.suggest(regName)
                                }
                            }
                            return@suggests builder.buildFuture()
                        }
                        .then(argument("extensionRegister", StringArgumentType.string())
                            .suggests { _, builder ->
                                for ((regName, _) in registeredRegisters.filter { (key, it) -> key.startsWith(builder.remaining) && (it.radix and 0x1000u) == 0u && (it.radix and 0x2000u) == 0u && (it.radix <= 15u || it.radix >= 4096u)}) {
                                    if (regName.contains('"')) { // properly escape command
                                        builder.suggest('"' + regName.replace("\"", "\\\"") + '"')
                                    } else if(!regName.matches(validNameRegex)) {
                                        builder.suggest('"' + regName + '"')
                                    } else {
                                        builder.suggest(regName)
                                    }
                                }
                                return@suggests builder.buildFuture()
                            }
                            .executes { context ->
                                val oldName = StringArgumentType.getString(context, "baseRegister")
                                val newName = StringArgumentType.getString(context, "extensionRegister")

                                // The same name for base and extension would make a register point
                                // at itself through its group field.
                                if (oldName == newName) {
                                    sendChatMessage("wtf bro")
                                    return@executes 1
                                }

                                // validate both registers
                                if (!registeredRegisters.containsKey(newName)) {
                                    sendChatMessage("Could not find register named §c$newName")
                                    return@executes 1
                                }
                                if (!registeredRegisters.containsKey(oldName)) {
                                    sendChatMessage("Could not find register named §c$oldName")
                                    return@executes 1
                                }

                                // check if can append
                                val oldReg = registeredRegisters[oldName]!!
                                val newReg = registeredRegisters[newName]!!
                                // An extension cannot be a base or be appended again, so bases and
                                // extensions never chain more than one level.
                                if (((oldReg.radix and 0x1000u) > 0u) or ((newReg.radix and 0x1000u) > 0u)) {
                                    sendChatMessage("§cCannot append already appended register")
                                    return@executes 1
                                }
                                // A register that already carries extensions (0x2000) cannot
                                // itself become an extension.
                                if ((newReg.radix and 0x2000u) > 0u) {
                                    sendChatMessage("§cCannot use extended register for appending")
                                    return@executes 1
                                }
                                // Only the low nibble (base minus 1) is compared; the flag and
                                // count bits may differ.
                                if ((oldReg.radix and 0xFu) != (newReg.radix and 0xFu)) {
                                    sendChatMessage("§cThe radix of both registers must be the same")
                                    return@executes 1
                                }

                                // Serial monitors are the stored values 16..4095: a nonzero tick
                                // field in bits 4..11 with none of the flags from 0x1000 up.
                                if ((oldReg.radix > 15u && oldReg.radix < 4096u) or (newReg.radix > 15u && newReg.radix < 4096u)) {
                                    sendChatMessage("§cSerial registers are not supported for appending")
                                    return@executes 1
                                }

                                // apply append
                                var newRadix = 0x2000u.toUShort() or oldReg.radix
                                // Reads bits 4..11. A value of 0 means this base has not been
                                // extended yet. Appending 4 more digits to 0x20C1 reads 12 and
                                // stores 16, giving 0x2101.
                                var bits = ((oldReg.radix.toInt() shr 4) and 0xFF).toShort()

                                // 0 means it uses the main register bit count
                                if (bits.toInt() == 0) {
                                    bits = oldReg.bitSize
                                } else {
                                    newRadix = 0xF00Fu.toUShort() and newRadix // clear the stored bit count
                                }

                                val newBitSize = bits + newReg.bitSize
                                // The combined count must fit the 8-bit field in bits 4..11, so
                                // 255 is the largest digit count a base can carry.
                                if (newBitSize > 255) {
                                    sendChatMessage("§cRequired bit size is too big")
                                    return@executes 1
                                }

                                // This only warns; the append still goes through when more than 64
                                // bits would be needed.
                                val requiredBits = requiredBitsExact((oldReg.radix.toInt() and 0xF).toUShort(), newBitSize.toShort())
                                if (requiredBits > 64u) {
                                    sendChatMessage("§cWarning! Register §b$oldName§c requires more bits than currently supported (64)")
                                }

                                // `shl` and `or` are infix calls with equal precedence that run
                                // left to right, so this is (newBitSize shl 4) or newRadix.
                                oldReg.radix = (newBitSize shl 4 or newRadix.toInt()).toUShort()
                                // From now on an extension register's group field holds the base
                                // register's name, not a group name. Every lookup that sees 0x1000
                                // must resolve the group through the base.
                                newReg.group = oldName
                                // Flag 0x1000 marks an extension. Extensions skip their own row in
                                // the window and their value row on markers.
                                newReg.radix = 0x1000u.toUShort() or newReg.radix

                                sendChatMessage("Appended §a$newName§f to §b$oldName")
                                1
                            }
                        )
                    )
                )
                .then(literal("isa")
                    .executes { context ->
                        sendChatMessage("""These commands allow using register to display assembly instruction
                            |The ISA configuration file is expected to be a text file with §e.isa§f extension
                            |
                            |The configuration file expects the following format:
                            |
                            |    First line:§eX:Y
                            |    §fWhere §eX§f and §eY§f specify the begin and end index of an opcode
                            |
                            |    Second line:
                            |§eS:I:R
                            |    §eS§f - argument separator
                            |    §eI§f - immediate decorator
                            |    §eR§f - register decorator
                            |
                            |    Remaining lines:
                            |§eNUM:MNEMONIC:LAYOUT:X:Y
                            |    §eNUM§f is the opcode numeric value in decimal
                            |    §eMNEMONIC§f is the desired displayed name
                            |      if the §eMNEMONIC§f is empty, next N lines (specified by §eLAYOUT§f) will be interpreted as a sub-opcode, specified using bits §eX§f and §eY§f
                            |    §eLAYOUT§f specifies the instruction argument layout
                            |      use a letter for every argument and pair of §eX:Y§f specifying the start and and of an argument
                            |
                            |    Examples:
                            |§e15:11 §f- first line is opcode layout specification, use the bits 15:11
                            |§e, ::r §f- the arguments will be separated by a comma, the register arguments will be prefixed by letter r
                            |§e0:NOP §f- instruction named NOP that takes no arguments
                            |§e1:ADDi:rri:11:8:7:4:3:0 §f- instruction that takes 2 register arguments and 1 immediate
                            |§e2::4:11:8 §f- the next 4 instructions will be a sub instruction of this one, specified by bits 11:8
                            |§e 0:JMP:i:7:0 §f- unconditional JMP to immediate 7:0
                            |§e 1:BEQ:i:7:0 §f- branch if equal to immediate 7:0
                            |§e 2:BLE:i:7:0 §f- branch if less or equal to immediate 7:0
                            |§e 3:BGT:i:7:0 §f- branch if greater than to immediate 7:0
                            |§e 3:JID:R:11:8 §f- §lJID §7[r1]§f; r1 using bits 11:8
                            |§e4:MST:rOo:11:8:7:4:3:0 §f- §lMST §7r1 [r2 + imm]§f; r1 using bits 11:8, r2 using bits 7:4, imm using bits 3:0
                            |The bits are 0-indexed, counting from the least significant bit. The specified bit start and end positions are inclusive
                        """.trimMargin())
                        1
                    }
                    .then(literal("load")
                        .executes {
                            sendChatMessage("Usage: §6/eztool isa load §e< file>")
                            return@executes 1
                        }
                        .then(argument("file", StringArgumentType.string())
                            .suggests { _, builder ->
                                suggestFiles(builder, ".isa")
                                return@suggests builder.buildFuture()
                            }
                            .executes { context ->
                                val file = StringArgumentType.getString(context, "file")
                                parseIsaTreeFile(file)
                                1
                            }
                        )
                    )
                    .then(literal("toggle")
                        .executes {
                            sendChatMessage("Toggle register ISA display mode")
                            sendChatMessage("Usage: §6/eztool isa toggle §e<register>")
                            1
                        }
                        .then(argument("register", StringArgumentType.string())
                            .suggests { _, builder ->
                                for ((regName, _) in registeredRegisters.filter { (key, it) -> key.startsWith(builder.remaining) && (it.radix and 0x1000u) == 0u }) {
                                    if (regName.contains('"')) { // properly escape command
                                        builder.suggest('"' + regName.replace("\"", "\\\"") + '"')
                                    } else if(!regName.matches(validNameRegex)) {
                                        builder.suggest('"' + regName + '"')
                                    } else {
                                        builder.suggest(regName)
                                    }
                                }
                                return@suggests builder.buildFuture()
                            }
                            .executes { context ->
                                val regName = StringArgumentType.getString(context, "register")
                                if (registeredRegisters.containsKey(regName)) {
                                    val reg = registeredRegisters[regName]!!
                                    // xor toggles only the 0x4000 ISA flag and leaves the base,
                                    // count and other flags unchanged.
                                    reg.radix = 0x4000u.toUShort() xor reg.radix

                                    sendOverlayMessage(if (reg.radix and 0x4000u > 0u ) "Enabled ISA display for register" else "Disabled ISA display for register")
                                    // isaTree is lateinit, so this check throws if no assignment
                                    // ran before it.
                                    if(isaTree.children.isEmpty()) {
                                        sendChatMessage("§cWarning! No ISA file was loaded")
                                    }
                                } else {
                                    sendChatMessage("Could not find register named §c$regName")
                                }
                                1
                            }
                        )
                    )
                )
            )
        }

        ClientCommandRegistrationCallback.EVENT.register { dispatcher, _ ->
            dispatcher.register(literal("ezgroup")
                .executes { context ->
                    sendChatMessage("Currently selected group: §b${if (currentGroup == "") "default" else currentGroup}")
                    1
                }
                .then(argument("name", StringArgumentType.string())
                    .suggests { context, builder ->
                        for ((groupName, _) in groups.filter { (key, _) -> key.startsWith(builder.remaining) }) {
                            // The default group's empty name cannot be typed, so "default" is
                            // suggested in its place.
                            if (groupName == "") { // the default group has an empty name
                                builder.suggest("default")
                            } else if (groupName.contains('"')) { // properly escape command
                                builder.suggest('"' + groupName.replace("\"", "\\\"") + '"')
                            } else if(!groupName.matches(validNameRegex)) {
                                builder.suggest('"' + groupName + '"')
                            } else {
                                builder.suggest(groupName)
                            }
                        }
                        return@suggests builder.buildFuture()
                    }
                    .executes { context ->
                        val groupName = StringArgumentType.getString(context, "name")

                        // The word "default" always means the empty-named group. A group literally
                        // named "default" cannot be selected through this command.
                        if (groupName == "default") {
                            currentGroup = ""
                            sendChatMessage("Selected the default group")
                        } else {
                            if (groupName.contains(':')) {
                                sendChatMessage("§cInvalid character in group name: '§4:§c'")
                                return@executes 1
                            }

                            currentGroup = groupName
                            sendChatMessage("Selected new group: §b$currentGroup")
                        }
                        if (!groups.containsKey(currentGroup)) {
                            addGroup(currentGroup)
                            if(shouldAutoFitGui)
                                tryToFitGui()
                        }
                        1
                    }
                    .then(literal("color")
                        .executes { context ->
                            sendChatMessage("Use §6/ezgroup <name> color §e<color>\n §fEither name an existing color or use following hex rgb format: #rrggbb")
                            1
                        }
                        .then(argument("col", StringArgumentType.greedyString())
                            .suggests { context, builder ->
                                for (color in class_124.entries) {
                                    if (color.method_543()) {
                                        builder.suggest(color.name.lowercase())
                                    }
                                }
                                return@suggests builder.buildFuture()
                            }
                            .executes { context ->
                                val groupName = StringArgumentType.getString(context, "name")
                                val colName = StringArgumentType.getString(context, "col")
                                // Quotes are removed because the greedy argument keeps them
                                // literally.
                                val colResult = class_5251.method_27719(colName.replace("\"", "")).result()
                                if (!colResult.isPresent) {
                                    sendChatMessage("§cInvalid color: §4$colName\n §cName an existing color or use following hex rgb format: #rrggbb")
                                    return@executes 1
                                }
                                val col = colResult.get()

                                if (groupName == "default") {
                                    if (!groups.containsKey("")) {
                                        addGroup("")
                                        if(shouldAutoFitGui)
                                            tryToFitGui()
                                        sendChatMessage("Creating the default group")
                                        currentGroup = ""
                                    }
                                    groups[""]?.color = col
                                    sendChatMessage("Assigned color $col to the default group")
                                } else {
                                    if (groupName.contains(':')) {
                                        sendChatMessage("§cInvalid character in group name: '§4:§c'")
                                        return@executes 1
                                    }

                                    if (!groups.containsKey(groupName)) {
                                        addGroup(groupName)
                                        if(shouldAutoFitGui)
                                            tryToFitGui()
                                        if (groupName.isEmpty())
                                            sendChatMessage("Creating the default group")
                                        else
                                            sendChatMessage("Creating group §b$groupName")
                                        currentGroup = groupName
                                    }
                                    groups[groupName]?.color = col
                                    sendChatMessage("Assigned color $col to group §b$groupName")
                                }
                                1
                            }
                        )
                    )
                    .then(literal("remove")
                        .executes { context ->
                            var groupName = StringArgumentType.getString(context, "name")

                            if (groupName == "default") {
                                groupName = ""
                                sendChatMessage("Removing the default group without its registers")
                            } else {
                                sendChatMessage("Removing group §b$groupName §fwithout its registers")
                            }

                            groups.remove(groupName)

                            if (currentGroup == groupName)
                                currentGroup = ""

                            if(shouldAutoFitGui)
                                tryToFitGui()
                            1
                        }
                        .then(literal("withRegs")
                            .executes { context ->
                                var groupName = StringArgumentType.getString(context, "name")

                                if (groupName == "default") {
                                    groupName = ""
                                    sendChatMessage("Removing the default group with its registers")
                                } else {
                                    sendChatMessage("Removing group §b$groupName §fwith its registers")
                                }

                                groups.remove(groupName)
                                val oldSize = registeredRegisters.size
                                registeredRegisters.entries.removeIf() { (_, reg) -> reg.group == groupName }
                                sendChatMessage("Removed §b${oldSize - registeredRegisters.size} §fregisters")

                                if (currentGroup == groupName)
                                    currentGroup = ""

                                if(shouldAutoFitGui)
                                    tryToFitGui()
                                1
                            }
                        )
                        .then(literal("onlyRegs")
                            .executes { context ->
                                var groupName = StringArgumentType.getString(context, "name")

                                if (groupName == "default") {
                                    groupName = ""
                                    sendChatMessage("Removing registers of the default group")
                                } else {
                                    sendChatMessage("Removing registers of group §b$groupName")
                                }

                                val oldSize = registeredRegisters.size
                                registeredRegisters.entries.removeIf() { (_, reg) -> reg.group == groupName }
                                sendChatMessage("Removed §b${oldSize - registeredRegisters.size} §fregisters")

                                if(shouldAutoFitGui)
                                    tryToFitGui()
                                1
                            }
                        )
                    )
                    .then(literal("displayBase")
                        .executes { context ->
                            sendChatMessage("Usage: §6/ezgroup <group> displayBase §e<base>")
                            1
                        }
                        .then(argument("base", DisplayModeArgument())
                            .suggests { _, builder ->
                                builder.suggest("bin")
                                builder.suggest("oct")
                                builder.suggest("dec")
                                builder.suggest("hex")
                                builder.buildFuture()
                            }
                            .executes { context ->
                                val mode = context.getArgument("base", DisplayMode::class.java)

                                var groupName = StringArgumentType.getString(context, "name")
                                if (groupName == "default")
                                    groupName = ""

                                if (groups.containsKey(groupName)) {
                                    groups[groupName]?.displayMode = mode

                                    groups[groupName]?.minBoxWidth = 69 // reset cached value
                                    groups[groupName]?.minRegNameWidth = 10 // reset cached value

                                    if(shouldAutoFitGui)
                                        tryToFitGui()
                                    sendChatMessage("Setting group display base to $mode")
                                } else {
                                    sendChatMessage("Could not find group §c$groupName")
                                }
                                1
                            }
                        )
                    )
                    .then(literal("setPos")
                        .executes {
                            sendChatMessage("Usage: §6/ezgroup <group> setPos §e<X> <Y>")
                            1
                        }
                        .then(argument("X", IntegerArgumentType.integer(0))
                            .then(argument("Y", IntegerArgumentType.integer(0))
                                .executes { context ->
                                    var groupName = StringArgumentType.getString(context, "name")
                                    if(groupName == "default")
                                        groupName = ""
                                    val posX = IntegerArgumentType.getInteger(context, "X")
                                    val posY = IntegerArgumentType.getInteger(context, "Y")

                                    if (groups.containsKey(groupName)) {
                                        // A manual position turns auto-fit off so the next fit
                                        // does not move the group back.
                                        shouldAutoFitGui = false
                                        groups[groupName]?.boxPosX = posX
                                        groups[groupName]?.boxPosY = posY
                                        if(groupName == "")
                                            groupName = "the default"
                                        sendChatMessage("Moved §b$groupName §fgroup to $posX, $posY")
                                    } else {
                                        sendChatMessage("Could not find group §c$groupName")
                                    }
                                    1
                                }
                            )
                        )
                    )
                    .then(literal("rename")
                        .executes {
                            sendChatMessage("Usage: §6/ezgroup <group> rename §e<newName>")
                            1
                        }
                        .then(argument("newName", StringArgumentType.greedyString())
                            .executes { context ->
                                var groupName = StringArgumentType.getString(context, "name")
                                var newName = StringArgumentType.getString(context, "newName")
                                // Both "default" and an empty string refer to the default group
                                // here.
                                if (groupName == "default" || groupName == "") {
                                    groupName = ""
                                    if (!groups.containsKey(groupName)) {
                                        sendChatMessage("§cThe default group does not exist")
                                        return@executes 1
                                    }
                                } else {
                                    if (!groups.containsKey(groupName)) {
                                        sendChatMessage("§cGroup §4$groupName§c does not exist")
                                        return@executes 1
                                    }
                                }
                                // Renaming to "default" makes the group the default group, and its
                                // registers move with it.
                                if (newName == "default") {
                                    newName = ""
                                }
                                if (groups.containsKey(newName)) {
                                    if (newName.isEmpty())
                                        sendChatMessage("§cThe default group already exists")
                                    else
                                        sendChatMessage("§cGroup §4$newName§c already exists")

                                    return@executes 1
                                }

                                if (newName.contains(':')) {
                                    sendChatMessage("§cInvalid character in group name: '§4:§c'")
                                    return@executes 1
                                }

                                // Registers are moved first so none refers to the old name once
                                // the group entry is rekeyed.
                                for ((_, reg) in registeredRegisters) {
                                    if (reg.group == groupName)
                                        reg.group = newName
                                }

                                // modify the name
                                val o = groups[groupName]!!
                                // Re-putting under the new key moves the group to the end of the
                                // map. This changes its drawing order and its place in the
                                // next-group cycle.
                                groups[newName] = o
                                groups.remove(groupName)

                                if (currentGroup == groupName)
                                    currentGroup = newName

                                if (groupName == "")
                                    sendChatMessage("Renaming the default group to §b$newName")
                                else if (newName == "")
                                    sendChatMessage("Group §a$groupName§f is now the default group")
                                else
                                    sendChatMessage("Renaming group §a$groupName§f to §b$newName")

                                1
                            }
                        )
                    )
                    .then(literal("toggle")
                        .executes { context ->
                            var groupName = StringArgumentType.getString(context, "name")
                            if (groupName == "default")
                                groupName = ""

                            if (groups.containsKey(groupName)) {
                                val ge = groups[groupName]
                                if (ge != null) {
                                    if (groupName == "") groupName = "default"
                                    ge.hidden = !ge.hidden
                                    if (ge.hidden) {
                                        sendOverlayMessage("Group §b$groupName§f is now hidden")
                                    } else {
                                        sendOverlayMessage("Group §b$groupName§f is now shown")
                                    }
                                    if (shouldAutoFitGui)
                                        tryToFitGui()
                                }
                            } else {
                                sendChatMessage("Could not find group §c$groupName")
                            }
                            1
                        }
                    )
                    .then(literal("separator")
                        .executes { context ->
                            sendChatMessage("Usage: §6/ezgroup <group> separator §e<size>")
                            1
                        }
                        .then(argument("size", IntegerArgumentType.integer(0, 8))
                            .executes { context ->
                                val sepSize = IntegerArgumentType.getInteger(context, "size")

                                var groupName = StringArgumentType.getString(context, "name")
                                if (groupName == "default")
                                    groupName = ""

                                if (groups.containsKey(groupName)) {
                                    groups[groupName]?.separatorSize = sepSize

                                    groups[groupName]?.minBoxWidth = 69 // reset cached value
                                    groups[groupName]?.minRegNameWidth = 10 // reset cached value

                                    if (shouldAutoFitGui)
                                        tryToFitGui()
                                    sendChatMessage("Setting group separator size to $sepSize")
                                } else {
                                    sendChatMessage("Could not find group §c$groupName")
                                }
                                1
                            }
                        )
                    )
                )
            )
        }

        ClientCommandRegistrationCallback.EVENT.register { dispatcher, _ ->
            dispatcher.register(literal("ezprofile")
                .executes { context ->
                    sendChatMessage("Specify if you want to save/load/append settings")
                    1
                }
                .then(literal("save")
                    .executes { context ->
                        sendChatMessage("Saving the default configuration profile")
                        saveProfile("default")
                        1
                    }
                    .then(argument("profileName", StringArgumentType.string())
                        .suggests { _, builder ->
                            suggestFiles(builder, ".profile")
                            return@suggests builder.buildFuture()
                        }
                        .executes { context ->
                            val profileFilePath = StringArgumentType.getString(context, "profileName")
                            sendChatMessage("Saving configuration profile: §b$profileFilePath")
                            saveProfile(profileFilePath)
                            1
                        }
                    )
                )
                .then(literal("load")
                    .executes { context ->
                        sendChatMessage("Loading the default configuration profile")
                        loadProfile("default")
                        1
                    }
                    .then(argument("profileName", StringArgumentType.string())
                        .suggests { _, builder ->
                            suggestFiles(builder, ".profile")
                            return@suggests builder.buildFuture()
                        }
                        .executes { context ->
                            val profileFilePath = StringArgumentType.getString(context, "profileName")
                            sendChatMessage("Loading configuration profile: §b$profileFilePath")
                            loadProfile(profileFilePath, true)
                            // Only a named load clears this; loading "default" leaves it as it
                            // was.
                            lastWorldAutoloaded = "" // reset variable so it does not attempt to load automatically again
                            1
                        }
                    )
                )
                .then(literal("append")
                    .then(argument("profileName", StringArgumentType.string())
                        .suggests { _, builder ->
                            suggestFiles(builder, ".profile")
                            return@suggests builder.buildFuture()
                        }
                        .executes { context ->
                            val profileFilePath = StringArgumentType.getString(context, "profileName")
                            sendChatMessage("Appending configuration profile: §b$profileFilePath")
                            loadProfile(profileFilePath, false)
                            1
                        }
                    )
                )
                .then(literal("autoload")
                    .executes { context ->
                        sendChatMessage("Select a profile to be autoloaded when joining current world")
                        sendChatMessage("Usage: §6/ezprofile autoload §e<profileName>")
                        1
                    }
                    .then(argument("profileName", StringArgumentType.string())
                        .suggests { _, builder ->
                            suggestFiles(builder, ".profile")
                            return@suggests builder.buildFuture()
                        }
                        .executes { context ->
                            val profileFilePath = StringArgumentType.getString(context, "profileName")
                            setDefaultWorldProfile(profileFilePath)
                            1
                        }
                    )
                )
            )
        }


        ClientCommandRegistrationCallback.EVENT.register { dispatcher, _ ->
            dispatcher.register(literal("ezdeck")
                .executes { context ->
                    commandDeck.enabled = !commandDeck.enabled
                    if (commandDeck.enabled)
                        sendOverlayMessage("Command deck enabled")
                    else
                        sendOverlayMessage("Command deck disabled")
                    1
                }
                .then(literal("add")
                    .then(argument("name", StringArgumentType.string())
                        .then(argument("command", StringArgumentType.greedyString())
                            .executes { context ->
                                val cmdName = StringArgumentType.getString(context, "name")
                                if (cmdName.isEmpty()) {
                                    sendChatMessage("§cThe command name cannot be empty")
                                    return@executes 1
                                }
                                val cmd = StringArgumentType.getString(context, "command")

                                // Adding a command also shows the deck so the new binding is
                                // visible at once.
                                commandDeck.enabled = true
                                commandDeck.register(cmdName, cmd)
                                sendChatMessage("Bound new command §b$cmdName")
                                1
                            }
                        )
                    )
                )
                .then(literal("remove")
                    .then(argument("name", StringArgumentType.string())
                        .suggests { _, builder ->
                            for ((cmdName, _) in commandDeck.commands.filter { (key, _) -> key.startsWith(builder.remaining) }) {
                                if (cmdName.contains('"')) { // properly escape command
                                    builder.suggest('"' + cmdName.replace("\"", "\\\"") + '"')
                                } else if(!cmdName.matches(validNameRegex)) {
                                    builder.suggest('"' + cmdName + '"')
                                } else {
                                    builder.suggest(cmdName)
                                }
                            }
                            return@suggests builder.buildFuture()
                        }
                        .executes { context ->
                            val cmdName = StringArgumentType.getString(context, "name")

                            if (commandDeck.commands.containsKey(cmdName)) {
                                commandDeck.unregister(cmdName)
                                sendChatMessage("Removed command §b$cmdName")
                            } else {
                                sendChatMessage("Could not find command named §c$cmdName")
                            }
                            1
                        }
                    )
                )
                .then(literal("append")
                    .then(argument("name", StringArgumentType.string())
                        .suggests { _, builder ->
                            for ((cmdName, _) in commandDeck.commands.filter { (key, _) -> key.startsWith(builder.remaining) }) {
                                if (cmdName.contains('"')) { // properly escape command
                                    builder.suggest('"' + cmdName.replace("\"", "\\\"") + '"')
                                } else if(!cmdName.matches(validNameRegex)) {
                                    builder.suggest('"' + cmdName + '"')
                                } else {
                                    builder.suggest(cmdName)
                                }
                            }
                            return@suggests builder.buildFuture()
                        }
                        .then(argument("command", StringArgumentType.greedyString())
                            .executes { context ->
                                val cmdName = StringArgumentType.getString(context, "name")

                                if (cmdName.isEmpty()) {
                                    sendChatMessage("§cThe command name cannot be empty")
                                    return@executes 1
                                }

                                if (commandDeck.commands.containsKey(cmdName)) {
                                    sendChatMessage("Appending new command to §b$cmdName")
                                } else {
                                    sendChatMessage("Could not find command named §c$cmdName§f, creating new")
                                }

                                val cmd = StringArgumentType.getString(context, "command")
                                commandDeck.enabled = true
                                commandDeck.append(cmdName, cmd)
                                1
                            }
                        )
                    )
                )
                .then(literal("list")
                    .then(argument("name", StringArgumentType.string())
                        .suggests { _, builder ->
                            for ((cmdName, _) in commandDeck.commands.filter { (key, _) -> key.startsWith(builder.remaining) }) {
                                if (cmdName.contains('"')) { // properly escape command
                                    builder.suggest('"' + cmdName.replace("\"", "\\\"") + '"')
                                } else if(!cmdName.matches(validNameRegex)) {
                                    builder.suggest('"' + cmdName + '"')
                                } else {
                                    builder.suggest(cmdName)
                                }
                            }
                            return@suggests builder.buildFuture()
                        }
                        .executes { context ->
                            val cmdName = StringArgumentType.getString(context, "name")
                            val cmdList = commandDeck.commands[cmdName]

                            if (cmdList != null) {
                                sendChatMessage("Listing commands bound to §b$cmdName")
                                for (it in cmdList)
                                    sendChatMessage("§e$it", " ")
                            } else {
                                sendChatMessage("Could not find command named §c$cmdName")
                            }
                            1
                        }
                    )
                )
                .then(literal("clear")
                    .executes { context ->
                        commandDeck.clear()
                        commandDeck.enabled = false
                        sendChatMessage("Removing all commands from the command deck")
                        1
                    }
                )
                .then(literal("resetPos")
                    .executes { context ->
                        commandDeck.resetPos()
                        sendOverlayMessage("Command deck repositioned")
                        1
                    }
                )
                .then(literal("save")
                    .then(argument("file", StringArgumentType.string())
                        .suggests { _, builder ->
                            suggestFiles(builder, ".deck")
                            return@suggests builder.buildFuture()
                        }
                        .executes { context ->
                            val file = StringArgumentType.getString(context, "file")
                            saveDeck(file)
                            1
                        }
                    )
                )
                .then(literal("load")
                    .then(argument("file", StringArgumentType.string())
                        .suggests { _, builder ->
                            suggestFiles(builder, ".deck")
                            return@suggests builder.buildFuture()
                        }
                        .executes { context ->
                            val file = StringArgumentType.getString(context, "file")
                            loadDeck(file, false)
                            commandDeck.enabled = true
                            1
                        }
                        .then(literal("noDupes")
                            .executes { context ->
                                val file = StringArgumentType.getString(context, "file")
                                loadDeck(file, true)
                                commandDeck.enabled = true
                                1
                            }
                        )
                    )
                )
                .then(literal("interval")
                    .executes { context ->
                        sendChatMessage("Current command execution interval is $safeExecutionTickInterval ticks")
                        sendChatMessage("Use: §6/ezdeck interval §e<ticks> §fto set the desired tick interval")
                        1
                    }
                    .then(argument("ticks", IntegerArgumentType.integer(0))
                        .executes { context ->
                            val ticks = IntegerArgumentType.getInteger(context, "ticks")
                            // 0 is allowed and sends one queued command every tick.
                            safeExecutionTickInterval = ticks
                            sendChatMessage("Set command execution interval to §b$safeExecutionTickInterval")
                            1
                        }
                    )
                )
            )
        }

        ClientCommandRegistrationCallback.EVENT.register { dispatcher, _ ->
            dispatcher.register(literal("ezhelp")
                .executes { context ->
                    sendChatMessage("Available commands:\n §6/eztoggle §f- enables / disables overlay\n §6/ezregister §e<name> §7[digits] [inverted] [spacing] [radix] §f- adds or overwrites register\n §6/ezremove §e<name> §f- removes named register\n §6/ezremoveall §f- removes all named registers\n §6/ezrename §f- renames register\n §6/ezconfig §f- configuration settings\n §6/ezgroup §f- group settings\n §6/ezprofile §f- save or load profile\n §6/ezserial §f- manage serial monitors\n §6/eztool §f- various utility\n §6/ezdeck §f- command deck features\n${if (MC.method_1542()) " §6/ezset §f- set value of a register" else " §c/ezsetexperimental §f- set value of a register using World Edit"}")
                    1
                }
            )
        }
    }

}
