package net.prisalin.ezregistergui

import com.mojang.brigadier.StringReader
import com.mojang.brigadier.arguments.ArgumentType
import com.mojang.brigadier.exceptions.CommandSyntaxException
import java.util.Locale
import net.fabricmc.api.ModInitializer
import net.minecraft.class_2338
import net.minecraft.class_2382
import net.minecraft.class_5251

@Suppress("Unused")
class EZRegisterGUI : ModInitializer {
	companion object {
		const val MOD_ID = "ezregistergui"
		
		private const val DEBUG_MODE:    Boolean = false
		private const val CONSIDER_TWOS: Boolean = true
		
		private var isaArgumentSeparator:   String = " "
		private var isaRegisterDecorator:   String = "%"
		private var isaImmediateDecorator:  String = "#"
		
		/**
		 * Sets size low bits, then shifts them up by top; bits pushed past bit 31 are lost. For
		 * example, matchBitMask(4, 8) = 0xF00.
		 */
		fun matchBitMask(size: Int, top: Int = 31) : Int = ((1 shl size) - 1) shl top
		/**
		 * The shift is done on UInt before widening to ULong. For example, maxVal(8) = 255.
		 */
		fun maxVal(size: Int) : ULong = (1u shl size).toULong() - 1uL
	}
	override fun onInitialize() {
	}

	@Suppress("Unused")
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

	@Suppress("Unused") 
	class DisplayModeArgument : ArgumentType<DisplayMode> {
		@Suppress("Unused")
		override fun parse(reader: StringReader?) : DisplayMode {
			return  try {
				// Matching ignores case under Locale.ROOT. A null reader, an unknown word or a
				// failing read all end as the same "Invalid mode" syntax error.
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

	
	@Suppress("Unused")
	enum class FitMode {
		OLD_FIRST, // 0
		NEW_FIRST, // 1
		WIDE_FIRST, // 2
		TALL_FIRST, // 3
		TIGHT      // 4
	}
	
	class FitModeArgument : ArgumentType<FitMode> {
		companion object {
			/**
			 * Case-sensitive, and it also accepts enum names. Unlike parse, unknown text falls
			 * back to OLD_FIRST instead of failing.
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


	data class RegisterEntry (
		var pos: class_2338,
		val bitSize: Short,
		val inverted: Boolean,
		var group: String,
		val spacing: class_2382,
		var radix: UShort,
		var value: ULong = 0u,
	)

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

	private class IsaNode (
		val bitStart: Int,
		val bitEnd  : Int,
		val layout  : Char,
		val name    : String = "",
		){
		val children = mutableListOf<IsaNode>()
		
		
		/**
		 * The field is bits bitStart down to bitEnd, inclusive. For example, bitStart 7 and bitEnd
		 * 4 on 0xAB give 10. A blank layout uses that value as a child index, so the children must
		 * cover every value the field can take.
		 */
		fun run(inputVal: Int): String {
			// Checked before field extraction, so '-' leaves need no meaningful bit range.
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
					// No separator after an 'O' child, because its open bracket is closed by the
					// next 'o' child. This yields "[%3]" or "[%3 + 4]".
					children.forEach {output += it.run(inputVal)+if(it==children.last()||it.layout=='O') "" else isaArgumentSeparator}
					return output
				}
			}
		}
	}


}
