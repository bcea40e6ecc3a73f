package net.prisalin.ezregistergui

import java.io.File
import java.io.FileReader
import java.io.FileWriter
import java.util.LinkedHashMap
import kotlin.io.forEachLine
import kotlin.jvm.internal.Ref
import kotlin.math.max

import net.fabricmc.api.ModInitializer
import net.fabricmc.loader.api.FabricLoader
import net.minecraft.class_2338
import net.minecraft.class_2382

import org.slf4j.LoggerFactory

object EZRegisterGUI : ModInitializer {

	private val logger = LoggerFactory.getLogger("ezregistergui")

	private val registeredRegisters = LinkedHashMap<String, RegisterEntry>()
	private val groups = LinkedHashMap<String, GroupEntry>()
	private var currentGroup = ""

	// Naming modes for stacked registers
	private val stackNamingModes = arrayOf("decimal","decimalPadded","hexadecimal","hexadecimalUpper","hexadecimalPadded","hexadecimalUpperPadded","alphabetical","alphabeticalUpper")

	private val profilesDirectory = File(FabricLoader.getInstance().configDir.toFile(), "ezregistergui")

	// World identifier to autoload profile
	private val defaultWorldAutoload = LinkedHashMap<String, String>()
	private var lastWorldAutoloaded = ""

    // the ISA tree
    private lateinit var isaTree: IsaNode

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
		// Bit 0x1000 of radix marks an appended register. It is copied only along with its owner,
		// whose name it holds in group.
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
					// In hex modes trailing a-f letters count as digits, so a name like "abc" is
					// read whole as 0xabc, leaving an empty prefix.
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
		// With "r07", amount 5 and decimalPadded, the offset is 7 and padding is 2. Since 12 also
		// has 2 digits, the copies are r08 to r12.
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
		// Saved so the creation pass regenerates exactly the suffixes the check pass tested.
		val indexOffsetStart = indexOffset
		// Check for name collisions before creating anything
		repeat(amount) { n ->
			val i = n + 1
			// Incremented before use, so the first copy never reuses the source's own number.
			indexOffset++
			val suffix = if (naming.startsWith("alphabetical")) {
				indexOffset %= -24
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
				indexOffset %= -24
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
			// i starts at 1, so with spacingX 2 the copies sit at +2, +4 and +6 from the source.
			val pos = regEntry.pos.method_10069(spacingX * i, spacingY * i, spacingZ * i).method_10081(stagger)
			registerRegister(name, pos, regEntry.bitSize, regEntry.inverted, regEntry.spacing, regEntry.radix, true)
			extensions.forEach {
				val extPos = it.value.pos.method_10069(spacingX * i, spacingY * i, spacingZ * i).method_10081(stagger)
				val extName = "${it.key}$suffix"
				registerRegister(extName, extPos, it.value.bitSize, it.value.inverted, it.value.spacing, it.value.radix, true)
				// The copied extension must point at the new copy, not the source, since group is
				// what links it to its owner.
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
			// Only the low 32 bits of the value reach the tree. Any exception while walking it
			// becomes a message instead.
			isaTree.run(value.toInt())
		} catch (e: Exception) {
			"§cParse error"
		}
	}

	private fun parseIsaTreeFile(filePath: String) {
		val file = File(profilesDirectory, filePath)
		val lastNode = Ref.ObjectRef<IsaNode>().apply { element = isaTree }
		var remainingChildrenCount = 0
		var currentLine = 0
		try {
			FileReader(file).forEachLine { line ->
				if (line.startsWith("#") || line == "") return@forEachLine

				// A line containing '-' is a leaf: the number before the first '-' is its key in
				// the current node, and the last character is its value.
				if ("-" in line) {
					val currentBitGroupSize = line.substring(0, line.indexOfFirst { it == '-' }).toInt()
					(lastNode.element as? IsaNode.Node)?.children?.set(currentBitGroupSize, IsaNode.Leaf(line.last()))
				} else {
					// is a Node
					val bitGroup = line.substring(0, line.indexOfFirst { it == ':' }).toInt()
					// A node line without ',' makes substring throw, which ends the whole load in
					// the catch below.
					val children = line.substring(line.indexOfFirst { it == ':' } + 1, line.indexOfFirst { it == ',' }).toInt()
					val node = (lastNode.element as? IsaNode.Node)
					val child = IsaNode.Node()
					val remainingLastNode = lastNode.element
					lastNode.element = child
					node?.children?.set(bitGroup, child)
					if (children > 0) {
						remainingChildrenCount = children
						lastNode.element.also { if (remainingLastNode is IsaNode.Node) node?.children?.set(bitGroup, remainingLastNode) }
					} else {
						var remainingValue = children
						when (remainingValue) {
							0 -> {
								lastNode.element = node
							}
							-1 -> {
								// end of family
								var node = node
								while (remainingChildrenCount == ++remainingValue) {
									node = node?.children?.get(-1) as IsaNode.Node
								}
								lastNode.element = node!!.children[-1]!!
							}
							else -> {
								node?.children?.set(children, null)
								sendChatMessage("ISA parsing error on line " + currentLine)
							}
						}
					}
				}
				// Comment and blank lines return early, so reported line numbers count only
				// content lines.
				currentLine++
			}
		}
		catch (e: Exception) {
			sendChatMessage("§cError while parsing ISA file at line $currentLine")
			return;
		}
		sendChatMessage("Loaded §b$filePath§f successfully")
	}

	// Keep appended registers attached to their owner when it is renamed or removed
	private fun fixExtensionsAfterRenaming(oldName: String, newName: String) {
		// Requires the register to be stored under its new name already.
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
			// Removing through entries deletes from the map itself, so every extension goes with
			// its owner.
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
			// Bits 4 to 11 of the owner's radix hold the combined width. For radix 0x2105 the
			// width is 16; removing an 8-bit extension leaves 8, written back as (8 shl 4) or
			// 0x2005, giving 0x2085.
			val width = ((owner.radix.toInt() and 0xffff).shr(4) and 0xff).toShort()
			newRadix = newRadix and 0xf00fu // old width
			val newWidth = width - reg.bitSize
			// When the remaining width equals the owner's own bitSize, no extensions are left, so
			// only the low nibble is kept and the 0x2000 flag is cleared.
			if (newWidth.toShort() == owner.bitSize) { owner.radix = owner.radix and 0x000fu } else
			{ owner.radix = (newWidth.toInt() shl 4).toUShort() or newRadix }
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
		// A missing file is created empty, and nothing is loaded this time.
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
		var index = 0
		try {
			FileReader(file).forEachLine { line ->
				if (index++ % 2 == 0) {
					currentWorld.element = line.trim()
				}
				else {
					defaultWorldAutoload[currentWorld.element] = line.trim()
				}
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
			// The file is rewritten whole. The current world is written last, so its old entry is
			// replaced, not duplicated.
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

}
