package net.prisalin.ezregistergui

import java.io.File
import java.util.LinkedList
import net.fabricmc.api.ModInitializer
import net.fabricmc.loader.api.FabricLoader
import net.minecraft.class_2338
import net.minecraft.class_2382
import net.minecraft.class_310
import org.slf4j.LoggerFactory

@Suppress("SameParameterValue")
object EZRegisterGUI : ModInitializer {

    private val logger = LoggerFactory.getLogger("ezregistergui")
    /**
     * Fetched once, when this object is first initialised, and reused for every later access.
     */
    private val MC = class_310.method_1551()

    private var isEnabled = false
    private var useBreakToSelect = true
    private var useSelectMSB = true
    private var guiScale = 1f
    /**
     * Starts at 1 to match guiScale, since the inverse of 1 is 1.
     */
    private var guiScaleInv = 1f
    private var shouldAutoFitGui = true
    private var autoFitMode = FitMode.OLD_FIRST
    // Global padding for the window on all sides
    private var guiPaddingLeft = 10
    private var guiPaddingTop = 10
    private var guiPaddingRight = 10
    private var guiPaddingBottom = 10
    private var guiShowGroupNames = true
    // Spacing between registers and groups
    private var guiSpacingX = 5
    private var guiSpacingY = 10
    // the width inside the GUI window
    private var guiWindowScaledWidth = 0
    private var guiBackgroundOpacity = 0.4f

    private var drawMarkers = false
    private var markerScale = 0.1f
    private var showOnlyCurrentMarkers = false
    private var showValuesOnMarkers = 0f
    private var showMarkerSpacingIndicator = false
    private const val MARKER_SCALE_MULT = 0.1f                  // the value the marker scale is multiplied with

    // true while the open screen pauses the game
    private val isGamePaused = { MC.field_1755?.method_25421() ?: false }

    private var dragStartX = 0.0
    private var dragStartY = 0.0
    private var scalingX = 1.0
    private var scalingY = 1.0

    // the accumulated integer error from scaling (e.g. 16 * 1.51 = 24.16)
    private var errAccX = 0.0
    private var errAccY = 0.0
    private var performedDrag = false
    private var isRepositioning = false
    private var isSerialPaused = false
    private var serialTriggerStart = RegisterEntry(class_2338(0, 0, 0), 0, false, "", class_2382(0, -2, 0), 0)
    private var serialTriggerStop = RegisterEntry(class_2338(0, 0, 0), 0, false, "", class_2382(0, -2, 0), 0)
    private var isSelecting = false
    private var selectedName = ""
    /**
     * Built as two separate instances from the same arguments, so they share no object.
     */
    private var selectedProperties = RegisterEntry(class_2338(0, 0, 0), 8, false, "", class_2382(0, -2, 0), 2)
    private var templateProperties = RegisterEntry(class_2338(0, 0, 0), 8, false, "", class_2382(0, -2, 0), 2)
    /**
     * linkedMapOf keeps insertion order, so iteration follows the order registers were added;
     * putting an existing key again keeps its first position.
     */
    internal val registeredRegisters = linkedMapOf<String, RegisterEntry>()
    /**
     * Same ordering rule as registeredRegisters: groups iterate in the order they were first
     * added.
     */
    private val groups = linkedMapOf<String, GroupEntry>()
    private var currentGroup = ""                                         // the key in groups
    private var indicateCurrentGroup = true

    private val validNameRegex = Regex("[a-zA-Z0-9_+-.]+")

    val safeExecutionCommandsQueue = LinkedList<String>()
    var safeExecutionTickInterval: Int = 2
    private val commandDeck = CommandDeck()
    /**
     * Only the path is built here; nothing on disk is created or checked.
     */
    private val profilesDirectory = File(FabricLoader.getInstance().configDir.toFile(), "ezregistergui")
    private val stackNamingModes = arrayOf(
        "alphabetical", "decimal", "hexadecimal", "decimalPadded", "hexadecimalPadded",
        "alphabeticalUpper", "hexadecimalUpper", "hexadecimalUpperPadded"
    )
    private var isaTree = IsaNode(0, 0, ' ')
    private var isaArgumentSeparator = ""
    private var isaRegisterDecorator = ""
    private var isaImmediateDecorator = ""
    private val defaultWorldAutoload = linkedMapOf<String, String>()
    private var lastWorldAutoloaded = ""

    /**
     * Declaration order fixes each constant's ordinal, so reordering changes ordinal() and the
     * order of values().
     */
    enum class FitMode {
        OLD_FIRST,
        NEW_FIRST,
        WIDE_FIRST,
        TALL_FIRST,
        TIGHT
    }

}
