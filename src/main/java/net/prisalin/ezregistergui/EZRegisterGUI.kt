/*
 * Turns rows of blocks in the world into numbers that a Fabric client shows on screen: each named
 * register is a row of block positions whose lit, power-level or powered states are read as digits
 * every tick and combined into one value. onInitialize wires everything together: mouse and key
 * hooks, a block-attack callback that finishes pending position picks, a world renderer for
 * in-world markers, tick handlers that call updateRegisterValues, a HUD element that draws one box
 * per group plus the command deck, and the chat commands that edit registers, groups, settings and
 * profiles. All state lives in fields of this object and is shared by those callbacks.
 * RegisterEntry.radix packs the digit base together with flag bits for serial, appended, extended
 * and ISA registers. Settings and registers round-trip through ':'-separated text files in
 * profilesDirectory, and queued commands are sent at most one per tick through
 * safeExecutionCommandsQueue.
 */
package net.prisalin.ezregistergui

import com.mojang.blaze3d.pipeline.RenderPipeline
import com.mojang.blaze3d.platform.DepthTestFunction
import com.mojang.brigadier.StringReader
import com.mojang.brigadier.arguments.ArgumentType
import com.mojang.brigadier.arguments.BoolArgumentType
import com.mojang.brigadier.arguments.FloatArgumentType
import com.mojang.brigadier.arguments.IntegerArgumentType
import com.mojang.brigadier.arguments.StringArgumentType
import com.mojang.brigadier.exceptions.CommandSyntaxException
import com.mojang.brigadier.suggestion.SuggestionsBuilder
import java.io.File
import java.io.FileReader
import java.io.FileWriter
import java.nio.file.Files
import java.nio.file.Path
import java.util.LinkedHashMap
import java.util.LinkedList
import java.util.Locale
import kotlin.io.forEachLine
import kotlin.io.path.isDirectory
import kotlin.io.path.name
import kotlin.jvm.internal.Ref
import kotlin.jvm.optionals.getOrNull
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.log
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sign
import net.fabricmc.api.ModInitializer
import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager.argument
import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager.literal
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback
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
import net.fabricmc.loader.api.FabricLoader
import net.minecraft.class_10799
import net.minecraft.class_124
import net.minecraft.class_1269
import net.minecraft.class_156
import net.minecraft.class_1921
import net.minecraft.class_1937
import net.minecraft.class_2170
import net.minecraft.class_2246
import net.minecraft.class_2319
import net.minecraft.class_2338
import net.minecraft.class_2350
import net.minecraft.class_2382
import net.minecraft.class_2561
import net.minecraft.class_2680
import net.minecraft.class_2741
import net.minecraft.class_2960
import net.minecraft.class_304
import net.minecraft.class_310
import net.minecraft.class_327
import net.minecraft.class_332
import net.minecraft.class_3675
import net.minecraft.class_5218
import net.minecraft.class_5251
import org.joml.Matrix4f
import org.joml.Quaternionf
import org.slf4j.Logger
import org.slf4j.LoggerFactory

@Suppress("SameParameterValue")
object EZRegisterGUI : ModInitializer {

    private val logger = LoggerFactory.getLogger("ezregistergui")
    /**
     * Fetched once when the object initializes. Every callback below reads the client's fields
     * through it, for example MC.field_1772 for text widths and MC.field_1729 for the pointer
     * readings.
     */
    private val MC = class_310.method_1551()

    /**
     * Flipped by the toggle key and by /eztoggle. While it is false the HUD skips the group boxes,
     * the marker renderer returns early and neither tick handler updates register values.
     * loadProfile forces it to false while lines are applied and then sets it from the profile's
     * enabled line.
     */
    private var isEnabled = false
    /**
     * When true, /ezregister and /eztool reposition only arm a pending pick, which the next block
     * attack completes. When false they act at once on the player's block position.
     */
    private var useBreakToSelect = true
    /**
     * Chooses which end of the register a picked block stands for. With false the picked block is
     * the last digit, and registerRegister steps back by spacing times (bitSize - 1) to store the
     * first digit; repositionRegisters applies the same rule.
     */
    private var useSelectMSB = true
    /**
     * HUD scale. The HUD element multiplies its matrices by guiScale, so all box and deck
     * coordinates are stored in unscaled units, and pointer readings are brought into those units
     * with guiScaleInv.
     */
    private var guiScale = 1f
    /**
     * Always written together with guiScale as 1 / guiScale; both the scale command and the
     * profile's guiScale line do this. The scale command also reads it before updating, to recover
     * the old scale.
     */
    private var guiScaleInv = 1f
    /**
     * While true, any change that alters box widths, the group count or the window width runs
     * tryToFitGui again. Dragging a group box or /ezgroup setPos clears it so manual placement is
     * not overwritten; /ezconfig gui fit sets it again.
     */
    private var shouldAutoFitGui = true
    private var autoFitMode = FitMode.OLD_FIRST
    // Global padding for the window on all sides
    private var guiPaddingLeft = 10
    private var guiPaddingTop = 10
    private var guiPaddingRight = 10
    private var guiPaddingBottom = 10
    /**
     * When true, each group's name is drawn 11 units above its box, and the name's width counts
     * toward the box's minimum width.
     */
    private var guiShowGroupNames = true
    // Spacing between registers and groups
    private var guiSpacingX = 5
    /**
     * Vertical gap added below every box by the fit layouts. They count it into each box's height,
     * so rows and skyline segments keep the gap.
     */
    private var guiSpacingY = 10
    /**
     * Starts at 0, so the first HUD frame always sees a change and runs the fit once if auto fit
     * is on. Multiplied by guiScaleInv, it is also the width the fit layouts may fill.
     */
    private var guiWindowScaledWidth = 0 // used as flag when auto fitting GUI and only autofit when changed
    /**
     * A fraction from 0 to 1, turned into the alpha byte of the box and deck backgrounds. For
     * example, 0.4 gives (0.4 * 255).toInt() = 102, that is 0x66 in the top byte.
     */
    private var guiBackgroundOpacity = 0.4f

    private var drawMarkers = false
    /**
     * Stored already multiplied by MARKER_SCALE_MULT, so the command value 1.0 becomes 0.1 here.
     * The scale report and the profile writer divide it back out.
     */
    private var markerScale = 0.1f
    /**
     * When true, only registers of currentGroup get markers.
     */
    private var showOnlyCurrentMarkers = false
    /**
     * Kept as a float because it also multiplies the value row's centering offsets: 0 collapses
     * them and the row is not drawn, 1 shows it. The command only sets 0 or 1, but a profile line
     * can hold any float.
     */
    private var showValuesOnMarkers = 0f
    /**
     * Adds a bar per register that runs from its first digit toward its last one, following
     * spacing.
     */
    private var showMarkerSpacingIndicator = false
    private const val MARKER_SCALE_MULT = 0.1f                  // the value the marker scale is multiplied with

    // true while the open screen pauses the game
    private val isGamePaused = { MC.field_1755?.method_25421() ?: false }

    /**
     * Pointer position at the press, in unscaled HUD units. While a window is dragged it moves to
     * the current pointer after every applied step, so the next frame's difference is only the new
     * movement.
     */
    private var dragStartX = 0.0
    private var dragStartY = 0.0
    /**
     * Ratio between the coordinate a screen passes with a click and the value
     * MC.field_1729.method_1603() (method_1604() for Y) returns at that moment. Frames without a
     * mouse event multiply that value by this ratio to get the same coordinates. With x 300 and a
     * reading of 600 the ratio is 0.5.
     */
    private var scalingX = 1.0
    private var scalingY = 1.0

    // the accumulated integer error from scaling (e.g. 16 * 1.51 = 24.16)
    private var errAccX = 0.0
    private var errAccY = 0.0
    /**
     * Set once a press has become a move. The HUD sets it when a press lands on a group box,
     * CommandDeck.handleDrag sets it when the deck moves, and a key press on a screen sets it too.
     * A left release only runs a deck button while it is still false.
     */
    private var performedDrag = false
    /**
     * Pending break-to-select actions, consumed by the block-attack callback. Each command that
     * sets one of these clears the other, so at most one is pending and the next attacked block
     * goes to it.
     */
    private var isRepositioning = false
    /**
     * While true, serial registers keep their value and tick count. The serial key, /ezserial
     * start, stop and toggle, and the serial triggers change it.
     */
    private var isSerialPaused = false
    /**
     * Start trigger slot. Its radix holds a small state rather than a base: 0 means no trigger, 1
     * means armed and waiting for its input to turn on, 2 means fired and waiting for the input to
     * turn off. A bitSize of 0 is what routes trigger registration into this slot in
     * registerRegister.
     */
    private var serialTriggerStart = RegisterEntry(class_2338(0, 0, 0), 0, false, "", class_2382(0, -2, 0), 0u)
    /**
     * Stop trigger slot, with the same radix states as serialTriggerStart. Firing it pauses serial
     * processing instead of resuming it.
     */
    private var serialTriggerStop = RegisterEntry(class_2338(0, 0, 0), 0, false, "", class_2382(0, -2, 0), 0u)
    private var isSelecting = false
    /**
     * Name that the next block attack registers, or repositions around.
     */
    private var selectedName = ""
    /**
     * Settings captured by processRegisterCommand for the pending pick. The block-attack callback
     * passes its bitSize, inverted, spacing and radix to registerRegister.
     */
    private var selectedProperties = RegisterEntry(class_2338(0, 0, 0), 8, false, "", class_2382(0, -2, 0), 2u)
    /**
     * Defaults used when /ezregister arguments are left out. Unlike stored registers, its radix
     * holds the base itself (2 by default), so the commands subtract one before passing it on, and
     * the profile writes it unchanged.
     */
    private var templateProperties = RegisterEntry(class_2338(0, 0, 0), 8, false, "", class_2382(0, -2, 0), 2u)
    /**
     * Register name to entry, in insertion order. That order is the row order inside each HUD box
     * and the order of profile lines. An extension entry refers to its owner by holding the
     * owner's name in its group field.
     */
    internal val registeredRegisters = linkedMapOf<String, RegisterEntry>()
    /**
     * Group name to box state and display settings; the empty name is the group the commands call
     * 'default'. Insertion order is the HUD drawing order and the order OLD_FIRST fitting uses.
     */
    private val groups = linkedMapOf<String, GroupEntry>()
    private var currentGroup = ""                                         // the key in groups
    /**
     * Whether the selected group gets the thick outline. A right-click on the box that is already
     * selected flips it; selecting another group turns it back on.
     */
    private var indicateCurrentGroup = true

    /**
     * Names that match this pattern are suggested as they are. Other names are wrapped in double
     * quotes so the string argument parses them as one token.
     */
    private val validNameRegex = Regex("[a-zA-Z0-9_+.-]+")

    /**
     * First-in, first-out queue of command strings from deck buttons, the execute key and the
     * multiplayer set path. The end-of-client-tick handler sends the first one whenever its
     * countdown has run out.
     */
    val safeExecutionCommandsQueue = LinkedList<String>()
    /**
     * Number of ticks skipped after each sent command. With 2, a command goes out, the next two
     * ticks count 2 to 1 and 1 to 0, and the tick after that sends the next one, giving one
     * command every three ticks. With 0 one is sent every tick.
     */
    var safeExecutionTickInterval: Int = 2
    private val commandDeck = CommandDeck()
    /**
     * Subfolder of the config directory that holds profiles, decks, ISA files and world.autoload.
     * File names typed in commands are resolved relative to it, and it is created on demand.
     */
    private val profilesDirectory = File(FabricLoader.getInstance().configDir.toFile(), "ezregistergui")
	// Naming modes for stacked registers
	private val stackNamingModes = arrayOf("decimal","decimalPadded","hexadecimal","hexadecimalUpper","hexadecimalPadded","hexadecimalUpperPadded","alphabetical","alphabeticalUpper")
    /**
     * Root of the instruction decoder. The initial node has no children, so running it indexes an
     * empty list and handleIsa returns its parse-error text until an ISA file is loaded. The first
     * line of that file replaces this root.
     */
    private var isaTree = IsaNode(0, 0, ' ')
		/**
		 * Text placed between an instruction's arguments. The second line of an ISA file sets it
		 * together with the two decorators below.
		 */
		private var isaArgumentSeparator:   String = " "
		/**
		 * Prefix put before register and memory arguments in decoded instructions.
		 */
		private var isaRegisterDecorator:   String = "%"
		/**
		 * Prefix put before immediate arguments in decoded instructions.
		 */
		private var isaImmediateDecorator:  String = "#"
	// World identifier to autoload profile
	private val defaultWorldAutoload = LinkedHashMap<String, String>()
    /**
     * Identifier of the world whose profile was auto-loaded last. loadDefaultWorldProfile skips a
     * world with the same identifier, so repeated world-change and join events load it only once.
     * A manual /ezprofile load and a failed load both clear it. The map defaultWorldAutoload just
     * above is read from world.autoload at start and rewritten by setDefaultWorldProfile.
     */
    private var lastWorldAutoloaded = ""

    /**
     * Layout strategies of tryToFitGui. Profiles store them by enum name and read them back
     * through FitModeArgument.fromString.
     */
    enum class FitMode {
        OLD_FIRST,
        NEW_FIRST,
        WIDE_FIRST,
        TALL_FIRST,
        TIGHT
    }

		/**
		 * Step between the starting X positions that addGroup gives to new groups.
		 */
		private const val REGISTER_HORIZONTAL_SPACING: Int = 74
		const val MOD_ID = "ezregistergui"
		
		private const val DEBUG_MODE:    Boolean = false
		private const val CONSIDER_TWOS: Boolean = true
		
		
		fun matchBitMask(size: Int, top: Int = 31) : Int = ((1 shl size) - 1) shl top
		fun maxVal(size: Int) : ULong = (1u shl size).toULong() - 1uL

	/**
	 * Number base a group shows its values in. valuePrefix and valueFormatted each handle every
	 * entry; SIGNED_DECIMAL shows values in the upper half of the range as negatives through
	 * stringComplement.
	 */
	enum class DisplayMode {
		BINARY, // base 2
		TERNARY, // base 3
		QUATERNARY, // base 4
		QUINARY, // base 5
		SENARY, // base 6
		SEPTENARY, // base 7
		OCTAL, // base 8
		NONARY, // base 9
		DECIMAL, // base 10
		UNDECIMAL, // base 11
		DUODECIMAL, // base 12
		TRIDECIMAL, // base 13
		TETRADECIMAL, // base 14
		PENTADECIMAL, // base 15
		HEXADECIMAL, // base 16
		SIGNED_DECIMAL, // base 10 - 2'sc
	}

	/**
	 * Brigadier argument for display bases. It reads one quoted or unquoted word, lowercases it,
	 * and maps a name, a three-letter abbreviation or a base number to a DisplayMode, so 'hex',
	 * '16' and 'HEXADECIMAL' all give HEXADECIMAL.
	 */
	@Suppress("Unused") 
	class DisplayModeArgument : ArgumentType<DisplayMode> {
		@Suppress("Unused")
		override fun parse(reader: StringReader?) : DisplayMode {
			// Any unknown word, and a null reader too, reaches the throw and is turned into a
			// command syntax error reading 'Invalid mode'.
			return  try {
				when(reader?.readString()?.lowercase(Locale.ROOT)) {
					"binary"                                -> DisplayMode.BINARY
					"2", "bin"                              -> DisplayMode.BINARY
					"3", "ter", "ternary"                   -> DisplayMode.TERNARY
					"4", "qua", "quaternary"                -> DisplayMode.QUATERNARY
					"5", "qui", "quinary"                   -> DisplayMode.QUINARY
					"6", "sen", "senary"                    -> DisplayMode.SENARY
					"7", "sep", "septenary"                 -> DisplayMode.SEPTENARY
					"8", "oct", "octal"                     -> DisplayMode.OCTAL
					"9", "non", "nonary"                    -> DisplayMode.NONARY
					"10","dec", "decimal"                   -> DisplayMode.DECIMAL
					"11","und", "undecimal"                 -> DisplayMode.UNDECIMAL
					"12","duo", "duodecimal"                -> DisplayMode.DUODECIMAL
					"13","tri", "tridecimal"                -> DisplayMode.TRIDECIMAL
					"14","tet", "tetradecimal"              -> DisplayMode.TETRADECIMAL
					"15","pen", "pentadecimal"              -> DisplayMode.PENTADECIMAL
					"16","hex", "hexadecimal"               -> DisplayMode.HEXADECIMAL
					"-10","2sc","complement","signed","negative","signed_decimal" -> DisplayMode.SIGNED_DECIMAL
					else                                    -> throw Exception()
				}
			} catch (_: Exception) { throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherParseException().create("Invalid mode")}
		}
	}

