package net.prisalin.ezregistergui

import com.mojang.brigadier.suggestion.SuggestionsBuilder
import java.nio.file.Path
import java.util.LinkedList
import kotlin.io.path.isDirectory
import kotlin.io.path.name
import kotlin.jvm.internal.Ref
import kotlin.math.sign
import net.fabricmc.api.ModInitializer
import net.minecraft.class_2338
import net.minecraft.class_2382
import net.minecraft.class_310
import net.minecraft.class_5218
import net.minecraft.class_5251
import org.slf4j.LoggerFactory

object EZRegisterGUI : ModInitializer {
	private val logger = LoggerFactory.getLogger("ezregistergui")

	private val MC = class_310.method_1551()
	private var useBreakToSelect = true
	private var useSelectMSB = true
	private var guiScale: Float = 1.0f
	private var guiScaleInv: Float = 1.0f
	private var autoFitMode = FitMode.OLD_FIRST
	private var guiPaddingLeft = 10
	private var guiPaddingTop = 10
	private var guiPaddingRight = 10
	private var guiPaddingBottom = 10
	private var guiShowGroupNames = true
	private var guiSpacingX = 5
	private var guiSpacingY = 10
	private var guiBackgroundOpacity = 0.4f
	private var drawMarkers = false
	private var markerScale = 0.1f
	private var showOnlyCurrentMarkers = false
	private var showValuesOnMarkers:Float = 0f
	private var showMarkerSpacingIndicator = false
	private var serialTriggerStart = RegisterEntry(
		class_2338(
			0,
			0,
			0
		), 0, false, "", class_2382(0,-2,0),0u
	)
	private var serialTriggerStop = RegisterEntry(
		class_2338(
			0,
			0,
			0
		), 0, false, "", class_2382(0,-2,0),0u
	)
	private var templateProperties = RegisterEntry(
		class_2338(
			0,
			0,
			0
		), 8,false, "", class_2382(0,-2,0),2u
	)
	internal val registeredRegisters = LinkedHashMap<String, RegisterEntry>() // Name, Register
	private val groups = LinkedHashMap<String, GroupEntry>() // Name, Group
	private var currentGroup = ""

	private val validNameRegex = "[a-zA-Z0-9_+-.]+".toRegex()

	private val commandDeck = CommandDeck()

	private val defaultWorldAutoload: LinkedHashMap<String, String> // World ID, Profile
	private var lastWorldAutoloaded: String
	private fun getCurrentWorldIdentifier(): String? {
		val dim = MC.field_1687?.method_27983()?.method_29177()
		// The identifier ends with "@" and the dimension id, so each dimension can map to its own
		// profile.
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
		// This stops the same world's profile from reloading on every call; lastWorldAutoloaded
		// only changes when a mapping exists.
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
		// The result is the sign of B's distance minus A's, so the farther register sorts first
		// and equal distances compare as 0.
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
		// Fields are split on every colon, so values cannot hold one; a short line or a
		// non-numeric field throws, and unknown keys are ignored.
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
			"markerScale" -> markerScale = s[1].toFloat() * 0.1f
			"markerOnlyCurrent" -> showOnlyCurrentMarkers = s[1].toInt() > 0
			"markerValues" -> showValuesOnMarkers = s[1].toFloat()
			"markerSpacing" -> showMarkerSpacingIndicator = s[1].toInt() > 0
			"guiNames" -> guiShowGroupNames = s[1].toInt() > 0
			"guiBgOpacity" -> guiBackgroundOpacity = s[1].toFloat()
			"autoFit" -> autoFit.element = s[1].toInt() > 0
			"guiScale" -> {
				guiScale = s[1].toFloat()
				// The inverse is cached here, and a scale of 0 makes it Infinity.
				guiScaleInv = 1 / guiScale
			}
			"serialTrig" -> {
				// A flag above 0 sets the stop trigger, anything else sets the start trigger.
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
				// An existing group is reused so its registers stay attached; listing it in
				// groupsToKeep keeps it from being pruned.
				if (!groups.containsKey(currentGroup)) {
					addGroup(currentGroup)
				}
				groupsToKeep.add(currentGroup)
			}
			"col" -> {
				// Throws if the colour string does not parse, because get() is called on an empty
				// Optional.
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
				// The stored radius is one less than the file value, so 3 in the file becomes 2; a
				// line without this field gets 1.
				val rad = if (s.size > 11) {
					(s[11].toUShort() - 1u).toUShort()
				} else { 1u }
				// Later col, bPosX, bPosY, hidden, base and sepSize lines go to this register's
				// group until the next group line.
				currentGroup = group
				registerRegister_bwx3VIM(
					name,
					pos,
					bits,
					inverted,
					spacing,
					rad,
					true
				)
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
		// Extensions are fixed while matching, so this predicate must run only on entries that are
		// really being removed.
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
		// The limit of 2 keeps any colons inside the command text.
		val s = line.split(':', limit=2)
		when (s.first()) {
			"entry" -> {
				currentEntry.element = s[1]
				if (commandDeck.contains(currentEntry.element)) {
					duplicateNames.add(currentEntry.element)
					// The duplicate is always recorded, but when skipDupes is false its commands
					// are appended to the existing entry.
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
			// Names containing quotes are escaped and wrapped in quotes, and names that fail
			// validNameRegex are quoted as they are.
			builder.suggest("\"${f.name.replace("\"","\\\"")}\"")
		} else if (!validNameRegex.matches(f.name)) {
			builder.suggest("\"${f.name}\"")
		} else {
			builder.suggest(f.name)
		}
	}
}
