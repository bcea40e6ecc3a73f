package net.prisalin.ezregistergui

import com.mojang.brigadier.suggestion.SuggestionsBuilder
import java.io.File
import java.io.FileReader
import java.io.FileWriter
import java.nio.file.Files
import java.nio.file.Path
import java.util.LinkedHashMap
import java.util.LinkedList
import kotlin.jvm.internal.Ref
import net.fabricmc.api.ModInitializer
import net.fabricmc.loader.api.FabricLoader
import net.minecraft.class_2338
import net.minecraft.class_2382
import net.minecraft.class_5251
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class EZRegisterGUI : ModInitializer {
	companion object {
		private const val REGISTER_HORIZONTAL_SPACING: Int = 74
		private val logger: Logger = LoggerFactory.getLogger("ezregistergui")

		//  --- some gui data ---

		private var isEnabled: Boolean = false

		private var useBreakToSelect: Boolean = true
		private var useSelectMSB: Boolean = true

        private var guiScale: Float = 1.0F

		private var shouldAutoFitGui: Boolean = true
        private var autoFitMode: FitMode = FitMode.OLD_FIRST
        private var guiPaddingLeft: Int = 10
		private var guiPaddingTop: Int = 10
		private var guiPaddingRight: Int = 10
		private var guiPaddingBottom: Int = 10
		private var guiShowGroupNames: Boolean = true
		private var guiSpacingX: Int = 5
		private var guiSpacingY: Int = 10

        private var guiBackgroundOpacity: Float = 0.4F

		private var drawMarkers: Boolean = false

		private var markerScale: Float = 0.1F
		private var showOnlyCurrentMarkers: Boolean = false
		private var showValuesOnMarkers: Float = 0.0F
        private var showMarkerSpacingIndicator: Boolean = false

        private var isRepositioning: Boolean = false
		/**
		 * Triggers start with radix 0, which keeps them out of saved profiles until one is
		 * registered.
		 */
		private var serialTriggerStart: RegisterEntry = RegisterEntry(class_2338(0, 0, 0), 0, false, "", class_2382(0,-2,0), 0u)
        private var serialTriggerStop: RegisterEntry = RegisterEntry(class_2338(0, 0, 0), 0, false, "", class_2382(0,-2,0), 0u)
        private var isSelecting: Boolean = false
		private var selectedName: String = ""
		private var selectedProperties: RegisterEntry = RegisterEntry(class_2338(0, 0, 0), 8, false, "", class_2382(0,-2,0), 2u)
		private var templateProperties = RegisterEntry(class_2338(0, 0, 0), 8, false, "", class_2382(0,-2,0), 2u)

		//  --- registers, groups and command deck ---

        private val registeredRegisters = LinkedHashMap<String, RegisterEntry>()
		private val groups = LinkedHashMap<String, GroupEntry>()
        private var currentGroup: String = ""

		private val commandDeck = CommandDeck()

		//  --- misc ---

		private val profilesDirectory: File = File(FabricLoader.getInstance().configDir.toFile(), "ezregistergui")
		private lateinit var lastWorldAutoloaded: String
	}

    /* used to contain the numeric display variations */
	enum class DisplayMode {
		BINARY,
		TERNARY,
		QUATERNARY,
		QUINARY,
		SENARY,
		SEPTENARY,
		OCTAL,
		NONARY,

		DECIMAL,
		UNDECIMAL,
		DUODECIMAL,
		TRIDECIMAL,

		TETRADECIMAL,
		PENTADECIMAL,
		HEXADECIMAL,
		SIGNED_DECIMAL
	}

    private fun processRegisterCommand(regName: String, pos: class_2338, bitSize: Short, inverted: Boolean, spacing: class_2382, radix: UShort) {
        // Profile lines split their fields on ':', so a name containing it would break the saved
        // "reg:" line.
        if (regName.contains(':')) {
            sendChatMessage("§cInvalid character in register name: '§4:§c'")
            return;
        }
        // Only the low four bits of radix are used, holding the digit base minus one, so 0xF means
        // base 16.
        val requiredBits = requiredBitsExact((radix and 0xF.toUShort()).toUShort(), bitSize)
        // This only warns; the register is still created with the oversized width.
        if (requiredBits > 64u) {
            sendChatMessage("§cWarning! Specified number of $bitSize" +
                    " digits combined with radix of ${(radix and 0xF.toUShort()) + 1u} requires $requiredBits bits of memory which is higher than currently supported (64)");
        }
        isRepositioning = false
        if (useBreakToSelect) {
            isSelecting = true
            selectedName = regName
            selectedProperties = RegisterEntry(pos, bitSize, inverted, currentGroup, spacing, radix);
            sendChatMessage("Break block to register §b$regName")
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
	private fun processRepositionCommand(regName: String, pos: class_2338) {
		// Selecting and repositioning are exclusive; starting one cancels the other.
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
		val offset: class_2382 = pos.method_10059(entry.pos) ?: return

		for (data in registeredRegisters) {
			data.value.pos = data.value.pos.method_10081(offset)
		}
	}

	private fun registerRegister(name: String, pos: class_2338, bitSize: Short, inverted: Boolean,
                                 spacing: class_2382, radix: UShort, useRawPos: Boolean = false) {
        var _pos = pos;
        if (!useSelectMSB && !useRawPos) {
            // With least-significant selection the stored position is moved back to the most
            // significant digit. For example, 8 digits with spacing (0,-2,0) selected at y=50 are
            // stored at y=64.
            _pos = class_2338(pos.method_10263() - spacing.method_10263() * (bitSize - 1),
                            pos.method_10264() - spacing.method_10264() * (bitSize - 1),
                            pos.method_10260() - spacing.method_10260() * (bitSize - 1));
        }
        // A size below 1 marks a serial trigger, not a register. The name "stop" sets the stop
        // trigger and any other name sets the start trigger, and neither joins a group.
        if (bitSize < 1) {
            if (name == "stop") {
                serialTriggerStop = RegisterEntry(_pos, bitSize, inverted, "", spacing, radix)
            } else {
                serialTriggerStart = RegisterEntry(_pos, bitSize, inverted, "", spacing, radix)
            }
            return
        }
		// Re-registering an existing name calls fixExtensionsOnRemoval before the entry is
		// overwritten.
		if (registeredRegisters.containsKey(name)) {
			fixExtensionsOnRemoval(name)
		}

		registeredRegisters[name] = RegisterEntry(_pos, bitSize, inverted, currentGroup, spacing, radix)

		if (!groups.containsKey(currentGroup)) {
			addGroup(currentGroup)
		}
        // These minimum widths are reset on every registration, not only when the group is
        // created.
        groups[currentGroup]?.minBoxWidth = 69
		groups[currentGroup]?.minRegNameWidth = 10

		if (shouldAutoFitGui) {
            tryToFitGui();
		}
	}
	private fun addGroup(name: String) {
		// groups.size is read before the new group is inserted. Boxes step 74 across and wrap
		// every 401 pixels into 80-pixel rows. For example, the seventh group has 6*74=444, giving
		// x=10+43=53 and y=10+1*80=90.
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
		// The name may contain subdirectories, so parent folders are created first.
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
			// Marker scale is stored in units of 0.1, so the default 0.1 is written as 1.0.
			writer.write("markerScale:${markerScale / 0.1F}\n")
			writer.write("markerOnlyCurrent:${if (showOnlyCurrentMarkers) 1 else 0}\n")
			// Only whether the value is above zero is stored, as a 1/0 flag.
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
			for (e in registeredRegisters) {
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
		// The exact name is tried first, then the same name with ".profile" appended.
		if (proFile.isFile) {
			loadProfile(proFile, clearCurrent);
		} else {
			val proFile2: File = File(profilesDirectory, "$filePath.profile");
            loadProfile(proFile2, clearCurrent);
        }
    }
    private fun loadProfile(proFile: File, clearCurrent: Boolean) {
		// These are held in Ref boxes so the per-line loader can change them. The enabled state is
		// restored only after the whole file is read.
		val shouldEnable = Ref.BooleanRef()
		shouldEnable.element = isEnabled
		isEnabled = false

		// stays disabled while the profile is being loaded
		try {
			val reader = FileReader(proFile)

            val groupsToKeep = hashSetOf<String>()
			val regsToKeep = hashSetOf<String>()

			// Auto-fit is suspended during loading so the GUI is fitted once at the end, not after
			// every register line.
			val autoFit = Ref.BooleanRef()
			autoFit.element = shouldAutoFitGui
			shouldAutoFitGui = false

			reader.forEachLine { line ->
                loadProfileLine(shouldEnable, autoFit, groupsToKeep, regsToKeep, line);
            }
			shouldAutoFitGui = autoFit.element;

			// Only with clearCurrent are groups and registers matching the exclusion checks
			// dropped. Otherwise the file merges into the current state.
			if (clearCurrent) {
				groups.keys.removeIf { isGroupExcluded(groupsToKeep, it) };
				registeredRegisters.keys.removeIf { isRegisterExcluded(regsToKeep, it) };
			}

			if (shouldAutoFitGui) {
                tryToFitGui();
			}

			reader.close()
		} catch (e: Exception) {
			sendChatMessage("§cAn error has occurred")
			sendChatMessage(e.message?: "", "")
			lastWorldAutoloaded = "";
		}

		// This runs after the try block, so the enabled state is restored even when loading fails.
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
		// As with profiles, the exact name is tried before adding ".deck".
		val proFile: File = if (testFile.isFile) testFile else File(profilesDirectory, "$filePath.deck")
		val duplicateNames = LinkedList<String>()

		try {
			val currentEntry = Ref.ObjectRef<String>()
			currentEntry.element = ""
			val skip = Ref.BooleanRef()
			skip.element = true

			val reader = FileReader(proFile)

			reader.forEachLine { line ->
                loadDeckLine(currentEntry, duplicateNames, skip, skipDupes, line);
            }

			reader.close()
			// Duplicates are only reported; whether they were loaded depends on skipDupes.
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
		// A missing default profile is created from the current settings. An existing one is
		// merged without clearing.
		if (!proFile.isFile) {
			logger.info("Attempting to create the default profile")
			saveProfile(proFile)
		} else {
			loadProfile(proFile, false)
		}
	}
	private fun suggestFiles(builder: SuggestionsBuilder, suffix: String) {
		// No suggestions are offered until the profiles folder exists.
		if (profilesDirectory.isDirectory) {
			Files.list(profilesDirectory.toPath()).filter {
				f: Path -> suggestFile(suffix, f)
			}.forEach {
				f -> addSuggestion(builder, f)
			}
		}
	}
}