	/**
	 * Brigadier argument for the fit mode of /ezconfig gui fit. Only the short lowercase words
	 * parse here; the companion also accepts the enum names.
	 */
	class FitModeArgument : ArgumentType<FitMode> {
		companion object {
			/**
			 * Used by profile loading, which stores the mode by its enum name. Unlike parse it
			 * never fails: an unknown string falls back to OLD_FIRST, so an odd profile value
			 * still loads.
			 */
			fun fromString(str: String): FitMode = when(str){
				"old", "OLD_FIRST" -> FitMode.OLD_FIRST
				"new", "NEW_FIRST" -> FitMode.NEW_FIRST
				"wide","WIDE_FIRST"-> FitMode.WIDE_FIRST
				"tall","TALL_FIRST"-> FitMode.TALL_FIRST
				"tight","TIGHT"    -> FitMode.TIGHT
				else               -> FitMode.OLD_FIRST
			}
		}
		
		override fun parse(reader: StringReader?): FitMode {
			return  try {
				when(reader?.readString()?.lowercase(Locale.ROOT)) {
					"old"          -> FitMode.OLD_FIRST
					"new"          -> FitMode.NEW_FIRST
					"wide"         -> FitMode.WIDE_FIRST
					"tall"         -> FitMode.TALL_FIRST
					"tight"        -> FitMode.TIGHT
					else -> throw Exception()
				}
			} catch (_: Exception) { throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherParseException().create("Invalid mode")}
		}
	}


	/**
	 * One register, or a serial trigger when bitSize is 0. pos is the first, most significant
	 * digit, and digit i sits at pos + spacing * i. radix keeps the base minus one in its low four
	 * bits. Serial registers put the sample period minus one in bits 4-7 and a countdown in bits
	 * 8-11. Bit 0x1000 marks an extension whose group field names its owner, 0x2000 marks an owner
	 * whose bits 4-11 hold the total digit count, and 0x4000 turns on ISA display.
	 */
	data class RegisterEntry (
		var pos: class_2338,
		val bitSize: Short,
		val inverted: Boolean,
		var group: String,
		val spacing: class_2382,
		var radix: UShort,
		var value: ULong = 0u,
	)

	/**
	 * HUD box of one group. minBoxWidth and minRegNameWidth are caches that only grow while
	 * drawing and are reset to 69 and 10 whenever the content changes. boxPosX and boxPosY give
	 * the top-left corner in unscaled HUD units. separatorSize is the number of digits per
	 * space-separated chunk, 0 for none.
	 */
	data class GroupEntry(
		var minBoxWidth:  Int,
		var minRegNameWidth: Int,
		var boxPosX: Int,
		var boxPosY: Int,
		var color: class_5251,
		var displayMode: DisplayMode,
		var hidden: Boolean,
		var separatorSize: Int
	)

	/**
	 * Node of the decoder tree built by parseIsaTreeLine. bitStart and bitEnd are inclusive bit
	 * indexes counted from the least significant bit, with bitStart the higher one. Layout ' '
	 * marks a dispatcher, '-' a mnemonic without arguments, '?' an instruction whose children are
	 * its argument fields, and r, i, R, O and o are the argument kinds.
	 */
	private class IsaNode (
		val bitStart: Int,
		val bitEnd  : Int,
		val layout  : Char,
		val name    : String = "",
		){
		/**
		 * Under a dispatcher, the field value is used as an index into this list, so the node for
		 * value n must be the n-th child. parseIsaTreeLine appends children in file order and does
		 * not read the number column.
		 */
		val children = mutableListOf<IsaNode>()
		
		
		/**
		 * Returns the decoded text for one instruction word, recursing from a dispatcher to the
		 * matched instruction and then into its argument fields. Example for a 15:11 dispatcher
		 * and the word 0x5A3C: 0x5A3C shr 11 is 11, masking with (1 shl 5) - 1 = 31 leaves 11, so
		 * children[11] runs. A field value without a matching child throws, and handleIsa catches
		 * it.
		 */
		fun run(inputVal: Int): String {
			// A '-' node prints only its bold name and ignores the bits.
			if (layout == '-') return "§l"+name
			
			// bit matcher for our input value
			val result = ((inputVal shr bitEnd) and ((1 shl (bitStart - bitEnd + 1)) - 1))
			
			// for blank nodes, the field value selects which child to run
			return when(layout){
				' '  -> children[result].run(inputVal) // particular
				'r'  -> " $isaRegisterDecorator$result" // register
				'i'  -> " $isaImmediateDecorator$result" // immediate
				
				'R'  -> " [$isaRegisterDecorator$result]" // memory id
				
				'O'  -> " [$isaRegisterDecorator$result" // indexed memory id
				'o'  -> if(result==0) "]" else    " + $result]" // including offset
				
				else -> {
					// bold name followed by each child's output, separated by the argument separator
					var output = "§l$name§7"
					// Appends the argument separator after every child except the last one and
					// except after an 'O' field, so 'O' and the following 'o' join into one
					// bracket. With separator ',' and fields r=2, O=5, o=3 the output is '§lMST§7
					// %2, [%5 + 3]'.
					children.forEach {output += it.run(inputVal)+if(it==children.last()||it.layout=='O') "" else isaArgumentSeparator}
					return output
				}
			}
		}
	}

    /**
     * Draggable panel of named buttons, where each name maps to a list of command strings. A left
     * press and release on the same button, with no drag in between, queues that list on
     * safeExecutionCommandsQueue. It shares dragStartX/Y, errAccX/Y and performedDrag with the
     * group boxes, since only one window is dragged at a time.
     */
    private class CommandDeck {

        /**
         * Button name to its commands. Iteration order is the top-to-bottom button order, and draw
         * and every hit test walk it the same way.
         */
        val commands = LinkedHashMap<String, LinkedList<String>>()

        /**
         * Gates drawing and click handling. Adding, appending or loading commands turns it on.
         */
        var enabled = false
        /**
         * Button that the next/previous command keys move and the execute key runs; an empty
         * string means none is selected.
         */
        var selectedCommand = ""

        /**
         * Top-left corner in unscaled HUD units. posX is recomputed on each draw while stick is
         * true.
         */
        var posX = 50
        var posY = 10
        /**
         * Grows to fit the widest name in register and is recomputed from the remaining names in
         * unregister. height is recomputed from the entry count on every draw.
         */
        var width = 50
        var height = 50
        /**
         * Vertical step between buttons, shared by draw and all hit tests.
         */
        var spacing = 16

        private var borderCol = 0xFF282828.toInt()
        private var buttonBgCol = 0xFF838383.toInt()
        private var buttonBorderCol = 0xFF9B9B9B.toInt()
        private var buttonBorderHoverCol = 0xFFE7E7E7.toInt()
        private var buttonSelectCol = 0xFFAAAAAA.toInt()
        private var textCol = 0xFFFFFFFF.toInt()
        /**
         * Press position from onStartClick, compared with the pointer in handleDrag to tell a real
         * move from a click.
         */
        private var badX = 0
        private var badY = 0
        /**
         * While true, draw pins the deck 10 units from the right screen edge. The first real drag
         * turns it off, and resetPos turns it back on.
         */
        private var stick = true

        /**
         * Button under the last left press. onStopClick only fires this one; a release elsewhere
         * leaves it unfired until the next press clears it.
         */
        private var primedCommand = ""

        /**
         * Replaces any existing list for the name with a one-command list. The width only grows
         * here: when the name would crowd the 2-unit borders, the width becomes the name width +
         * 10, so a 60-wide name on a 50-wide deck gives 70.
         */
        fun register(commandName: String, command: String) {
            commands[commandName] = LinkedList()
            commands[commandName]?.add(command)

            val w = MC.field_1772.method_1727(commandName)
            if (w > width - 4) width = w + 10
        }

        /**
         * Adds a command to an existing button, or creates the button through register so the
         * width check still runs.
         */
        fun append(commandName: String, command: String) {
            if (!commands.containsKey(commandName)) {
                register(commandName, command)
                return
            }

            commands[commandName]?.add(command)
        }

        fun contains(commandName: String): Boolean {
            return commands.containsKey(commandName)
        }

        /**
         * Removes a button and recomputes the width from the rest. Starting from 40, any name
         * wider than width - 4 sets width to its own width, then 10 is added. Names 30 and 70 wide
         * give 70 + 10 = 80; an empty deck ends at 50, the starting width.
         */
        fun unregister(commandName: String) {
            commands.remove(commandName)
            if (selectedCommand == commandName) selectedCommand = ""
            // Drops any pending click, since the primed name may be the one just removed.
            primedCommand = ""
            width = 40

            for ((cmdName, cmd) in commands) {
                val w = MC.field_1772.method_1727(cmdName)
                if (w > width - 4) width = w
            }

            width += 10
        }

        fun clear() {
            commands.clear()
            width = 50
        }

        fun resetPos() {
            stick = true
            posY = 10
        }

        /**
         * Draws the background, the border and one bordered button per command. mx and my are the
         * pointer in unscaled units and only drive the hover highlight.
         */
        fun draw(context: class_332, mx: Int, my: Int) {

            // Right-aligns the deck: the width from context.method_51421() times guiScaleInv is
            // the width in unscaled units. At 480 wide and scale 2 that is 240, so a 50-wide deck
            // gets posX = 240 - 10 - 50 = 180.
            if (stick) posX = (context.method_51421() * guiScaleInv).toInt() - 10 - width
            // 16 per button plus 2 for the borders, so three buttons give 50.
            height = 2 + (commands.size * 16)
            // Background alpha comes from the shared opacity setting and goes into the top byte of
            // the fill color.
            val alpha = (guiBackgroundOpacity * 255).toInt()
            val layer = class_10799.field_56879

            // Draw a border and a semi-transparent background.
            context.method_48196(layer, posX, posY, posX + width, posY + height, alpha shl 24)
            context.method_48196(layer, posX, posY, posX + width, posY + 1, borderCol)
            context.method_48196(layer, posX, posY + height - 1, posX + width, posY + height, borderCol)
            context.method_48196(layer, posX, posY + 1, posX + 1, posY + height - 1, borderCol)
            context.method_48196(layer, posX + width - 1, posY + 1, posX + width, posY + height - 1, borderCol)

            var y = posY
            for ((cmdName, cmd) in commands) {
                // Hover is off while the game is paused. The strict comparisons leave a 1-2 unit
                // margin, so neighbouring buttons never both react.
                val isHover = !isGamePaused.invoke() && mx > posX + 1 && mx < posX + width - 1 && my > y + 1 && my < y + spacing - 2
                val col = if (isHover) buttonBorderHoverCol else buttonBorderCol
                // The selected button gets its own fill color, independent of hover.
                val bgCol = if (cmdName == selectedCommand) buttonSelectCol else buttonBgCol

                //deck button
                context.method_48196(layer, posX + 2, y + 2, posX + width - 2, y + spacing, bgCol)

                //top
                context.method_48196(layer, posX + 2, y + 2, posX + 2 + width - 4, y + 2 + 1, col)
                //bottom
                context.method_48196(layer, posX + 2, y + 2 + spacing - 2 - 1, posX + 2 + width - 4, y + 2 + spacing - 2, col)
                //left
                context.method_48196(layer, posX + 2, y + 2 + 1, posX + 2 + 1, y + 2 + spacing - 2 - 1, col)
                //right
                context.method_48196(layer, posX + 2 + width - 4 - 1, y + 2 + 1, posX + 2 + width - 4, y + 2 + spacing - 2 - 1, col)

                // Centers the label: the right shifts halve (spacing - text height) vertically and
                // (deck width - text width) horizontally. A 40-wide label on a 50-wide deck starts
                // 5 units in.
                val yd = (spacing - MC.field_1772.field_2000) shr 1
                val d = (width - MC.field_1772.method_1727(cmdName)) shr 1
                context.method_51433(MC.field_1772, cmdName, posX + d, y + yd + 2, textCol, true)

                y += spacing

            }

        }

        /**
         * Called every HUD frame while the deck is the dragged window, with the pointer position
         * and its change since the last frame. Whole units move the deck at once. Fractions
         * collect in errAccX/Y and are applied once they add up to a whole unit, so a slow drag of
         * 0.6 per frame moves 0, 1, 0 over three frames instead of never moving.
         */
        fun handleDrag(mx: Double, my: Double, dx: Double, dy: Double) {

            val dxInt = dx.toInt()
            val dyInt = dy.toInt()

            // Carry the fractional part of the movement over to later drags.
            errAccX += (dx - dxInt)
            errAccY += (dy - dyInt)

            val errCorrectionX = errAccX.toInt()
            val errCorrectionY = errAccY.toInt()

            errAccX -= errCorrectionX
            errAccY -= errCorrectionY

            posX += dxInt + errCorrectionX
            posY += dyInt + errCorrectionY

            // The drag start follows the pointer so the next frame's difference is only the new
            // movement.
            dragStartX = mx
            dragStartY = my

            // Any distance from the press point counts as a drag. The release then does not run
            // the button, and the deck stops sticking to the right edge.
            val dif = (abs(badX - mx.toInt()) + abs(badY - my.toInt()))
            if (dif > 0) {
                performedDrag = true
                stick = false
            }

        }

        /**
         * Right-click handler: toggles the selection of the button under the pointer, using the
         * same bounds as draw. It does nothing when the deck is off or no button is hit.
         */
        fun handleSelect(mx: Int, my: Int): Unit {

            if (!enabled) return

            var y = posY
            for ((cmdName, cmd) in commands) {
                if (mx > posX + 1 && mx < posX + width - 1 && my > y + 1 && my < y + spacing - 2) {
                    if (selectedCommand == cmdName) selectedCommand = "" else selectedCommand = cmdName
                    return
                }
                y += spacing
            }

        }

        /**
         * Left press handler: clears any earlier primed button, remembers the press point for
         * handleDrag, and primes the button under the pointer, if any.
         */
        fun onStartClick(mx: Int, my: Int) {

            // A new press drops what an earlier press primed, even one that missed the deck
            primedCommand = ""
            if (!enabled) return

            badX = mx
            badY = my

            var y = posY
            for ((cmdName, cmd) in commands) {
                if (mx > posX + 1 && mx < posX + width - 1 && my > y + 1 && my < y + spacing - 2) {
                    primedCommand = cmdName
                    return
                }
                y += spacing
            }

        }

        /**
         * Left release handler: queues the primed button's commands only if the release is inside
         * that same button. The loop keeps walking after a hit, but primedCommand is already
         * cleared, so a button fires at most once per release.
         */
        fun onStopClick(mx: Int, my: Int) {

            if (primedCommand.isEmpty()) return

            var y = posY
            for ((cmdName, cmd) in commands) {
                if (cmdName == primedCommand && mx > posX + 1 && mx < posX + width - 1 && my > y + 1 && my < y + spacing - 2) {
                    executePrimed()
                    primedCommand = ""
                }
                y += spacing
            }

        }

        /**
         * Queues every command of the primed button in order. Nothing runs here; the tick handler
         * sends them later.
         */
        private fun executePrimed() {
            commands[primedCommand]?.forEach { cmd -> safeExecutionCommandsQueue.addLast(cmd) }
        }

        /**
         * Same as executePrimed but for a named button; the execute key uses it. An unknown name
         * queues nothing.
         */
        fun execute(commandName: String) {
            commands[commandName]?.forEach { cmd -> safeExecutionCommandsQueue.addLast(cmd) }
        }

    }

    /**
     * Runs once at load. It registers the two custom argument types under this mod's namespace,
     * each with a serializer built from its no-argument constructor by class_2319.method_41999.
     * The default group is created before the default profile is applied, so currentGroup '' has
     * an entry at start; everything after that only registers callbacks.
     */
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
        addGroup(currentGroup) // add the default group
        // On first run this writes default.profile from the starting values; otherwise it applies
        // that file on top of the current state without removing anything.
        tryMakeDefaultProfile()
        // Fills the autoload map before any world-change or join event can ask for it.
        readDefaultWorldAutoload()

        // Each world change tries the autoload profile. The identifier includes the dimension, so
        // every dimension can have its own profile, and loadDefaultWorldProfile ignores a repeat
        // of the last identifier.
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

        // Drag and select state shared by the mouse callbacks and the HUD renderer.
        // currentDraggedWindowId is -1 when nothing is dragged, the index of a visible group in
        // drawing order while a box is dragged, and -2 while the deck is dragged.
        var tryDrag = false
        var currentDraggedWindowId = -1
        var trySelect = false


