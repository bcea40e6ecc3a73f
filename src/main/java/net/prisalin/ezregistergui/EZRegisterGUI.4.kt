package net.prisalin.ezregistergui

import kotlin.math.ceil
import kotlin.math.log
import net.fabricmc.api.ModInitializer
import net.minecraft.class_2338
import net.minecraft.class_2382

class EZRegisterGUI : ModInitializer {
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

	enum class FitMode {
		OLD_FIRST, // insertion order
		NEW_FIRST, // reverse insertion order
		WIDE_FIRST, // widest boxes first
		TALL_FIRST, // tallest boxes first
		TIGHT, // packs boxes along the lowest front line
	}

	companion object {
		private var guiScaleInv = 1f // used for auto-fitting
		private var autoFitMode = FitMode.OLD_FIRST
		private var guiPaddingLeft = 10
		private var guiPaddingTop = 10
		private var guiPaddingRight = 10
		private var guiSpacingX = 5
		private var guiSpacingY = 10
		private var guiWindowScaledWidth = 0
		private var templateProperties: RegisterEntry = RegisterEntry(
			class_2338(0, 0, 0),
			8,
			false,
			"",
			class_2382(0, -2, 0),
			2u,
			0L,
			64,
		)

		internal val registeredRegisters = LinkedHashMap<String, RegisterEntry>()
		private val groups = LinkedHashMap<String, GroupEntry>() // group name to data
	}

	private fun parseBase(s: String): DisplayMode {
		// Matching ignores case, and unrecognised input falls back to DECIMAL.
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
		val it = ((if (sorted.size < 3) sorted.size + 1 else (sorted.size / 0.75f + 1.0f).toInt()).coerceAtLeast(16)).let { capacity -> sorted.associateTo(LinkedHashMap(capacity)) {
			it.first to it.second
		} }
		fitLoopBase(it)
	}
	private fun fitTallFirst() {
		// sort by rowcount descending
		val sorted = groups.filterValues { !it.hidden }
			.toList()
			.sortedByDescending { (gn, _) -> registeredRegisters.values.count { it.group == gn } }

		// back to a map
		val it = ((if (sorted.size < 3) sorted.size + 1 else (sorted.size / 0.75f + 1.0f).toInt()).coerceAtLeast(16)).let { capacity -> sorted.associateTo(LinkedHashMap(capacity)) {
			it.first to it.second
		} }
		fitLoopBase(it)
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

					// Removal finds the array by identity. This is fine while looping because
					// placements is a separate sorted copy, and the loop breaks right after.
					lineSegments.remove(segment) // we need to split the previous segment

					if (newSegStart < newSegEnd) lineSegments.add(intArrayOf(newSegStart, newSegEnd, newSegHeight)) // want the line to have free space left

					// determine the rowcount of the new box
					val thisGroupRegs = registeredRegisters.filterValues { it.group == gn }
					// Box height is 10 per register in the group, plus 3, plus the vertical
					// spacing. With 4 registers and the default spacing this is 40 + 3 + 10 = 53.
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
			// A box that fits no segment keeps its previous position and leaves the front line
			// unchanged.
			if (placed) {
				// optimize the list by merging segments which correspond to duplicate height (y) and are horizontally sharing the same x endpoint.
				lineSegments = lineSegments.fold(mutableListOf()) { acc, segment ->
					if (acc.isNotEmpty() && acc.last()[2] == segment[2] && acc.last()[1] == segment[0]) {
						// This widens the last kept array in place. Only neighbours in list order
						// with equal y, where one ends exactly where the next starts, are merged.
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
			// The box that overflows the scaled window width is moved to the start of a new row.
			if (guiPaddingLeft + lineLength + guiPaddingRight > guiWindowScaledWidth * guiScaleInv) {
				// start a new row below the tallest box of the current one
				lineLength = g.minBoxWidth + guiSpacingX
				// The new row starts below the tallest box of the finished row. This box's height
				// then starts the new row's maximum.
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
		// The § formatting codes colour the three spacing components, and §f switches back to
		// white for the radix.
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
			// Any radix outside 2..16 also maps to 1 bit.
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
			// For radix 2 this is ceil(bitSize / 4), so 8 bits give 2 and 0 bits give 0. Radix 4
			// gives ceil(bitSize / 2).
			2 -> ((bitSize - 1) shr 2) + 1
			// The other radices use floor(bitSize × factor) + 1. For example, radix 10 with 8 bits
			// gives floor(6.64) + 1 = 7.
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





}