        // reset the drag state when a key is pressed on a screen
        ScreenEvents.BEFORE_INIT.register { _, screen, _, _ ->
            ScreenKeyboardEvents.beforeKeyPress(screen).register { _, _, _, _ ->
                tryDrag = false
                trySelect = false
                currentDraggedWindowId = -1
                // Marks the press as used up, so the following release does not run a deck button.
                performedDrag = true
            }

            // These callbacks are attached to every screen as it initializes, so they only see
            // clicks made while a screen is open. Clicks during a screen that pauses the game are
            // ignored.
            ScreenMouseEvents.afterMouseClick(screen).register { _, x, y, button ->
                if (isGamePaused()) return@register
                when (button) {
                    0 -> {
                        tryDrag = true
                        // Press point in unscaled HUD units; the next HUD frame hit-tests it
                        // against the boxes and the deck.
                        dragStartX = x * guiScaleInv
                        dragStartY = y * guiScaleInv
                        // Recomputed on every press, so later frames use the ratio that holds now.
                        scalingX = x / MC.field_1729.method_1603()
                        scalingY = y / MC.field_1729.method_1604()
                        // Fractions left over from an earlier drag are dropped, so the new drag
                        // starts from the exact press point.
                        errAccX = 0.0
                        errAccY = 0.0
                        // Cleared so this press counts as a click until the HUD frame or
                        // handleDrag decides it has become a drag.
                        performedDrag = false

                        // Rebuilds the press point from the pointer reading using the same scaling
                        // as the HUD, so the deck's hit test matches what it draws.
                        run {
                            val mx = MC.field_1729.method_1603() * scalingX * guiScaleInv
                            val my = MC.field_1729.method_1604() * scalingY * guiScaleInv
                            commandDeck.onStartClick(mx.toInt(), my.toInt())
                        }
                    }
                    // Right press: the next HUD frame uses trySelect to select the group box under
                    // the press point, while the deck toggles its button selection at once.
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
                        // Ends any drag; the next press hit-tests the windows again.
                        tryDrag = false
                        currentDraggedWindowId = -1

                        // Only a press that never became a drag can run a deck button, and only if
                        // it is released on the button where it started.
                        if (!performedDrag) {
                            val mx = MC.field_1729.method_1603() * scalingX * guiScaleInv
                            val my = MC.field_1729.method_1604() * scalingY * guiScaleInv
                            commandDeck.onStopClick(mx.toInt(), my.toInt())
                        }
                    }
                    1 -> {
                        // The HUD may already have cleared it after selecting a group; clearing it
                        // here covers a press that hit no box.
                        trySelect = false
                    }
                }
            }
        }

        // Time, in the units of class_156.method_659(), before which block attacks are answered
        // with class_1269.field_5814 and nothing else happens.
        var nextAvailableTime = 0L
        // Completes a pending pick with the attacked block. A pending reposition is checked before
        // a pending registration, though the commands clear each other so only one is ever set.
        // With nothing pending, class_1269.field_5811 is returned and nothing else happens here.
        AttackBlockCallback.EVENT.register { _, _, _, pos, _ ->
            if (nextAvailableTime > class_156.method_659())
                return@register class_1269.field_5814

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
            // The register goes into currentGroup as it is at this moment, not the group stored in
            // selectedProperties, because registerRegister reads currentGroup itself.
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
        // Render layer for the trigger quads and spacing bars. It is built on the pipeline above,
        // which skips depth testing, so markers are not hidden behind blocks.
        val markersRenderLayer = class_1921.method_24049(
            "ezregistergui_markers",
            1536,
            false,
            true,
            markersRenderPipeline,
            class_1921.class_4688.method_23598().method_23617(false),
        )
        // Draws the markers after the world each frame. First comes a quad for each enabled serial
        // trigger, then, farthest first, a camera-facing label per register with an optional value
        // row and spacing bar. Every block pushes the matrix stack twice and pops twice. Vertex
        // positions come from myMat, a copy of the position matrix transformed in step with the
        // stack.
        WorldRenderEvents.END.register { context ->
            if (!isEnabled || !drawMarkers)
                return@register
            // Without a matrix stack nothing is drawn this frame.
            val matrixStack = context.matrixStack() ?: return@register

            val tr = MC.field_1772
            val consumer = MC.method_22940().method_23000()
            val vec3d = context.camera().method_19326()
            val camX = vec3d.field_1352
            val camY = vec3d.field_1351
            val camZ = vec3d.field_1350

            // Shared backdrop color behind the label text.
            val colBg = 0x99000000.toInt()

            // Start trigger marker: a quad at the block center shifted by (0.2, 0.1, 0), turned 45
            // degrees once the trigger has fired (radix 2), so the fired and armed states look
            // different.
            if (serialTriggerStart.radix > 0u) {
                // myMat starts from the frame's position matrix and receives the same translations
                // as the stack; the quad's vertices are placed with it.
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
                // Moves from the block's corner to its center.
                matrixStack.method_22904(0.5, 0.5, 0.5)
                myMat.translate(
                    regPosX.toFloat() - camX.toFloat(),
                    regPosY.toFloat() - camY.toFloat(),
                    regPosZ.toFloat() - camZ.toFloat()
                )
                myMat.translate(0.5f, 0.5f, 0.5f)

                // Second push, for the offset, rotation and scale that apply only to this quad.
                matrixStack.method_22903()
                var angle = 0f
                if (serialTriggerStart.radix > 1u)
                    angle = 45f

                matrixStack.method_22904(0.2, 0.1, 0.0)
                // Undoing the camera rotation turns the quad to face the camera.
                matrixStack.method_22907(context.camera().method_23767().invert())
                matrixStack.method_22907(Quaternionf().fromAxisAngleDeg(0f, 0f, 1f, 180f))
                matrixStack.method_22905(markerScale, markerScale, 1f)
                myMat.translate(0.2f, 0.1f, 0f)
                myMat.rotate(context.camera().method_23767().invert())
                myMat.rotate(Quaternionf().fromAxisAngleDeg(1f, 0f, 0f, 180f))
                myMat.rotate(Quaternionf().fromAxisAngleDeg(0f, 0f, 1f, angle))
                myMat.scale(markerScale, markerScale, 1f)

                // Half-size of the quad before markerScale is applied. With the default 0.1 the
                // quad is 2 * 0.8 * 0.1 = 0.16 blocks across.
                val xOff = 0.8f
                val yOff = 0.8f
                val vc = consumer.getBuffer(markersRenderLayer)
                vc.method_22918(myMat, -xOff, -yOff, 0f).method_39415(col)
                vc.method_22918(myMat, -xOff, yOff, 0f).method_39415(col)
                vc.method_22918(myMat, xOff, yOff, 0f).method_39415(col)
                vc.method_22918(myMat, xOff, -yOff, 0f).method_39415(col)
                matrixStack.method_22909()
                // The two pops balance the two pushes above.
                matrixStack.method_22909()
            }
            // Stop trigger marker, placed on the other side of the block center and drawn in its
            // own color.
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
            // A register whose group is gone is not drawn, as on the HUD.
            val regsToDraw = registeredRegisters
                .filter { (_, it) ->
                    val group = if (it.radix and 0x1000u > 0u) {
                        // For an extension, group holds the owner's name, so the owner's group
                        // decides. The test below needs groups[group] to exist and be visible,
                        // since a missing group gives a null hidden value, which is not false.
                        registeredRegisters[it.group]!!.group
                    } else {
                        it.group
                    }
                    ((!showOnlyCurrentMarkers) || currentGroup == group) && groups[group]?.hidden == false
                }
                .toSortedMap { a, b -> // sort by distance to the camera, farthest first
                    val aPos = registeredRegisters[a]!!.pos
                    val bPos = registeredRegisters[b]!!.pos
                    val aL = Math.pow(aPos.method_10263() + 0.5 - camX, 2.0) + Math.pow(aPos.method_10264() + 0.5 - camY, 2.0) + Math.pow(aPos.method_10260() + 0.5 - camZ, 2.0)
                    val bL = Math.pow(bPos.method_10263() + 0.5 - camX, 2.0) + Math.pow(bPos.method_10264() + 0.5 - camY, 2.0) + Math.pow(bPos.method_10260() + 0.5 - camZ, 2.0)
                    // Distances within 1e-6 count as equal and fall back to name order.
                    // toSortedMap keeps only one entry per comparator-equal key, so two registers
                    // at the same distance would otherwise lose one. Larger distances sort first,
                    // so near labels are drawn over far ones.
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
                // The filter above only kept registers whose group exists, so this lookup finds
                // it.
                val groupEntry = groups[group]!!

                // offset and scale by camera position
                val colText = groupEntry.color.method_27716()

                val regPosX = regEntry.pos.method_10263()
                val regPosY = regEntry.pos.method_10264()
                val regPosZ = regEntry.pos.method_10260()
                // A fresh copy per register, so transformations do not pile up from one register
                // to the next.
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

                // Draws a bar from 0.4 below the block center to the last digit's offset spacing *
                // (bitSize - 1). It is made of three crossed quads thickened by eps along each
                // axis, each written in both windings. The start end uses the group color and the
                // far end half of it, which shows the reading direction. Spacing (0, -2, 0) with 8
                // digits ends the bar at y = -0.4 - 14 = -14.4.
                if (showMarkerSpacingIndicator) {
                    val t = consumer.getBuffer(markersRenderLayer)
                    val tm = myMat
                    val tesc = colText + 0xFF000000.toInt()
                    // Group color with every channel halved and full alpha added.
                    val tesc2 = 0xFF000000.toInt() + halfColor(colText)
                    val rx = 0f
                    val ry = -0.4f
                    val rz = 0f
                    val rye = ry + regEntry.spacing.method_10264() * (regEntry.bitSize - 1)
                    val rze = rz + regEntry.spacing.method_10260() * (regEntry.bitSize - 1)
                    val rxe = rx + regEntry.spacing.method_10263() * (regEntry.bitSize - 1)
                    val eps = 0.2f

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

                // The label sits 0.1 above the block center, faces the camera, and is scaled by
                // markerScale.
                matrixStack.method_22904(0.0, 0.1, 0.0)
                matrixStack.method_22907(context.camera().method_23767().invert())
                matrixStack.method_22907(Quaternionf().fromAxisAngleDeg(0f, 0f, 1f, 180f))
                matrixStack.method_22905(markerScale, markerScale, 1f)
                myMat.translate(0.0f, 0.1f, 0f)
                myMat.rotate(context.camera().method_23767().invert())
                myMat.rotate(Quaternionf().fromAxisAngleDeg(1f, 0f, 0f, 180f))
                myMat.scale(markerScale, markerScale, 1f)

                val rowText1 = regName
                // Half the name width, used to center the name horizontally.
                val rowOffX1 = tr.method_1727(rowText1) * 0.5f
                val rowOffY1 = tr.field_2000 * 0.5f

                val rowText2 = stringValue(regEntry.value, groupEntry.displayMode, regEntry.bitSize, regEntry.radix, groupEntry.separatorSize)
                // The value row is drawn at 0.4 of the name's size, so its half-width and
                // half-height are scaled by 0.4. Multiplying by showValuesOnMarkers makes both 0
                // when values are off.
                val rowOffX2 = tr.method_1727(rowText2) * 0.5f * 0.4f * showValuesOnMarkers
                val rowOffY2 =                               rowOffY1 * 0.4f * showValuesOnMarkers

                val maxRowOffX = Math.max(rowOffX1, rowOffX2)
                // The name row moves up by its own half-height plus the value row's, so name and
                // value stack around the center. With values off, the name is simply centered.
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
                // Extension registers get no value row, because their digits are part of the
                // owner's value.
                if (showValuesOnMarkers > 0 && (regEntry.radix and 0x1000u) == 0u.toUShort()) {
                    matrixStack.method_22905(0.4f, 0.4f, 1f)
                    myMat.scale(0.4f, 0.4f, 1f)
                    // Inverse of the 0.4 scale just applied. It converts offsets measured at label
                    // scale into the smaller text's units, so -rowOffX2 * s centers the value
                    // text.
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

                // Balances the two pushes made for this register.
                matrixStack.method_22909()
                matrixStack.method_22909()
            }

            // Called once, after every marker has gone into consumer's buffers.
            consumer.method_22993()
        }

        // Six key bindings in one category. The end-of-client-tick handler polls each with
        // method_1436() in a while loop until it returns false.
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

        // Countdown paired with safeExecutionTickInterval. It is local to onInitialize and
        // captured by the tick lambda.
        var safeExecutionCommandsTick = 0

        // Runs every client tick: sends at most one queued command, then handles the key bindings.
        ClientTickEvents.END_CLIENT_TICK.register { _ ->
            if (safeExecutionCommandsTick <= 0) {
                if (safeExecutionCommandsQueue.isNotEmpty()) {
                    val cmd = safeExecutionCommandsQueue.removeFirst()
                    safeExecutionCommandsTick = safeExecutionTickInterval // limit command execution rate
                    // When MC.field_1724 or its field_3944 is null, the safe calls skip the send;
                    // the command has already been taken off the queue.
                    MC.field_1724?.field_3944?.method_45730(cmd)
                }
            } else {
                safeExecutionCommandsTick--
            }

            // Each press flips rendering, and the overlay message reports the new state.
            while (toggleKeyBinding.method_1436()) {
                isEnabled = !isEnabled
                if (isEnabled)
                    sendOverlayMessage("Rendering enabled")
                else
                    sendOverlayMessage("Rendering disabled")
            }
            // Moves currentGroup to the next visible group in map order.
            while (nextGroupKeyBinding.method_1436()) {
                if (groups.isEmpty()) {
                    sendOverlayMessage("There are no groups")
                    break
                }

                var isNext = false
                var notFound = true
                // Walks the visible groups; once the current one has been passed, the next visible
                // name becomes current.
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
                // selection then wraps to the first visible group.
                if (notFound) {
                    // If every group is hidden, the first key is taken anyway. The map is not
                    // empty here because of the check above.
                    currentGroup = groups.entries.firstOrNull { !it.value.hidden }?.key ?: groups.keys.iterator().next()
                }
                // The message only appears while the HUD is off; when the HUD is on, the box
                // highlight can show the choice.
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

            // Selects the deck button after the current one. isNext stays true when the current
            // one is last, and an empty selection also starts over, so with buttons A, B, C and C
            // selected the result is A.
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
                if (isNext or commandDeck.selectedCommand.isEmpty()) {
                    commandDeck.selectedCommand = commandDeck.commands.keys.iterator().next()
                }
                if (!commandDeck.enabled)
                    sendOverlayMessage("Currently selected command: §b${commandDeck.selectedCommand}")
            }
            // Same walk over the reversed order: with A, B, C and A selected it moves to C, and
            // with nothing selected it picks the last button.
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
                if (isNext or commandDeck.selectedCommand.isEmpty()) {
                    commandDeck.selectedCommand = commandDeck.commands.keys.reversed().iterator().next()
                }
                if (!commandDeck.enabled)
                    sendOverlayMessage("Currently selected command: §b${commandDeck.selectedCommand}")
            }
            // Queues the selected button's commands; an empty or removed selection only gets a
            // message.
            while (executeCommandKeyBinding.method_1436()) {
                if (commandDeck.commands.containsKey(commandDeck.selectedCommand)) {
                    commandDeck.execute(commandDeck.selectedCommand)
                    // TODO add better visual feedback?
                } else {
                    sendOverlayMessage("No valid command was selected")
                }
            }
        }
        // Client-world path, used when method_1542() is false, the case the /ezset messages treat
        // as not singleplayer. Values are read from this world, and only on ticks where
        // it.method_54719().method_54751() is true.
        ClientTickEvents.END_WORLD_TICK.register {
            if (!isEnabled)
                return@register
            if (MC.method_1542())
                return@register
            if (!it.method_54719().method_54751())
                return@register

            updateRegisterValues(it)
        }
        // Singleplayer path: values are read on the server world tick, and only for the world
        // whose method_27983() equals that of MC.field_1724?.method_37908(), so other ticking
        // worlds do not overwrite them.
        ServerTickEvents.END_WORLD_TICK.register {
            if (!isEnabled)
                return@register
            if (!MC.method_1542())
                return@register
            // it.method_8410() gives the world that is read; if it is null, this tick's update
            // ends.
            val serverWorld = it.method_8410() ?: return@register
            val clientWorld = MC.field_1724?.method_37908()?.method_27983() ?: return@register
            if (clientWorld != it.method_27983())
                return@register
            if (!serverWorld.method_54719().method_54751())
                return@register

            updateRegisterValues(serverWorld)
        }

        // drawn after all other HUD elements
        val hudLayer = class_2960.method_60655("ezregistergui", "example_layer")
        // Draws, last among the HUD elements, the group boxes when rendering is on and the deck
        // when it is on. It also runs the drag and select logic, which needs each box's current
        // bounds. Afterwards it fits the layout again when a box width or the window width has
        // changed.
        HudElementRegistry.addLast(hudLayer) { context, _ ->
            if (isEnabled || commandDeck.enabled) {/// TODO handle ui scale
                val matrices = context.method_51448()

                // Everything inside is drawn in unscaled units; popMatrix at the end removes the
                // scale again.
                matrices.pushMatrix()
                matrices.scale(guiScale, guiScale)

                // Pointer in unscaled units, rebuilt from the pointer reading with the ratio saved
                // at the last press. dx and dy are its change since dragStartX/Y, which is either
                // the press point or the last applied drag step.
                val mx = MC.field_1729.method_1603() * scalingX * guiScaleInv
                val my = MC.field_1729.method_1604() * scalingY * guiScaleInv
                val dx = mx - dragStartX
                val dy = my - dragStartY

                // Set when any drawn box's cached width changes this frame; it triggers the auto
                // fit below.
                var changedWidth = false

                // Index of the current box among the visible groups, matching the ids stored in
                // currentDraggedWindowId.
                var groupId = -1
                // The last box this frame whose bounds contain the press point. Boxes drawn later
                // overwrite earlier ones, so the topmost box under the pointer wins.
                var dragIdLast = -1

                if (isEnabled) {
                    for ((gn, g) in groups.filter { (_, it) -> !it.hidden }) {
                        groupId++
                        val thisGroupRegs = registeredRegisters.filter { (_, it) -> it.group == gn }

                        val boxPosX = g.boxPosX
                        val boxPosY = g.boxPosY
                        var minimumBoxWidth = g.minBoxWidth
                        var minimumRegNameWidth = g.minRegNameWidth
                        // Box height is 10 units per register whose group field is this group,
                        // plus 3.
                        val boxSize = thisGroupRegs.size * 10 + 3

                        // While the left button is held, a box either keeps moving, if it is the
                        // dragged one, or, when nothing is dragged yet, is tested against the
                        // press point.
                        if (tryDrag) {
                            if (currentDraggedWindowId >= 0) {
                                if (currentDraggedWindowId == groupId) {
                                    // Same whole-unit plus accumulated-fraction movement as
                                    // CommandDeck.handleDrag.
                                    val dxInt = dx.toInt()
                                    val dyInt = dy.toInt()
                                    errAccX += dx - dxInt
                                    errAccY += dy - dyInt
                                    val errCorrectionX = errAccX.toInt()
                                    val errCorrectionY = errAccY.toInt()
                                    errAccX -= errCorrectionX
                                    errAccY -= errCorrectionY

                                    g.boxPosX += dxInt + errCorrectionX
                                    g.boxPosY += dyInt + errCorrectionY
                                    dragStartX = mx
                                    dragStartY = my
                                }
                            } else if (currentDraggedWindowId == -1) {
                                // Hit test against the press point. The id is only stored after
                                // the loop, through dragIdLast, so the topmost box is the one
                                // picked.
                                if (dragStartX > boxPosX && dragStartX < boxPosX + minimumBoxWidth) {
                                    if (dragStartY > boxPosY && dragStartY < boxPosY + boxSize) {
                                        // Hitting a box makes this press a drag rather than a deck
                                        // click, and manual placement turns auto fit off until
                                        // /ezconfig gui fit.
                                        performedDrag = true
                                        shouldAutoFitGui = false
                                        dragIdLast = groupId
                                    }
                                }
                            }
                        } else if (trySelect) {
                            // A right-click on a box selects its group; clicking the box that is
                            // already selected toggles its highlight instead.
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

                        // Alpha comes from the opacity setting, and the selected group's
                        // background has 0x303030 added to its color when there is more than one
                        // group. Opacity 0.4 gives 102 shl 24.
                        val bgCol = ((guiBackgroundOpacity * 255).toInt() shl 24) + (if (groups.size > 1 && gn == currentGroup) 0x303030 else 0x000000)
                        // Group color with full alpha.
                        val groupCol = g.color.method_27716() + 0xFF000000.toInt()

                        context.method_48196(class_10799.field_56879, boxPosX, boxPosY, boxPosX + minimumBoxWidth, boxPosY + boxSize, bgCol)
                        // The selected box gets a 2-unit outline reaching one unit outside the
                        // box; other boxes get a 1-unit outline inside their bounds.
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

                        // The name is drawn above the box, outside it, and its width only counts
                        // toward the box width while names are shown.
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
                            // Extension registers never get a row of their own, since their digits
                            // are part of the owner's value.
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

                            val tildeIs1LongerThanEquals = if (regEntry.radix > 15u && regEntry.radix < 4096u) 0 else 1 // tilde is slightly longer than =
                            // '~' marks a serial register, drawn with §a while running and §c
                            // while paused; all other rows use '='.
                            val symbol = if (regEntry.radix > 15u && regEntry.radix < 4096u) {
                                "${if (isSerialPaused) "§c" else "§a"}~§f"
                            } else {
                                "§f="
                            }

                            // Both widths only grow during drawing, so a box shrinks only after a
                            // command resets the cache to 69 and 10.
                            minimumRegNameWidth = Math.max(MC.field_1772.method_1727(regName), minimumRegNameWidth)
                            // Box width is 5 plus the name column plus the symbol and value text,
                            // and at least the group name width plus 5.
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
                            // Values start after the widest name seen so far. Rows drawn before a
                            // wider name used a narrower column this frame, and the stored
                            // minRegNameWidth lines them up from the next frame on.
                            context.method_51433(
                                MC.field_1772,
                                " $symbol $valueString",
                                textPosX + minimumRegNameWidth + tildeIs1LongerThanEquals,
                                textPosY,
                                g.color.method_27716() + 0xFF000000.toInt(),
                                true
                            )
                            // Rows are 10 units apart, matching the 10 per register counted in
                            // boxSize.
                            textPosY += 10
                        }

                        // Width changes, such as a register gaining digits or a longer new name,
                        // are what make the auto fit run.
                        changedWidth = changedWidth or (g.minBoxWidth != minimumBoxWidth)
                        g.minBoxWidth = minimumBoxWidth
                        g.minRegNameWidth = minimumRegNameWidth // cached values for drawing to helps with auto-fit

                        // TODO can actually add command suggestions. Looks nice maybe
                        // TODO arrow icons
                    } // foreach group
                }

                // The deck is drawn after the boxes, so it lies on top of them.
                if (commandDeck.enabled) {
                    run {
                        val mx = MC.field_1729.method_1603() * scalingX * guiScaleInv
                        val my = MC.field_1729.method_1604() * scalingY * guiScaleInv
                        commandDeck.draw(context, mx.toInt(), my.toInt())
                    }

                    // The deck takes the drag when the press point is inside it and no window is
                    // dragged yet. This check runs before the box id is stored below, and a -2
                    // prevents that store, so the deck wins over a box beneath it.
                    if (tryDrag) {
                        if (currentDraggedWindowId == -1) {
                            if (dragStartX > commandDeck.posX && dragStartX < commandDeck.posX + commandDeck.width) {
                                if (dragStartY > commandDeck.posY && dragStartY < commandDeck.posY + commandDeck.height) {
                                    currentDraggedWindowId = -2
                                }
                            }
                        } else if (currentDraggedWindowId == -2) {
                            // Continues the deck drag with this frame's pointer and change.
                            commandDeck.handleDrag(mx, my, dx, dy)
                        }
                    }
                }

                // A box was hit: a right-click is consumed after this one frame, and a left press
                // starts dragging that box unless the deck has already claimed the drag.
                if (dragIdLast != -1) {
                    if (trySelect) {
                        trySelect = false
                    } else if (currentDraggedWindowId > -2) {
                        currentDraggedWindowId = dragIdLast
                    }
                }

                // Restores the matrix stack before fitting, which only changes stored positions.
                matrices.popMatrix()

                // try auto fitting
                val changedScale = guiWindowScaledWidth != MC.method_22683().method_4486()
                if (shouldAutoFitGui && (changedWidth or changedScale)) {
                    guiWindowScaledWidth = MC.method_22683().method_4486()
                    tryToFitGui()
                }
            }
        }


        // /eztoggle does the same as the toggle key.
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

        // /ezregister <name> [digits [inverted [spacingX spacingY spacingZ [radix]]]]. Each
        // shorter form fills in the missing values from templateProperties. Register radix fields
        // hold base - 1, so both the template's base and a typed radix are reduced by one.
        ClientCommandRegistrationCallback.EVENT.register { dispatcher, _ ->
            dispatcher.register(literal("ezregister")
                .executes { context ->
                    sendChatMessage("Basic usage: §6/ezregister §e<name>")
                    1
                }
                .then(argument("name", StringArgumentType.string())
                    .executes { context ->
                        val playerPos = context.source.player.method_24515() // get block pos
                        val regName = StringArgumentType.getString(context, "name")
                        // With only a name, the template supplies the digit count, inversion,
                        // spacing and base; the player's position is used directly only when
                        // break-to-select is off.
                        processRegisterCommand(regName, playerPos, templateProperties.bitSize, templateProperties.inverted, templateProperties.spacing, (templateProperties.radix.toInt() - 1).toUShort())
                        1
                    }
                    .then(argument("digits", IntegerArgumentType.integer(1, 32))
                        .executes { context ->
                            val playerPos = context.source.player.method_24515() // get block pos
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
                                val playerPos = context.source.player.method_24515() // get block pos
                                processRegisterCommand(regName, playerPos, bits.toShort(), isInverted, templateProperties.spacing, (templateProperties.radix.toInt() - 1).toUShort())
                                1 // Return a result of 1 to indicate success
                            }
                            .then(argument("spacingX", IntegerArgumentType.integer(-16, 16))
                                .then(argument("spacingY", IntegerArgumentType.integer(-16, 16))
                                    .then(argument("spacingZ", IntegerArgumentType.integer(-16, 16))
                                        .executes { context ->
                                            val playerPos = context.source.player.method_24515() // get block pos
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
                                                val playerPos = context.source.player.method_24515() // get block pos
                                                val regName = StringArgumentType.getString(context, "name")
                                                val bits = IntegerArgumentType.getInteger(context, "digits")
                                                val isInverted = BoolArgumentType.getBool(context, "inverted")
                                                val offsetX = IntegerArgumentType.getInteger(context, "spacingX")
                                                val offsetY = IntegerArgumentType.getInteger(context, "spacingY")
                                                val offsetZ = IntegerArgumentType.getInteger(context, "spacingZ")
                                                // A typed radix of 10 is stored as 9 in the low
                                                // nibble.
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

        // /ezsetexperimental is the multiplayer form of /ezset; on singleplayer it still runs but
        // points to /ezset.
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
                            // Serial registers (radix 16..4095) are left out of the suggestions
                            // above. Names containing quotes are quoted with those quotes escaped,
                            // and other names outside validNameRegex are quoted, so 'my reg' is
                            // suggested in double quotes.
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
                                // The source's world; handleSetCommand picks the write path by
                                // method_1542().
                                val world = context.source.world
                                val reg = registeredRegisters[regName]!!

                                // A false result means the multiplayer path refused the register
                                // and already said why, so no success message follows.
                                if(!handleSetCommand(reg, value, world))
                                    return@executes 1

                                sendChatMessage("Set value of §b$regName §fto §a$value")


                                // display warning
                                if (reg.radix and 0xFu >= 2u)
                                    // The set paths write each digit from one binary bit of the
                                    // value, so a base above 2 (low nibble 2 or more) gets this
                                    // warning; base 10, for example, has nibble 9.
                                    sendChatMessage("§cWarning! The value probably will not be correct when radix is not 2")
                            } else {
                                sendChatMessage("Could not find register named §c$regName")
                            }
                            1 // Return a result of 1 to indicate success
                        }
                        .then(literal("digits")
                            .executes { context ->
                                if (!MC.method_1542()) {
                                    // Writing every digit directly into the world is only done on
                                    // singleplayer.
                                    sendOverlayMessage("Unsupported in experimental version")
                                    return@executes 1
                                }
                                val regName = StringArgumentType.getString(context, "name")
                                val value = IntegerArgumentType.getInteger(context, "value")

                                if (registeredRegisters.containsKey(regName)) {
                                    val world = context.source.world
                                    val reg = registeredRegisters[regName]!!
                                    val regPos = reg.pos
                                    // A serial monitor has a single block and a sampled value, so
                                    // setting all its digits is refused.
                                    if (reg.radix > 15u && reg.radix < 4096u) {
                                        sendChatMessage("Cannot set value of a serial monitor")
                                        return@executes 1
                                    }

                                    // Power-level properties get the value clamped to 0..15, while
                                    // lit and powered properties get value > 0; value 20 sets
                                    // every power level to 15.
                                    val ss = Math.max(Math.min(value, 15), 0)

                                    var hasComparator = false
                                    // Each digit's block gets the first of the lit, power or
                                    // powered properties it has; blocks with none are left
                                    // unchanged. Any digit block equal to class_2246.field_10377
                                    // triggers the warning below.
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

        // /ezset is registered through CommandRegistrationCallback with class_2170 nodes instead
        // of as a client command, and it reads its world from context.source.method_9225(). On
        // singleplayer handleSetCommand writes block states directly; otherwise it queues edit
        // commands.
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
                                val world = context.source.method_9225()

                                val reg = registeredRegisters[regName]!!
                                handleSetCommand(reg, value, world)

                                sendChatMessage("Set value of §b$regName §fto §b$value")


                                // display warning
                                if (reg.radix and 0xFu >= 2u)
                                    sendChatMessage("§cWarning! The value probably will not be correct when radix is not 2")
                            } else {
                                sendChatMessage("Could not find register named §c$regName")
                            }
                            1 // Return a result of 1 to indicate success
                        }
                        .then(class_2170.method_9247("digits")
                            .executes { context ->
                                if (!MC.method_1542()) {
                                    // Same all-digits write as in /ezsetexperimental, again
                                    // limited to singleplayer.
                                    sendChatMessage("§cUnsupported command")
                                    return@executes 1
                                }
                                val regName = StringArgumentType.getString(context, "name")
                                val value = IntegerArgumentType.getInteger(context, "value")

                                if (registeredRegisters.containsKey(regName)) {
                                    val world = context.source.method_9225()
                                    val reg = registeredRegisters[regName]!!
                                    val regPos = reg.pos
                                    // Same refusal for serial monitors as in the experimental
                                    // form.
                                    if (reg.radix > 15u && reg.radix < 4096u) {
                                        sendChatMessage("Cannot set value of a serial monitor")
                                        return@executes 1
                                    }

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

        // /ezserial registers serial monitors, pauses or resumes them, and sets the start and stop
        // triggers.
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
                                        context.source.player.method_24515() // get block pos
                                    val regName = StringArgumentType.getString(context, "name")
                                    val bits = IntegerArgumentType.getInteger(context, "digits")
                                    val isInverted = false
                                    // A radix of 1 in the low nibble means base 2.
                                    val radix = 1
                                    val tickSpeed = IntegerArgumentType.getInteger(context, "gameTicks")
                                    // Packs the period into bits 4-7: gameTicks 4 with base 2
                                    // gives (3 shl 4) or 1 = 0x31. updateRegisterValues reloads
                                    // its countdown with 3 after each sample and counts 3, 2, 1,
                                    // 0, so the block is sampled every 4 ticks.
                                    val combinedFlag = ((tickSpeed - 1) shl 4) or radix
                                    sendChatMessage("Registering serial monitor")
                                    // Spacing 0,0,0: a serial monitor reads a single block, and
                                    // digits is how many past samples it keeps.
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
                                            context.source.player.method_24515() // get block pos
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
                                                context.source.player.method_24515() // get block pos
                                            val regName = StringArgumentType.getString(context, "name")
                                            val bits = IntegerArgumentType.getInteger(context, "digits")
                                            val isInverted = BoolArgumentType.getBool(context, "inverted")
                                            // Typed base minus one, the same as for plain
                                            // registers.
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
                        // Same toggle as the serial key binding.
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
                                    context.source.player.method_24515() // get block pos
                                // Triggers go through the normal register path with bitSize 0,
                                // which registerRegister routes into the trigger slot named
                                // 'start' or 'stop'. They begin in state 2, so the input has to be
                                // seen off once before the trigger can fire. inverted makes 'on'
                                // mean the input is off, which turns this into a falling-edge
                                // trigger.
                                processRegisterCommand("start", playerPos, 0, false, class_2382(0, 0, 0), 2u)
                                1
                            }
                        )
                        .then(literal("falling")
                            .executes { context ->
                                sendChatMessage("Registering trigger for serial processing start on falling edge")
                                val playerPos =
                                    context.source.player.method_24515() // get block pos
                                processRegisterCommand("start", playerPos, 0, true, class_2382(0, 0, 0), 2u)
                                1
                            }
                        )
                        .then(literal("remove")
                            .executes {
                                sendChatMessage("Removing trigger for serial processing start")
                                // Radix 0 disables the trigger: handleSerialTriggers, the marker
                                // renderer and saveProfile all skip it.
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
                                    context.source.player.method_24515() // get block pos
                                processRegisterCommand("stop", playerPos, 0, false, class_2382(0, 0, 0), 2u)
                                1
                            }
                        )
                        .then(literal("falling")
                            .executes { context ->
                                sendChatMessage("Registering trigger for serial processing stop on falling edge")
                                val playerPos =
                                    context.source.player.method_24515() // get block pos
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

        // /ezrename refuses new names containing ':', because profile lines are split on ':', and
        // refuses a new name that already exists.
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
                                // Only the new name is checked for ':'; the old name is looked up
                                // as typed.
                                if (newName.contains(':')) {
                                    sendChatMessage("§cInvalid character in register name: '§4:§c'")
                                    return@executes 1
                                }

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

                                        // Box width caches are reset for ordinary registers, so
                                        // the box can shrink to fit a shorter name.
                                        if ((reg.radix and 0x1000u) == 0u.toUShort()) {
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

        // The first /ezremoveall only arms this flag; the next /ezremoveall, whenever it comes,
        // removes everything.
        var isConfirmRemoveAll = false
        ClientCommandRegistrationCallback.EVENT.register { dispatcher, _ ->
            dispatcher.register(literal("ezremoveall")
                .executes {
                    if (isConfirmRemoveAll) {
                        isConfirmRemoveAll = false
                        registeredRegisters.clear()

                        // Every group's width caches go back to their starting values since all
                        // rows are gone; the groups themselves stay.
                        for ((_, groups) in groups) {
                            groups.minBoxWidth = 69
                            groups.minRegNameWidth = 10
                        }

                        // Auto fit lays out the now empty boxes again.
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


        // /ezremove: the extension handling runs before the entry is removed, because it reads
        // that entry.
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
                            // Extensions of a removed owner are already gone at this point, and an
                            // owner that loses an extension has had its digit count lowered.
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


        // /ezconfig: GUI layout, the display base and separator for all groups, pick behaviour,
        // markers, and the register template.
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
                            // An empty second argument drops the usual '[EZ]' prefix.
                            sendChatMessage("Fitting GUI windows by $autoFitMode", "")
                            // A bare 'fit' turns auto fit back on and fits once with the current
                            // mode.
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
                                // Choosing a mode also turns auto fit back on.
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
                                // The previous scale, read from its inverse, which is not updated yet
                                val oldScale = 1f / guiScaleInv

                                guiScaleInv = 1f / guiScale
                                // With auto fit on, a fresh layout at the new scale replaces the
                                // rescaling below.
                                if (shouldAutoFitGui) {
                                    tryToFitGui()
                                } else {
                                    // attempt to keep group on screen
                                    for ((_, g) in groups) {
                                        // Keeps boxes at the same screen position by rescaling
                                        // their unscaled coordinates: going from scale 1 to 2, a
                                        // box at 100 moves to 50, which is again 100 on screen.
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
                                            // Padding is in unscaled units and is only used by the
                                            // fit layouts.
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
                                // Takes effect on the next frame, since nothing caches it.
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
                            // Sets every group's base and resets the width caches, so the boxes
                            // resize to the new text length.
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
                            // The same for the digit separator size, where 0 means no separators.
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
                            sendChatMessage("Current scale is §b${markerScale / MARKER_SCALE_MULT}", "")
                            1
                        }
                        .then(argument("scale", FloatArgumentType.floatArg(0.1f, 4f))
                            .executes { context ->
                                val scale = FloatArgumentType.getFloat(context, "scale")
                                // Stored multiplied by MARKER_SCALE_MULT, so the accepted range
                                // 0.1..4 becomes 0.01..0.4.
                                markerScale = scale * MARKER_SCALE_MULT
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
                            // Stored as 0 or 1, because the renderer also uses it as a multiplier.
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
                            // Starting template: 8 digits, not inverted, spacing 0,-2,0, base 2.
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
                                                    // Unlike the register commands, the base is stored
                                                    // as typed, because templateProperties holds the
                                                    // base itself.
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

        // /eztool: moving all registers, copying registers, appending registers, and ISA decoding.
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
                                val playerPos = context.source.player.method_24515() // get block pos
                                // The player's block position is only used when break-to-select is
                                // off.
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
                            for ((regName, _) in registeredRegisters.filter { (key, it) -> key.startsWith(builder.remaining) && (it.radix and 0x1000u) == 0u.toUShort() }) {
                                // Extension registers are not offered, because handleToolStack
                                // copies them along with their owner.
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
                                            // Without a naming mode, decimal numbering and no
                                            // stagger are used.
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
                            for ((regName, _) in registeredRegisters.filter { (key, it) -> key.startsWith(builder.remaining) && (it.radix and 0x1000u) == 0u.toUShort() && (it.radix <= 15u || it.radix >= 4096u)}) {
                                // Possible owners are registers that are neither extensions nor
                                // serial registers.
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
                                for ((regName, _) in registeredRegisters.filter { (key, it) -> key.startsWith(builder.remaining) && (it.radix and 0x1000u) == 0u.toUShort() && (it.radix and 0x2000u) == 0u.toUShort() && (it.radix <= 15u || it.radix >= 4096u)}) {
                                    // Possible extensions are registers that are neither
                                    // extensions, owners, nor serial registers.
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
                                if (((oldReg.radix and 0x1000u) > 0u) or ((newReg.radix and 0x1000u) > 0u)) {
                                    sendChatMessage("§cCannot append already appended register")
                                    return@executes 1
                                }
                                if ((newReg.radix and 0x2000u) > 0u) {
                                    sendChatMessage("§cCannot use extended register for appending")
                                    return@executes 1
                                }
                                // Both registers must use the same base, because the owner's value
                                // is multiplied by that base for each extension digit.
                                if ((oldReg.radix and 0xFu) != (newReg.radix and 0xFu)) {
                                    sendChatMessage("§cThe radix of both registers must be the same")
                                    return@executes 1
                                }

                                if ((oldReg.radix > 15u && oldReg.radix < 4096u) or (newReg.radix > 15u && newReg.radix < 4096u)) {
                                    sendChatMessage("§cSerial registers are not supported for appending")
                                    return@executes 1
                                }

                                // apply append
                                var newRadix = 0x2000u.toUShort() or oldReg.radix
                                // newRadix adds the owner flag 0x2000 to the current radix. Once
                                // an owner has extensions, bits 4-11 hold its total digit count. A
                                // 0 there means this is its first extension, and the count starts
                                // from its own bitSize; otherwise the old count is cleared before
                                // the new one is written.
                                var bits = ((oldReg.radix.toInt() shr 4) and 0xFF).toShort()

                                // 0 means it uses the main register bit count
                                if (bits.toInt() == 0) {
                                    bits = oldReg.bitSize
                                } else {
                                    newRadix = 0xF00Fu.toUShort() and newRadix // clear the stored bit count
                                }

                                // Example: an 8-digit base-2 owner (radix 0x0001) and a 4-digit
                                // extension give 12 and the owner radix 0x20C1. Appending another
                                // 4 digits reads 0xC back and writes 0x2101.
                                val newBitSize = bits + newReg.bitSize
                                // The count field has 8 bits, so 255 digits is the most it can
                                // hold.
                                if (newBitSize > 255) {
                                    sendChatMessage("§cRequired bit size is too big")
                                    return@executes 1
                                }

                                // value is a 64-bit ULong; a larger total is still appended after
                                // the warning.
                                val requiredBits = requiredBitsExact((oldReg.radix.toInt() and 0xF).toUShort(), newBitSize.toShort())
                                if (requiredBits > 64u) {
                                    sendChatMessage("§cWarning! Register §b$oldName§c requires more bits than currently supported (64)")
                                }

                                oldReg.radix = (newBitSize shl 4 or newRadix.toInt()).toUShort()
                                // The extension records its owner in group, and the 0x1000 flag
                                // tells readers to treat group that way.
                                newReg.group = oldName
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
                                // Parses the file, relative to profilesDirectory, into isaTree and
                                // the decorators.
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
                                for ((regName, _) in registeredRegisters.filter { (key, it) -> key.startsWith(builder.remaining) && (it.radix and 0x1000u) == 0u.toUShort() }) {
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
                                    // Flips the ISA flag; ISA registers show decoded instruction
                                    // text instead of a number.
                                    reg.radix = 0x4000u.toUShort() xor reg.radix

                                    sendOverlayMessage(if (reg.radix and 0x4000u > 0u ) "Enabled ISA display for register" else "Disabled ISA display for register")
                                    // Only a warning; the flag stays set and the row shows the
                                    // parse-error text until a file is loaded.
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

        // /ezgroup: the name 'default' always stands for the empty group name, and a bare name
        // selects the group, creating it if needed.
        ClientCommandRegistrationCallback.EVENT.register { dispatcher, _ ->
            dispatcher.register(literal("ezgroup")
                .executes { context ->
                    sendChatMessage("Currently selected group: §b${if (currentGroup == "") "default" else currentGroup}")
                    1
                }
                .then(argument("name", StringArgumentType.string())
                    .suggests { context, builder ->
                        for ((groupName, _) in groups.filter { (key, _) -> key.ifEmpty { "default" }.startsWith(builder.remaining) }) {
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

                        if (groupName == "default") {
                            currentGroup = ""
                            sendChatMessage("Selected the default group")
                        } else {
                            // ':' is refused because profile lines are split on it.
                            if (groupName.contains(':')) {
                                sendChatMessage("§cInvalid character in group name: '§4:§c'")
                                return@executes 1
                            }

                            currentGroup = groupName
                            sendChatMessage("Selected new group: §b$currentGroup")
                        }
                        // Selecting an unknown name creates the group at once.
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
                                // Quotes from the greedy argument are stripped before parsing. An
                                // unparsable color is reported and nothing changes.
                                val colResult = class_5251.method_27719(colName.replace("\"", "")).result()
                                if (!colResult.isPresent) {
                                    sendChatMessage("§cInvalid color: §4$colName\n §cName an existing color or use following hex rgb format: #rrggbb")
                                    return@executes 1
                                }
                                val col = colResult.get()

                                // Coloring a missing group creates it and makes it the current
                                // group.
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

                            // Registers keep their group name even though the group is gone. The
                            // HUD and the markers only draw registers of existing groups, so these
                            // disappear until a group with that name exists again.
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
                                // Extensions are removed first, matched through their owner's
                                // group. The second pass then removes the owners and the other
                                // registers; removing owners first would make the first lookup
                                // fail.
                                registeredRegisters.entries.removeIf { (_, reg) -> reg.radix and 0x1000u > 0u && registeredRegisters[reg.group]?.group == groupName }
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
                                // Same two passes as withRegs, but the group itself is kept.
                                registeredRegisters.entries.removeIf { (_, reg) -> reg.radix and 0x1000u > 0u && registeredRegisters[reg.group]?.group == groupName }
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

                                // Only this group's base and width caches change.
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
                                        // Manual placement turns auto fit off, just as dragging
                                        // does.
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
                                // Either 'default' or the empty string names the default group.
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

                                // Registers are moved to the new name before the map entry is.
                                // Extension entries hold owner names in group and are not touched.
                                for ((_, reg) in registeredRegisters) {
                                    if (reg.group == groupName)
                                        reg.group = newName
                                }

                                // modify the name
                                val groupEntry = groups[groupName]!!
                                // The renamed group is inserted anew, so it moves to the end of
                                // the drawing order and of the OLD_FIRST order.
                                groups[newName] = groupEntry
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

                            // Hidden groups are skipped by the HUD, the markers, next-group
                            // cycling and every fit mode.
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

        // /ezprofile: save, load (replacing), append (merging) and autoload choice, all by file
        // name inside profilesDirectory.
        ClientCommandRegistrationCallback.EVENT.register { dispatcher, _ ->
            dispatcher.register(literal("ezprofile")
                .executes { context ->
                    sendChatMessage("Specify if you want to save/load/append settings")
                    1
                }
                .then(literal("save")
                    .executes { context ->
                        sendChatMessage("Saving the default configuration profile")
                        // The bare save and load forms use default.profile, the same file that is
                        // applied at start.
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
                        // Uses loadProfile's default, which replaces the current registers and
                        // groups.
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
                            // Append keeps registers and groups the file does not mention;
                            // same-named ones are overwritten.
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
                            // Ties the profile name to the current world identifier in
                            // world.autoload.
                            setDefaultWorldProfile(profileFilePath)
                            1
                        }
                    )
                )
            )
        }


        // /ezdeck: toggling, editing, saving and loading the command deck, and setting the send
        // interval of the command queue.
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
                                // Empty names are refused, since an empty selectedCommand means no
                                // selection.
                                if (cmdName.isEmpty()) {
                                    sendChatMessage("§cThe command name cannot be empty")
                                    return@executes 1
                                }
                                val cmd = StringArgumentType.getString(context, "command")

                                commandDeck.enabled = true
                                // register replaces an existing button of the same name with this
                                // single command.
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
                                    // Listed without the '[EZ]' prefix, indented by one space.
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
                        // Clearing the deck also hides it.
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
                            // Duplicate names are appended to the existing button's list unless
                            // noDupes skips them.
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
                            // Shared by every queued command, including those from
                            // /ezsetexperimental.
                            safeExecutionTickInterval = ticks
                            sendChatMessage("Set command execution interval to §b$safeExecutionTickInterval")
                            1
                        }
                    )
                )
            )
        }

        // /ezhelp lists the commands; which set command it shows depends on method_1542().
        ClientCommandRegistrationCallback.EVENT.register { dispatcher, _ ->
            dispatcher.register(literal("ezhelp")
                .executes { context ->
                    sendChatMessage("Available commands:\n §6/eztoggle §f- enables / disables overlay\n §6/ezregister §e<name> §7[digits] [inverted] [spacing] [radix] §f- adds or overwrites register\n §6/ezremove §e<name> §f- removes named register\n §6/ezremoveall §f- removes all named registers\n §6/ezrename §f- renames register\n §6/ezconfig §f- configuration settings\n §6/ezgroup §f- group settings\n §6/ezprofile §f- save or load profile\n §6/ezserial §f- manage serial monitors\n §6/eztool §f- various utility\n §6/ezdeck §f- command deck features\n${if (MC.method_1542()) " §6/ezset §f- set value of a register" else " §c/ezsetexperimental §f- set value of a register using World Edit"}")
                    1
                }
            )
        }
    }

    /**
     * Shared entry for /ezregister, /ezserial register and the trigger commands. It refuses ':' in
     * names, warns when the digits need more than 64 bits, cancels a pending reposition, and then
     * either arms a pick or registers at pos at once.
     */
    private fun processRegisterCommand(regName: String, pos: class_2338, bitSize: Short, inverted: Boolean, spacing: class_2382, radix: UShort) {
        if (regName.contains(':')) {
            sendChatMessage("§cInvalid character in register name: '§4:§c'")
            return;
        }
        // Only the low nibble counts, so flags and serial period bits are ignored. Example: 20
        // decimal digits need 67 bits and get the warning, while 19 need 64 and do not.
        val requiredBits = requiredBitsExact(radix and 0xF.toUShort(), bitSize)
        if (requiredBits > 64u) {
            sendChatMessage("§cWarning! Specified number of $bitSize" +
                    " digits combined with radix of ${(radix and 0xF.toUShort()) + 1u} requires $requiredBits bits of memory which is higher than currently supported (64)");
        }
        // Cancels a pending reposition so the next block attack registers instead.
        isRepositioning = false
        if (useBreakToSelect) {
            isSelecting = true
            selectedName = regName
            selectedProperties = RegisterEntry(pos, bitSize, inverted, currentGroup, spacing, radix);
            sendChatMessage("Break block to register §b$regName")
            // bitSize 0 is a trigger, which has a single position.
            if (bitSize < 1) {
                sendChatMessage("Select the position");
            } else {
                if (useSelectMSB) {
                    sendChatMessage("Select the most significant bit");
                } else {
                    sendChatMessage("Select the least significant bit");
                }
            }
        } else {
            registerRegister(regName, pos, bitSize, inverted, spacing, radix)
            sendChatMessage("Registered §b$regName§f at position §4${pos.method_10263()} §2${pos.method_10264()} §3${pos.method_10260()}");
        }
    }
	/**
	 * Cancels a pending registration, then either arms a reposition pick or repositions around pos
	 * at once.
	 */
	private fun processRepositionCommand(regName: String, pos: class_2338) {
		isSelecting = false
		if (useBreakToSelect) {
			isRepositioning = true
			selectedName = regName
			sendChatMessage("Break block to reposition all registers in relation to §b$regName")
			if (useSelectMSB) {
				sendChatMessage("Select the most significant bit");
			} else {
				sendChatMessage("Select the least significant bit");
			}
		} else {
			sendChatMessage("Repositioning registers to your current position in relation to §b$regName")
			repositionRegisters(regName, pos);
		}
	}
	private fun repositionRegisters(regName: String, pos: class_2338) {
		val entry = registeredRegisters[regName] ?: return
		// Every register, the named one included, moves by the same offset, so their relative
		// layout is kept. An unknown name leaves everything in place.
		// With least-significant selection the block is the register's last digit, as in registerRegister
		val msbPos = if (useSelectMSB) pos else pos.method_10059(entry.spacing.method_35862(entry.bitSize - 1))
		val offset: class_2382 = msbPos.method_10059(entry.pos) ?: return

		// Serial triggers are kept outside registeredRegisters and stay where they are.
		for (data in registeredRegisters) {
			data.value.pos = data.value.pos.method_10081(offset)
		}
	}

	/**
	 * Stores a register, or a serial trigger when bitSize is below 1. pos is the first digit
	 * unless the picked block was the last digit. Callers passing useRawPos, namely profile
	 * loading and stacking, already pass first-digit positions.
	 */
	private fun registerRegister(name: String, pos: class_2338, bitSize: Short, inverted: Boolean,
                                 spacing: class_2382, radix: UShort, useRawPos: Boolean = false) {
        var _pos = pos;
        if (!useSelectMSB && !useRawPos) {
            _pos = class_2338(pos.method_10263() - spacing.method_10263() * (bitSize - 1),
                            pos.method_10264() - spacing.method_10264() * (bitSize - 1),
                            pos.method_10260() - spacing.method_10260() * (bitSize - 1));
        }
        if (bitSize < 1) {
            if (name == "stop") {
                serialTriggerStop = RegisterEntry(_pos, bitSize, inverted, "", spacing, radix)
            } else {
                serialTriggerStart = RegisterEntry(_pos, bitSize, inverted, "", spacing, radix)
            }
            return
        }
		if (registeredRegisters.containsKey(name)) {
			fixExtensionsOnRemoval(name)
		}

		registeredRegisters[name] = RegisterEntry(_pos, bitSize, inverted, currentGroup, spacing, radix)

		if (!groups.containsKey(currentGroup)) {
			addGroup(currentGroup)
		}
        groups[currentGroup]?.minBoxWidth = 69
		groups[currentGroup]?.minRegNameWidth = 10

		if (shouldAutoFitGui) {
            tryToFitGui();
		}
	}
	private fun addGroup(name: String) {
		val x: Int = 10 + (groups.size * REGISTER_HORIZONTAL_SPACING).mod(4 * 100 + 1)
		val y: Int = 10 + groups.size * REGISTER_HORIZONTAL_SPACING / (4 * 100 + 1) * 80
		groups[name] = GroupEntry(
			69,
            10,
			x,
			y,
			class_5251.method_27719("white").result().get(),
			DisplayMode.DECIMAL,
			false,
			0
        )
	}

    private fun saveProfile(filePath: String) {
		profilesDirectory.mkdirs()
		val proFile: File = (
                if (filePath.endsWith(".profile")) {
                    File(profilesDirectory, filePath);
                } else {
                    File(profilesDirectory, "$filePath.profile");
                }
            )
		try {
			proFile.canonicalFile.parentFile?.mkdirs();
		} catch (e: Exception) {
			// failing to create the parent directories is ignored
		}

		saveProfile(proFile);
	}
	private fun saveProfile(proFile: File) {

		try {
			val writer = FileWriter(proFile)

			// --- set various properties ---

			writer.write("enabled:${if (isEnabled) 1 else 0}\n")
            writer.write("breakSelect:${if (useBreakToSelect) 1 else 0}\n")
			writer.write("guiScale:${guiScale}\n")
            writer.write("guiFitSettings:$autoFitMode:$guiPaddingLeft:$guiPaddingTop:$guiPaddingRight:$guiPaddingBottom:$guiSpacingX:$guiSpacingY\n")
            writer.write("guiNames:${if (guiShowGroupNames) 1 else 0}\n")
			writer.write("guiBgOpacity:${guiBackgroundOpacity}\n")
			writer.write("autoFit:${if (shouldAutoFitGui) 1 else 0}\n")
			writer.write("markers:${if (drawMarkers) 1 else 0}\n")
			writer.write("markerScale:${markerScale / MARKER_SCALE_MULT}\n")
			writer.write("markerOnlyCurrent:${if (showOnlyCurrentMarkers) 1 else 0}\n")
			writer.write("markerValues:${if (showValuesOnMarkers > 0.0F) 1 else 0}\n")
			writer.write("markerSpacing:${if (showMarkerSpacingIndicator) 1 else 0}\n")
			writer.write("useMSB:${if (useSelectMSB) 1 else 0}\n");
			writer.write("template:${templateProperties.bitSize}:${if (templateProperties.inverted) 1 else 0}:${templateProperties.spacing.method_10263()}:${templateProperties.spacing.method_10264()}:${templateProperties.spacing.method_10260()}:${templateProperties.radix}\n");

			// --- save all groups ---
			for (e in groups) {
				writer.write("group:${e.key}\n")
				writer.write("bPosX:${e.value.boxPosX}\n")
				writer.write("bPosY:${e.value.boxPosY}\n")
				writer.write("col:${e.value.color.method_27723()}\n")
				writer.write("base:${e.value.displayMode}\n")
				writer.write("hidden:${if (e.value.hidden) 1 else 0}\n")
				writer.write("sepSize:${e.value.separatorSize}\n")
			}

			// --- save all registers ---
			// Owners go before their extensions: loading an owner again drops the extensions already read
			for (e in registeredRegisters.entries.sortedBy { isAppended(it.value) }) {
				writer.write(
					"reg:${e.key}:${e.value.pos.method_10263()}:${e.value.pos.method_10264()}:${e.value.pos.method_10260()}:" +
                    "${e.value.bitSize}:${if (e.value.inverted) 1 else 0}:${e.value.group}:${e.value.spacing.method_10263()}:${e.value.spacing.method_10264()}:${e.value.spacing.method_10260()}:${e.value.radix+1u}\n"
				)
			}

			// --- save the serial register triggers ---
            if (serialTriggerStart.radix > 0u.toUShort()) {
                writer.write(
                    "serialTrig:0:${serialTriggerStart.pos.method_10263()}:${serialTriggerStart.pos.method_10264()}:${serialTriggerStart.pos.method_10260()}:${if (serialTriggerStart.inverted) 1 else 0}\n"
                )
            }
            if (serialTriggerStop.radix > 0u.toUShort()) {
                writer.write(
                    "serialTrig:1:${serialTriggerStop.pos.method_10263()}:${serialTriggerStop.pos.method_10264()}:${serialTriggerStop.pos.method_10260()}:${if (serialTriggerStop.inverted) 1 else 0}\n"
                )
            }

			writer.close()
		} catch (e: Exception) {
			sendChatMessage("§cAn error has occurred")
            sendChatMessage(e.message?: "", "")
		}
	}
	private fun loadProfile(filePath: String, clearCurrent: Boolean = true) {
		profilesDirectory.mkdirs()
		val proFile: File = File(profilesDirectory, filePath)
		if (proFile.isFile) {
			loadProfile(proFile, clearCurrent);
		} else {
			val proFile2: File = File(profilesDirectory, "$filePath.profile");
            loadProfile(proFile2, clearCurrent);
        }
    }
    private fun loadProfile(proFile: File, clearCurrent: Boolean) {
		val shouldEnable = Ref.BooleanRef()
		shouldEnable.element = isEnabled
		isEnabled = false

		val autoFit = Ref.BooleanRef()
		autoFit.element = shouldAutoFitGui
		shouldAutoFitGui = false

		// stays disabled while the profile is being loaded
		try {
			val reader = FileReader(proFile)

            val groupsToKeep = hashSetOf<String>()
			val regsToKeep = hashSetOf<String>()

			reader.forEachLine { line ->
                applyProfileLine(shouldEnable, autoFit, groupsToKeep, regsToKeep, line);
            }
			shouldAutoFitGui = autoFit.element;

			if (clearCurrent) {
				groups.keys.removeIf { notInGroupsToKeep(groupsToKeep, it) };
				registeredRegisters.keys.removeIf { notInRegsToKeep(regsToKeep, it) };
			}

			if (shouldAutoFitGui) {
                tryToFitGui();
			}

			reader.close()
		} catch (e: Exception) {
			sendChatMessage("§cAn error has occurred")
			sendChatMessage(e.message?: "", "")
			lastWorldAutoloaded = "";
			shouldAutoFitGui = autoFit.element
		}

		isEnabled = shouldEnable.element;
	}

	private fun saveDeck(filePath: String) {
		sendChatMessage("Saving deck to §b$filePath")
		profilesDirectory.mkdirs()
		val proFile: File = if (filePath.endsWith(".deck")) {
			File(profilesDirectory, filePath)
		} else {
			File(profilesDirectory, "$filePath.deck")
		}

		try {
			proFile.canonicalFile.parentFile?.mkdirs()

			val writer = FileWriter(proFile)
			// --- save all commands ---
			for (entry in commandDeck.commands) {
				writer.write("entry:${entry.key}\n")
				for (command in entry.value) {
					writer.write("cmd:$command\n")
				}
			}
			writer.close()
		} catch (e: Exception) {
			sendChatMessage(e.message?: "§cAn error occurred")
		}
	}
	private fun loadDeck(filePath: String, skipDupes: Boolean) {
		sendChatMessage("Loading deck from §b$filePath")
		profilesDirectory.mkdirs()
		val testFile: File = File(profilesDirectory, filePath)
		val proFile: File = if (testFile.isFile) testFile else File(profilesDirectory, "$filePath.deck")
		val duplicateNames = LinkedList<String>()

		try {
			val currentEntry = Ref.ObjectRef<String>()
			currentEntry.element = ""
			val skip = Ref.BooleanRef()
			skip.element = true

			val reader = FileReader(proFile)

			reader.forEachLine { line ->
                applyDeckLine(currentEntry, duplicateNames, skip, skipDupes, line);
            }

			reader.close()
			if (duplicateNames.isNotEmpty()) {
				val dups: String = duplicateNames.joinToString(", ")
				if (skipDupes) {
					sendChatMessage("Skipping duplicate entries: §o$dups")
				} else {
					sendChatMessage("§cWarning! Found duplicate entries: §o$dups")
					sendChatMessage("§cYou can prevent loading duplicate entries by using §onoDupes §ckeyword")
				}
			}
		} catch (e: Exception) {
			sendChatMessage(e.message ?: "§cAn error occurred")
		}
	}
	private fun tryMakeDefaultProfile() {
		profilesDirectory.mkdirs()
		val proFile: File = File(profilesDirectory, "default.profile")
		if (!proFile.isFile) {
			logger.info("Attempting to create the default profile")
			saveProfile(proFile)
		} else {
			loadProfile(proFile, false)
		}
	}
	private fun suggestFiles(builder: SuggestionsBuilder, suffix: String) {
		if (profilesDirectory.isDirectory) {
			Files.list(profilesDirectory.toPath()).filter {
				f: Path -> isMatchingFile(suffix, f)
			}.forEach {
				f -> addFileSuggestion(builder, f)
			}
		}
	}

	private fun parseBase(s: String): DisplayMode {
		when (s.lowercase()) {
			"binary", "bin", "2" -> return DisplayMode.BINARY
			"ternary", "ter", "3" -> return DisplayMode.TERNARY
			"quaternary", "qua", "4" -> return DisplayMode.QUATERNARY
			"quinary", "qui", "5" -> return DisplayMode.QUINARY
			"senary", "sen", "6" -> return DisplayMode.SENARY
			"septenary", "sep", "7" -> return DisplayMode.SEPTENARY
			"octal", "oct", "8" -> return DisplayMode.OCTAL
			"nonary", "non", "9" -> return DisplayMode.NONARY
			"decimal", "dec", "10" -> return DisplayMode.DECIMAL
			"undecimal", "und", "11" -> return DisplayMode.UNDECIMAL
			"duodecimal", "duo", "12" -> return DisplayMode.DUODECIMAL
			"tridecimal", "tri", "13" -> return DisplayMode.TRIDECIMAL
			"tetradecimal", "tet", "14" -> return DisplayMode.TETRADECIMAL
			"pentadecimal", "pen", "15" -> return DisplayMode.PENTADECIMAL
			"hexadecimal", "hex", "16" -> return DisplayMode.HEXADECIMAL
			"signed_decimal", "signed", "complement", "negative", "-10", "2sc" -> return DisplayMode.SIGNED_DECIMAL
			else -> return DisplayMode.DECIMAL
		}
	}

	// the math and utils
	private fun tryToFitGui() {
		// place the group boxes by the chosen fit mode
		when (autoFitMode) {
			FitMode.OLD_FIRST -> fitOldFirst()
			FitMode.NEW_FIRST -> fitNewFirst()
			FitMode.WIDE_FIRST -> fitWideFirst()
			FitMode.TALL_FIRST -> fitTallFirst()
			FitMode.TIGHT -> fitLeastFrontLine()
		}
	}

	private fun fitOldFirst() {
		// visible groups in insertion order
		fitLoopBase(groups.filterValues{ !it.hidden })
	}
	private fun fitNewFirst() {
		// visible groups in reverse insertion order
		fitLoopBase(groups.reversed().filterValues{ !it.hidden })
	}
	private fun fitWideFirst() {
		// sort by width descending
		val sorted = groups.filterValues { !it.hidden }
			.toList()
			.sortedByDescending { it.second.minBoxWidth }

		// back to a map
		fitLoopBase(sorted.toMap())
	}
	private fun fitTallFirst() {
		// sort by rowcount descending
		val sorted = groups.filterValues { !it.hidden }
			.toList()
			.sortedByDescending { (gn, _) -> registeredRegisters.values.count { it.group == gn } }

		// back to a map
		fitLoopBase(sorted.toMap())
	}
	private fun fitLeastFrontLine() {
		// packs the boxes along a front line of horizontal segments
		/** horizontal line segments stored as:
		 *  lineSegments = arrayOf(
		 *      0 -> xStart,
		 *      1 -> xEnd,
		 *      2 -> y
		 *  );
		 */
		// we start with a plane at the top of the window
		var lineSegments: MutableList<IntArray> = mutableListOf(intArrayOf(
			guiPaddingLeft,
			(guiWindowScaledWidth * guiScaleInv).toInt() - guiPaddingRight,
			0,
		))

		// order key descending, let's get gaps in the tetris filled
		val groupNamesToGroupEntries = groups.filterValues { !it.hidden }.toList()
			.sortedByDescending { it.second.minBoxWidth }
		// try to place each box, and determine the next best front line
		for ((gn, g) in groupNamesToGroupEntries) {
			var placed = false

			// try the lowest segments first
			val placements = lineSegments
				.sortedBy { it[2] }
			for (segment in placements) {
				val (startX, endX, height) = segment
				val segWidth = endX - startX
				if (segWidth >= g.minBoxWidth) {
					// we'll fit the box in the segment
					g.boxPosX = startX
					g.boxPosY = height
					placed = true

					val newSegStart = startX + g.minBoxWidth + guiSpacingX
					val newSegEnd = endX
					val newSegHeight = height

					lineSegments.remove(segment) // we need to split the previous segment

					if (newSegStart < newSegEnd) lineSegments.add(intArrayOf(newSegStart, newSegEnd, newSegHeight)) // want the line to have free space left

					// determine the rowcount of the new box
					val thisGroupRegs = registeredRegisters.filterValues { it.group == gn }
					val boxSize = thisGroupRegs.count() * 10 + 3 + guiSpacingY

					// add the new box dimensions
					lineSegments.add(intArrayOf(
						g.boxPosX,
						g.boxPosX + g.minBoxWidth,
						g.boxPosY + boxSize,
					))

					// move the box below the top padding
					g.boxPosY += guiPaddingTop

					break
				}
			}
			if (placed) {
				// optimize the list by merging segments which correspond to duplicate height (y) and are horizontally sharing the same x endpoint.
				lineSegments = lineSegments.fold(mutableListOf()) { acc, segment ->
					if (acc.isNotEmpty() && acc.last()[2] == segment[2] && acc.last()[1] == segment[0]) {
						acc.last()[1] = segment[1] // suffice to make sure adjacent segments have matching heights
					} else {
						acc.add(segment)
					}
					acc
				}
			}
		}
	}

	private fun fitLoopBase(items: Map<String, GroupEntry>) {
		// now we found the groups grouping up, so place them on the screen
		var lineLength = 0
		var lineHeight = 0
		var currentMaxHeight = 0
		items.forEach { (gn, g) ->
			g.boxPosX = guiPaddingLeft + lineLength
			g.boxPosY = guiPaddingTop + lineHeight
			lineLength += g.minBoxWidth + guiSpacingX

			// check if you are going to make a wrap right now
			val thisGroupRegs = registeredRegisters.filterValues { it.group == gn }
			val boxSize = thisGroupRegs.count() * 10 + 3 + guiSpacingY
			if (guiPaddingLeft + lineLength + guiPaddingRight > guiWindowScaledWidth * guiScaleInv) {
				// start a new row below the tallest box of the current one
				lineLength = g.minBoxWidth + guiSpacingX
				lineHeight += currentMaxHeight
				currentMaxHeight = boxSize
				g.boxPosX = guiPaddingLeft
				g.boxPosY = lineHeight + guiPaddingTop
				return@forEach
			}
			currentMaxHeight = maxOf(currentMaxHeight, boxSize)
		}
	}
	// shows the template's properties in chat
	private fun showTemplateProperties() {
		val s = " Digits = ${templateProperties.bitSize}" +
				"\n Inverted = ${templateProperties.inverted}" +
				"\n Spacing = \u00a74${templateProperties.spacing.method_10263()} \u00a72${templateProperties.spacing.method_10264()} \u00a73${templateProperties.spacing.method_10260()}" +
				"\n \u00a7fRadix = ${templateProperties.radix}"
		sendChatMessage(s, "")
	}

	private fun halfColor(col: Int): Int {
		// halve each color channel
		val r = (col and 0xFF0000) shr 1 and 0xFF0000
		val g = (col and 0x00FF00) shr 1 and 0x00FF00
		val b = (col and 0x0000FF) shr 1 and 0x0000FF
		return r + g + b
	}





	////// bit count needed for the given digits in the given radix
	private fun requiredBitsExact(radix: UShort, digits: Short): UInt {
		// number of digits and base determines size as such:
		val log2r = log(radix.toDouble() + 1,2.0)
		val log2 = log2r * digits.toDouble()
		return ceil(log2).toUInt() // this seems to produce occasional overestimates, 16^5 should be 20 and not 21, amirite?
	}
	private fun radixToNumBits(radix: UShort): Short {
		// bits needed to hold one digit
		return when (radix.toInt()) {
			2 -> 1
			3, 4 -> 2
			in 5..8 -> 3
			in 9..16 -> 4
			else -> 1
		}
	}
	private fun bitsizeRadixToHexits(bitSize: Short, radix: UShort): Int {
		// find needed num digits
		return when (radix.toInt()) {
			2 -> ((bitSize - 1) shr 2) + 1
			3 -> (bitSize * .4f).toInt() + 1
			4 -> ((bitSize - 1) shr 1) + 1
			5 -> (bitSize * .58f).toInt() + 1
			6 -> (bitSize * .645f).toInt() + 1
			7 -> (bitSize * .7f).toInt() + 1
			8 -> (bitSize * .75f).toInt() + 1
			9 -> (bitSize * .795f).toInt() + 1
			10 -> (bitSize * .83f).toInt() + 1
			11 -> (bitSize * .865f).toInt() + 1
			12 -> (bitSize * .895f).toInt() + 1
			13 -> (bitSize * .925f).toInt() + 1
			14 -> (bitSize * .95f).toInt() + 1
			15 -> (bitSize * .98f).toInt() + 1
			else -> bitSize.toInt()
		}
	}

    private fun valuePrefix(base: DisplayMode): String {
        return when (base) {
            DisplayMode.BINARY -> "§80b§f"
            DisplayMode.TERNARY -> "§83:§f"
            DisplayMode.QUATERNARY -> "§84:§f"
            DisplayMode.QUINARY -> "§85:§f"
            DisplayMode.SENARY -> "§86:§f"
            DisplayMode.SEPTENARY -> "§87:§f"
            DisplayMode.OCTAL -> "§80o§f"
            DisplayMode.NONARY -> "§89:§f"
            DisplayMode.DECIMAL -> ""
            DisplayMode.UNDECIMAL -> "§811:§f"
            DisplayMode.DUODECIMAL -> "§812:§f"
            DisplayMode.TRIDECIMAL -> "§813:§f"
            DisplayMode.TETRADECIMAL -> "§814:§f"
            DisplayMode.PENTADECIMAL -> "§815:§f"
            DisplayMode.HEXADECIMAL -> "§80x§f"
            DisplayMode.SIGNED_DECIMAL -> ""
        }
    }

    private fun valueFormatted(value: ULong, base: DisplayMode, bitSize: Short, radix: UShort): String {
        return when (base) {
            DisplayMode.BINARY -> value.toString(2).padStart(bitSize * radixToNumBits(radix), '0')
            DisplayMode.TERNARY -> value.toString(3)
            DisplayMode.QUATERNARY -> value.toString(4)
            DisplayMode.QUINARY -> value.toString(5)
            DisplayMode.SENARY -> value.toString(6)
            DisplayMode.SEPTENARY -> value.toString(7)
            DisplayMode.OCTAL -> value.toString(8)
            DisplayMode.NONARY -> value.toString(9)
            DisplayMode.DECIMAL -> value.toString()
            DisplayMode.UNDECIMAL -> value.toString(11)
            DisplayMode.DUODECIMAL -> value.toString(12)
            DisplayMode.TRIDECIMAL -> value.toString(13)
            DisplayMode.TETRADECIMAL -> value.toString(14)
            DisplayMode.PENTADECIMAL -> value.toString(15)
            DisplayMode.HEXADECIMAL -> value.toString(16).padStart(bitsizeRadixToHexits(bitSize, radix), '0')
            DisplayMode.SIGNED_DECIMAL -> stringComplement(value, bitSize, radix)
        }.uppercase()
    }

    private fun stringComplement(value: ULong, bitSize: Short, radix: UShort): String {
        if (value == 0uL) return "0"

        var max = 1uL
        repeat(bitSize.toInt()) {
            max *= radix
        }
        val complement = (max - value)

        return when (complement <= value) {
            true -> "-$complement"
            false -> "$value"
        }
    }

    private fun stringValue(value: ULong, base: DisplayMode, bitWidth: Short, radix: UShort, separatorSize: Int): String {
        // the low nibble holds radix - 1; with extensions, bits 4-11 hold the bit size
        val hackedRadix = ((radix and 0x000Fu) + 1u).toUShort()
        val bitSize = if (hasExtensions(radix)) ((radix.toUInt() and 0x0FF0u) shr 4).toShort() else bitWidth
        val sb =
            StringBuilder().append(valuePrefix(base)).also { stringBuilder ->
                if (separatorSize == 0) stringBuilder.append(valueFormatted(value, base, bitSize, hackedRadix))
                else stringBuilder.append(
                    valueFormatted(
                        value,
                        base,
                        bitSize,
                        hackedRadix
                    ).reversed().chunked(separatorSize).joinToString(" ").reversed()
                )
            }
        return sb.toString()
    }

    private fun getMaxValue(radix : UShort, bitSize : Short) : ULong{
        // exponentiation by squaring

        var accum : ULong = 1u
        var b : ULong = radix.toULong()
        var k : ULong = bitSize.toULong()

        while(k != 0uL){
            when(k){
                // only the highest bit is left: fold in the last factor
                1uL -> return  b * accum
                else -> {
                    accum *= (if (k and 1u == 0uL) 1uL else b)
                    b *= b
                    k = k shr 1
                }
            }
        }
        return accum
    }

    private fun sendChatMessage(message: String, prefix: String = "§6[EZ] ", color: String = "§f"){
        try { MC.field_1705.method_1743().method_1812(class_2561.method_30163(prefix + color + message)) } catch (e: Exception) { }
    }

    private fun sendOverlayMessage(message: String, prefix: String = "§6[EZ] ", color: String = "§f"){
        try { MC.field_1724?.method_7353(class_2561.method_30163(prefix + color + message), true) } catch (e: Exception) { }
    }

    private inline fun getActiveValue(blockState: class_2680, radix: UInt): UInt{
        val litProp = blockState.method_28500(class_2741.field_12548)
        val powerProp = blockState.method_28500(class_2741.field_12511)
        val poweredProp = blockState.method_28500(class_2741.field_12484)

        return when {
            // a lit block counts as fully active
            litProp.isPresent -> if (litProp.get()) radix else 0u
            else -> when {
                // otherwise use the power level, capped at the radix
                powerProp.isPresent -> minOf(powerProp.get().toUInt(), radix)
                else -> when {
                    // fall back to the powered flag
                    poweredProp.isPresent -> if (poweredProp.get()) radix else 0u
                    else -> 0u
                }
            }
        }
    }
    // Generic Checks
    private inline fun isSerial(reg : RegisterEntry): Boolean = (reg.radix > 0xFu) and (reg.radix < 0x1000u)
    private inline fun isAppended(reg : RegisterEntry): Boolean = (reg.radix and 0x1000u) > 0u
    private inline fun hasExtensions(radix : UShort): Boolean = (radix and 0x2000u) > 0u
    private inline fun isIsa(reg : RegisterEntry): Boolean  = (reg.radix and 0x4000u) > 0u

    // Serial Trigger Stuff
    private fun handleSerialTriggers(world : class_1937){
        // skip processing if disabled
        if(serialTriggerStart.radix > 0u){
            var startState = world.method_8320(serialTriggerStart.pos)
            var startvalue = getActiveValue(startState, 2u)

            if(serialTriggerStart.radix > 1u){
                if(!(startvalue > 0u) xor serialTriggerStart.inverted){
                    // start trigger released, re-arm
                    serialTriggerStart.radix = 1u
                }
            }else{
                if ((startvalue > 0u) xor serialTriggerStart.inverted) {
                    // start trigger fired, resume serial
                    serialTriggerStart.radix = 2u
                    isSerialPaused = false
                }
            }
        }
        // do the same on the stop, if it's enabled
        if(serialTriggerStop.radix > 0u){
            var stopState = world.method_8320(serialTriggerStop.pos)
            var stopValue = getActiveValue(stopState, 2u)

            if(serialTriggerStop.radix > 1u){
                if(!(stopValue > 0u) xor serialTriggerStop.inverted){
                    // stop trigger released, re-arm
                    serialTriggerStop.radix = 1u
                }
            }else{
                if ((stopValue > 0u) xor serialTriggerStop.inverted) {
                    // stop trigger fired, pause serial
                    serialTriggerStop.radix = 2u
                    isSerialPaused = true
                }
            }
        }
    }

    private fun updateRegisterValues(world: class_1937) {
        handleSerialTriggers(world)

        // Extensions go last, so that their digits fold into a value their owner has already read
        for ((regName, regEntry) in registeredRegisters.entries.sortedBy { isAppended(it.value) }) {
            val regPos = regEntry.pos
            var offset: class_2382
            var currentValue = 0uL
            // Low nibble is the digit radix; the upper bits hold serial timing or the append flag
            val radix = regEntry.radix and 15U

            if (regEntry.radix > 15U && regEntry.radix < 4096U) {
                // Tickable register
                if (!isSerialPaused) {
                    var currentTick = regEntry.radix.toUInt() shr 8
                    val repeatPeriod = (regEntry.radix.toUInt() shr 4) and 15U

                    if (currentTick == 0U) {
                        currentTick = repeatPeriod
                        // Create increment
                        val forwardState = world.method_8320(regPos)
                        val forwardPowerInt = (radix).toInt()
                        val forwardPower = forwardState.method_28500(class_2741.field_12548).getOrNull()?.let { if (it) forwardPowerInt else 0 }
                            ?: forwardState.method_28500(class_2741.field_12511).getOrNull()?.let { min(it, forwardPowerInt) }
                            ?: forwardState.method_28500(class_2741.field_12484).getOrNull()?.let { if (it) forwardPowerInt else 0 }
                            ?: 0
                        val maxNumericValue = getMaxValue((radix + 1U).toUShort(), regEntry.bitSize)
                        currentValue = regEntry.value * ((radix).toULong() + 1UL)
                        currentValue += (if (regEntry.inverted) forwardPowerInt - forwardPower else forwardPower).toULong()
                        // Roll-over
                        if (radix != 15U.toUShort() || regEntry.bitSize != 16.toShort()) {
                            // Value cannot reach 2^64 so specific case is not an issue.
                            while (currentValue >= maxNumericValue) {
                                currentValue -= maxNumericValue
                            }
                        }
                        regEntry.value = currentValue
                    } else {
                        currentTick -= 1U
                    }

                    // update tickable register metadata
                    regEntry.radix = ((radix) + (repeatPeriod shl 4) + (currentTick shl 8)).toUShort()
                }
            } else {
                // Fixed radix register
                var shiftFactor = 1UL
                for (i in 0 until regEntry.bitSize.toInt()) {
                    offset = regEntry.spacing.method_35862(i)
                    val readPos = regPos.method_10081(offset)
                    val state = world.method_8320(readPos)
                    var outputPower = (radix).toInt()

                    outputPower = state.method_28500(class_2741.field_12548).getOrNull()?.let { if (it) outputPower else 0 }
                        ?: state.method_28500(class_2741.field_12511).getOrNull()?.let { min(it, outputPower) }
                        ?: state.method_28500(class_2741.field_12484).getOrNull()?.let { if (it) outputPower else 0 }
                        ?: 0

                    shiftFactor *= (radix).toULong() + 1UL
                    currentValue *= (radix).toULong() + 1UL
                    currentValue += (if (regEntry.inverted) radix.toInt() - outputPower else outputPower).toULong()
                }

                regEntry.value = currentValue
                if (isAppended(regEntry)) {
                    // A missing group is ignored.
                    registeredRegisters[regEntry.group]?.let { it.value *= shiftFactor }
                    registeredRegisters[regEntry.group]?.let { it.value += currentValue }
                }
            }
        }
    }

    private fun handleSetCommand(reg: RegisterEntry, value: Int, world: class_1937): Boolean {
        if (MC.method_1542()) {
            // Direct state modification
            handleSetSingleplayer(reg, value, world)
            return true
        } else {
            // Multiplayer command generation

            return handleSetMultiplayer(reg, value, world)
        }

    }

    private fun handleSetSingleplayer(reg: RegisterEntry, value: Int, world: class_1937) {
        val regPos = reg.pos
        var hasComparator = false

        for (i in 0 until reg.bitSize.toInt()) {
            val offset = reg.spacing.method_35862(i)
            val writePos = regPos.method_10081(offset)
            val state = world.method_8320(writePos)
            hasComparator = hasComparator or (state.method_26204() == class_2246.field_10377)
            // Most significant bit first
            val on = (((1 shl (reg.bitSize - 1 - i)) and value) != 0) xor reg.inverted

            var newState = state.method_28500(class_2741.field_12548).getOrNull()?.let { state.method_11657(class_2741.field_12548, on) }
                ?: state.method_28500(class_2741.field_12511).getOrNull()?.let { state.method_11657(class_2741.field_12511, if (on) 15 else 0) }
                ?: state.method_28500(class_2741.field_12484).getOrNull()?.let { state.method_11657(class_2741.field_12484, on) }

            if (newState != null) world.method_8501(writePos, newState)
        }
    }

    private fun handleSetMultiplayer(reg: RegisterEntry, value: Int, world: class_1937): Boolean {
        val regPos = reg.pos

        for (i in 0 until reg.bitSize.toInt()) {
            val offset = reg.spacing.method_35862(i)
            val writePos = regPos.method_10081(offset)
            val state = world.method_8320(writePos)
            if (state.method_26204() != class_2246.field_10450) {
                sendChatMessage("§cOnly repeaters supported")
                return false
            }
        }
        // Register direction
        val direction: String
        var xOff = 0
        var yOff = 0
        var zOff = 0
        val start: Int
        if (reg.spacing.method_10263() == -2) {
            if (reg.spacing.method_10260() != 0 || reg.spacing.method_10264() != 0) {
                sendChatMessage("§cUnsupported register spacing")
                return false
            }
            xOff = 2 * (reg.bitSize - 1)
            start = regPos.method_10263() - xOff
            direction = "x"
        } else if (reg.spacing.method_10264() == -2) {
            if (reg.spacing.method_10260() != 0 || reg.spacing.method_10263() != 0) {
                sendChatMessage("§cUnsupported register spacing")
                return false
            }
            yOff = 2 * (reg.bitSize - 1)
            start = regPos.method_10264() - yOff
            direction = "y"
        } else {
            if (reg.spacing.method_10260() != -2) {
                sendChatMessage("§cUnsupported register spacing")
                return false
            }
            if (reg.spacing.method_10263() != 0 || reg.spacing.method_10264() != 0) {
                sendChatMessage("§cUnsupported register spacing")
                return false
            }
            zOff = 2 * (reg.bitSize - 1)
            start = regPos.method_10260() - zOff
            direction = "z"
        }

        val repeaterState = world.method_8320(regPos)
        val facing: class_2350 = repeaterState.method_11654(class_2741.field_12481)
        val delay = repeaterState.method_11654(class_2741.field_12494)
        val lockedState = repeaterState.method_11654(class_2741.field_12502)
        val maskedValue = value.toLong() and ((1L shl reg.bitSize.toInt()) - 1L)
        // Select the register, reset its repeaters, then power the repeaters of the set bits
        safeExecutionCommandsQueue.addLast("/pos ${regPos.method_10263()},${regPos.method_10264()},${regPos.method_10260()} ${regPos.method_10263() - xOff},${regPos.method_10264() - yOff},${regPos.method_10260() - zOff}")
        safeExecutionCommandsQueue.addLast("/re repeater[locked=${lockedState}] ^repeater[powered=${reg.inverted}]")
        safeExecutionCommandsQueue.addLast("/g -r repeater[locked=${lockedState},powered=${!reg.inverted},delay=${delay},facing=${facing}] v=$maskedValue;y_=($direction-(${start}))/2; return rint(y_)-y_==0 && (v>>y_)%2")

        return true
    }

	// Copy a register (and its appended registers) several times with consecutive names
	private fun handleToolStack(regName: String, amount: Int, spacingX: Int, spacingY: Int, spacingZ: Int, naming: String, staggerX: Int, staggerY: Int, staggerZ: Int) {
		if (!registeredRegisters.containsKey(regName)) {
			sendChatMessage("Could not find register named §c$regName")
			return
		}
		if (naming !in stackNamingModes) {
			sendChatMessage("§cInvalid naming mode: §4$naming")
			return
		}
		if (registeredRegisters[regName]!!.radix and 0b00010000_00000000u > 0u) {
			sendChatMessage("§cExtension register cannot be stacked on its own")
			return
		}
		var namePrefix = regName
		var indexOffset = 0
		val upper = "Upper" in naming
		var padding = 0
		// Continue numbering from the suffix already present in the name
		if (regName.isNotEmpty()) {
			if (!naming.startsWith("alphabetical")) {
				if (naming.startsWith("decimal")) {
					val allowed = setOf('0', '1', '2', '3', '4', '5', '6', '7', '8', '9')
					val suffix = regName.takeLastWhile { it in allowed }
					if (suffix.isNotEmpty()) {
						indexOffset = suffix.toInt()
						namePrefix = regName.take(regName.length - suffix.length)
						padding = suffix.length
					}
				} else {
					val allowed = setOf('0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f')
					val suffix = regName.takeLastWhile { it.lowercaseChar() in allowed }
					if (suffix.isNotEmpty()) {
						indexOffset = suffix.toInt(16)
						namePrefix = regName.take(regName.length - suffix.length)
						padding = suffix.length
					}
				}
			} else if (upper and (regName.last() >= 'A') and (regName.last() <= 'Z')) {
				indexOffset = regName.last() - 'A'
				namePrefix = regName.take(regName.length - 1)
			} else if (!upper and (regName.last() >= 'a') and (regName.last() <= 'z')) {
				indexOffset = regName.last() - 'a'
				namePrefix = regName.take(regName.length - 1)
			}
		}
		padding = max(padding, if (naming.endsWith("Padded")) {
			val maxValue = indexOffset + amount
			if (maxValue == 0) 1 else maxValue.toString(if (naming.startsWith("hexadecimal")) 16 else 10).length
		} else 0)
		val regEntry = registeredRegisters[regName]!!
		currentGroup = regEntry.group
		var first = ""
		var last = ""
		val extensions = registeredRegisters.entries.filter {
			it.value.radix and 0b00010000_00000000u > 0u && it.value.group == regName
		}
		val indexOffsetStart = indexOffset
		// Check for name collisions before creating anything
		repeat(amount) { n ->
			val i = n + 1
			indexOffset++
			val suffix = if (naming.startsWith("alphabetical")) {
				indexOffset %= 26
				((if (upper) 'A' else 'a') + indexOffset).toString()
			} else if (naming.startsWith("decimal")) {
				indexOffset.toString().padStart(padding, '0')
			} else {
				var hex = indexOffset.toString(16).padStart(padding, '0')
				if (upper) hex = hex.uppercase()
				hex
			}
			val name = "$namePrefix$suffix"
			if (registeredRegisters.containsKey(name)) {
				sendChatMessage("Stacking operation would duplicate names ($name)")
				return
			}
			extensions.forEach {
				val extName = "${it.key}$suffix"
				if (registeredRegisters.containsKey(extName)) {
					sendChatMessage("Stacking operation would duplicate names ($extName)")
					return
				}
			}
		}
		indexOffset = indexOffsetStart
		repeat(amount) { n ->
			val i = n + 1
			indexOffset++
			val suffix = if (naming.startsWith("alphabetical")) {
				indexOffset %= 26
				((if (upper) 'A' else 'a') + indexOffset).toString()
			} else if (naming.startsWith("decimal")) {
				indexOffset.toString().padStart(padding, '0')
			} else {
				var hex = indexOffset.toString(16).padStart(padding, '0')
				if (upper) hex = hex.uppercase()
				hex
			}
			val name = "$namePrefix$suffix"
			if (n == 0) {
				first = name
			}
			if (n == amount - 1) {
				last = name
			}
			// Every other copy is shifted by the stagger offset
			val stagger = class_2382(staggerX * (i and 1), staggerY * (i and 1), staggerZ * (i and 1))
			val pos = regEntry.pos.method_10069(spacingX * i, spacingY * i, spacingZ * i).method_10081(stagger)
			registerRegister(name, pos, regEntry.bitSize, regEntry.inverted, regEntry.spacing, regEntry.radix, true)
			extensions.forEach {
				val extPos = it.value.pos.method_10069(spacingX * i, spacingY * i, spacingZ * i).method_10081(stagger)
				val extName = "${it.key}$suffix"
				registerRegister(extName, extPos, it.value.bitSize, it.value.inverted, it.value.spacing, it.value.radix, true)
				registeredRegisters[extName]!!.group = name
			}
		}
		if (amount > 1) {
			sendChatMessage("Created registers §b$first§f:§b$last")
		} else {
			sendChatMessage("Created register §b$first")
		}
	}

	private fun handleIsa(value: ULong): String {
		return try {
			isaTree.run(value.toInt())
		} catch (e: Exception) {
			"§cParse error"
		}
	}

	private fun parseIsaTreeFile(filePath: String) {
		val file = File(profilesDirectory, filePath)
		val lastNode = Ref.ObjectRef<IsaNode>().apply { element = isaTree }
		val remainingChildrenCount = Ref.IntRef()
		val currentLine = Ref.IntRef()
		try {
			FileReader(file).forEachLine { line ->
				if (line.startsWith("#") || line == "") return@forEachLine
				parseIsaTreeLine(currentLine, remainingChildrenCount, lastNode, line)
			}
		}
		catch (e: Exception) {
			sendChatMessage("§cError while parsing ISA file at line ${currentLine.element}")
			return;
		}
		sendChatMessage("Loaded §b$filePath§f successfully")
	}

	// Keep appended registers attached to their owner when it is renamed or removed
	private fun fixExtensionsAfterRenaming(oldName: String, newName: String) {
		val reg = registeredRegisters[newName]!!
		if (reg.radix and 0b00100000_00000000u > 0u) {
			registeredRegisters.entries.forEach {
				if (it.component2().radix and 0b00010000_00000000u > 0u && it.component2().group == oldName) {
					it.component2().group = newName
				}
			}
		}
	}
	private fun fixExtensionsOnRemoval(name: String) {
		val reg = registeredRegisters[name]!!
		if (reg.radix and 0b00100000_00000000u > 0u) {
			registeredRegisters.entries.removeIf { entry ->
				if (entry.component2().radix and 0b00010000_00000000u > 0u && entry.component2().group == name) {
					// Remove the entry
					return@removeIf true
				}
            	return@removeIf false
			}
		} else if (reg.radix and 0b00010000_00000000u > 0u) {
			// adjust the size
			val owner = registeredRegisters[reg.group]!!
			var newRadix = owner.radix or 0x2000u
			val width = ((owner.radix.toInt() and 0xffff).shr(4) and 0xff).toShort()
			newRadix = newRadix and 0xf00fu // old width
			val newWidth = width - reg.bitSize
			if (newWidth.toShort() == owner.bitSize) { owner.radix = owner.radix and 0x000fu } else
			{ owner.radix = (newWidth shl 4).toUShort() or newRadix }
			sendChatMessage("Removing appended register (" + name + ")")
		}
		if (reg.radix and 0b00010000_00000000u == 0u.toUShort()) {
			// Reset the group's minimum widths
			groups[reg.group]?.minBoxWidth = 69
			groups[reg.group]?.minRegNameWidth = 10
		}
	}

	// Parse the world.autoload file
	private fun readDefaultWorldAutoload() {
		val file = File(profilesDirectory, "world.autoload")
		if (!file.isFile) {
			logger.info("Attempting to create the world autoload file")
			try {
				file.createNewFile()
			} catch (e: Exception) {
				logger.error(e.message)
			}
			return
		}
		val currentWorld = Ref.ObjectRef<String>().apply { element = "" }
		val index = Ref.IntRef()
		try {
			FileReader(file).forEachLine { line ->
				readDefaultWorldAutoloadLine(index, currentWorld, line)
			}
		}
		catch (e: Exception) {
			logger.error(e.message)
		}
	}

	// Set a profile as the current world's default
	private fun setDefaultWorldProfile(profileFilePath: String) {
		val worldIdentifier = getCurrentWorldIdentifier() ?: return

		val file = File(profilesDirectory, "world.autoload")
		try {
			val writer = FileWriter(file)
			defaultWorldAutoload.forEach { (world, path) ->
				if (world != worldIdentifier) {
					writer.write(world + "\n")
					writer.write(path + "\n")
				}
			}
			writer.write(worldIdentifier + "\n")
			writer.write(profileFilePath + "\n")
			defaultWorldAutoload[worldIdentifier] = profileFilePath
			lastWorldAutoloaded = worldIdentifier
			sendChatMessage("Autoload profile for §a" + worldIdentifier +"§f set to §b" + profileFilePath)
			writer.close()
		}
		catch (e: Exception) {
			sendChatMessage("§c" + (e.message ?: "Unknown error has occurred"))
		}
	}

	private fun getCurrentWorldIdentifier(): String? {
		val dim = MC.field_1687?.method_27983()?.method_29177()
		return if (MC.method_1542()) {
			"${MC.method_1576()?.method_27050(class_5218.field_24188)}@$dim"
		} else if (MC.method_1558() != null) {
			"${MC.method_1558()!!.field_3761}@$dim"
		} else {
			logger.warn("Not in singleplayer, not on a server. what?")
			return null
		}
	}
	private fun loadDefaultWorldProfile() {
		val worldIdentifier = getCurrentWorldIdentifier()?: return
		if (worldIdentifier == lastWorldAutoloaded) { return }
		if (defaultWorldAutoload.containsKey(worldIdentifier)) {
			lastWorldAutoloaded = worldIdentifier
			loadProfile(defaultWorldAutoload[worldIdentifier]?: return)
		}
	}

	private fun compareByDistance(camX:Double, camY:Double, camZ:Double, a:String, b:String): Int {
		val posRegA = registeredRegisters[a]!!.pos
		val posRegB = registeredRegisters[b]!!.pos

		val distToA = posRegA.method_40081(camX, camY, camZ)
		val distToB = posRegB.method_40081(camX, camY, camZ)
		return (distToB - distToA).sign.toInt()
	}

	// Applies a single line of a profile file
	private fun applyProfileLine(
		shouldEnable: Ref.BooleanRef,
		autoFit: Ref.BooleanRef,
		groupsToKeep: HashSet<String>,
		regsToKeep: HashSet<String>,
		line: String
	) {
		val s = line.split(':')
		when (s.first()) {
			// GLOBAL SETTINGS
			"enabled" -> shouldEnable.element = s[1].toInt() > 0
			"breakSelect" -> useBreakToSelect = s[1].toInt() > 0
			"useMSB" -> useSelectMSB = s[1].toInt() > 0
			"guiFitSettings" -> {
				autoFitMode = FitModeArgument.fromString(s[1])
				guiPaddingLeft = s[2].toInt()
				guiPaddingTop = s[3].toInt()
				guiPaddingRight = s[4].toInt()
				guiPaddingBottom = s[5].toInt()
				guiSpacingX = s[6].toInt()
				guiSpacingY = s[7].toInt()
			}
			"markers" -> drawMarkers = s[1].toInt() > 0
			"markerScale" -> markerScale = s[1].toFloat() * MARKER_SCALE_MULT
			"markerOnlyCurrent" -> showOnlyCurrentMarkers = s[1].toInt() > 0
			"markerValues" -> showValuesOnMarkers = s[1].toFloat()
			"markerSpacing" -> showMarkerSpacingIndicator = s[1].toInt() > 0
			"guiNames" -> guiShowGroupNames = s[1].toInt() > 0
			"guiBgOpacity" -> guiBackgroundOpacity = s[1].toFloat()
			"autoFit" -> autoFit.element = s[1].toInt() > 0
			"guiScale" -> {
				guiScale = s[1].toFloat()
				guiScaleInv = 1 / guiScale
			}
			"serialTrig" -> {
				if (s[1].toInt() > 0) {
					serialTriggerStop = RegisterEntry(
						class_2338(
							s[2].toInt(),
							s[3].toInt(),
							s[4].toInt()
						), 0, s[5].toInt() > 0, "", class_2382(0,0,0),2u
					)
				} else {
					serialTriggerStart = RegisterEntry(
						class_2338(
							s[2].toInt(),
							s[3].toInt(),
							s[4].toInt()
						), 0, s[5].toInt() > 0, "", class_2382(0,0,0),2u
					)
				}
			}
			"template" -> templateProperties = RegisterEntry(
				class_2338(
					0,
					0,
					0
				),
				s[1].toShort(), s[2].toInt() > 0,"", class_2382(s[3].toInt(),s[4].toInt(), s[5].toInt()), if (s.size > 6) { s[6].toUShort() } else { 2u }
			)
			// GROUPS
			"group" -> {
				currentGroup = s[1]
				if (!groups.containsKey(currentGroup)) {
					addGroup(currentGroup)
				}
				groupsToKeep.add(currentGroup)
			}
			"col" -> {
				groups[currentGroup]?.color = class_5251.method_27719(s[1]).result().get()
			}
			"bPosX" -> { groups[currentGroup]?.boxPosX = s[1].toInt() }
			"bPosY" -> { groups[currentGroup]?.boxPosY = s[1].toInt() }
			"hidden" -> groups[currentGroup]?.hidden = s[1].toInt() > 0
			"base" -> groups[currentGroup]?.displayMode = parseBase(s[1])
			"sepSize" -> groups[currentGroup]?.separatorSize = s[1].toInt()
			// REGISTERS
			"reg" -> {
				val name = s[1] // Name
				val pos = class_2338(
					s[2].toInt(),
					s[3].toInt(),
					s[4].toInt()
				) // Position
				val bits = s[5].toShort() // Bit count
				val inverted = s[6].toInt() > 0 // Bit inversion
				val group = s[7]
				val spacing = class_2382(
					s[8].toInt(),
					s[9].toInt(),
					s[10].toInt()
				)
				val rad = if (s.size > 11) {
					(s[11].toUShort() - 1u).toUShort()
				} else { 1u }
				// Later col, bPosX, bPosY, hidden, base and sepSize lines go to this register's
				// group until the next group line. An extension's group field is its owner's name.
				if (rad and 0x1000u == 0u.toUShort()) currentGroup = group
				registerRegister(
					name,
					pos,
					bits,
					inverted,
					spacing,
					rad,
					true
				)
				registeredRegisters[name]?.group = group
				regsToKeep.add(name)
			}
		}
	}
	private fun notInGroupsToKeep(
		groupsToKeep: HashSet<String>,
		it: String
	) = it !in groupsToKeep

	private fun notInRegsToKeep(
		regsToKeep: HashSet<String>,
		it: String
	) = it !in regsToKeep

	private fun isInGroup(
		gr: Ref.ObjectRef<String>,
		it: MutableMap.MutableEntry<String, RegisterEntry>
	) = it.value.group == gr.element

	private fun matchesGroupAndFix(
		gr: Ref.ObjectRef<String>,
		it: MutableMap.MutableEntry<String, RegisterEntry>
	): Boolean {
		val bool = it.value.group == gr.element
		if (bool) { fixExtensionsOnRemoval(it.key) }
		return bool
	}

	// Applies a single line of a command deck file
	private fun applyDeckLine(
		currentEntry: Ref.ObjectRef<String>,
		duplicateNames: LinkedList<String>,
		skip: Ref.BooleanRef,
		skipDupes: Boolean,
		line: String
	) {
		val s = line.split(':', limit=2)
		when (s.first()) {
			"entry" -> {
				currentEntry.element = s[1]
				if (commandDeck.contains(currentEntry.element)) {
					duplicateNames.add(currentEntry.element)
					skip.element = skipDupes
				} else {
					skip.element = false
				}
			}
			"cmd" -> {
				if (!skip.element) {
					commandDeck.append(currentEntry.element, s[1])
				}
			}
		}
	}

	private fun isMatchingFile(
		suffix: String,
		f: Path
	) = !f.isDirectory() and f.name.endsWith(suffix)

	private fun addFileSuggestion(
		builder: SuggestionsBuilder,
		f: Path
	) {
		if ('"' in f.name) {
			builder.suggest("\"${f.name.replace("\"","\\\"")}\"")
		} else if (!validNameRegex.matches(f.name)) {
			builder.suggest("\"${f.name}\"")
		} else {
			builder.suggest(f.name)
		}
	}

    private fun parseIsaTreeLine(currentLine: Ref.IntRef, remainingChildrenCount: Ref.IntRef, lastNode: Ref.ObjectRef<IsaNode>, line: String) {
        currentLine.element++

        if (remainingChildrenCount.element > 0) {
            remainingChildrenCount.element--
        } else
            lastNode.element = isaTree

        val s = line.trim().split(":")

        if (currentLine.element == 1) { //initial tree layout

            if (s.size == 2) { //2 integers
                isaTree = IsaNode(s[0].toInt(), s[1].toInt(), ' ')
                lastNode.element = isaTree
                return
            } else sendChatMessage("§cInvalid initial layout description")

            throw Exception()
        }

        if (currentLine.element == 2) { //decorators

            if (s.size == 3) { //3 strings
                isaArgumentSeparator = s[0]
                isaImmediateDecorator = s[1]
                isaRegisterDecorator = s[2]
                return
            } else sendChatMessage("§cInvalid decorator description")

            throw Exception()
        }

        if (s.size == 2) { //2 elements: constant matcher without arguments
            val n = IsaNode(0, 0, '-', s[1])
            lastNode.element.children.addLast(n)
            return
        }

        if (s[1] == "") { //parent node: children count and bit range
            val n = IsaNode(s[3].toInt(), s[4].toInt(), ' ')
            remainingChildrenCount.element = s[2].toInt()
            lastNode.element.children.addLast(n)
            lastNode.element = n

            return
        }

        val n = IsaNode(0, 0, '?', s[1]) //an instruction type identifier with arguments
        var os = 3 //offset for s[i]
        s[2].forEach { c ->
            val n2 = IsaNode(s[os++].toInt(), s[os++].toInt(), c)
            n.children.addLast(n2)
        }
        lastNode.element.children.addLast(n)
    }

    private fun Map.Entry<String, RegisterEntry>.matchesGroupAndAppended(name: String): Boolean {
        val reg = this.value
        val appended = (reg.radix.toInt() and 0x1000) > 0
        return appended and (reg.group == name)
    }

    private fun readDefaultWorldAutoloadLine(index: Ref.IntRef, currentWorld: Ref.ObjectRef<String>, line: String) {

        if (line.isBlank()) return
        index.element++

        //odd lines name a world, the next line holds its autoload entry
        if (index.element and 1 == 1)
            currentWorld.element = line
        else
            defaultWorldAutoload[currentWorld.element] = line
    }

}
