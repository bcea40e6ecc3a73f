package net.prisalin.ezregistergui

import net.fabricmc.api.ModInitializer
import net.minecraft.class_1937
import net.minecraft.class_2338
import net.minecraft.class_2382
import net.minecraft.class_2561
import net.minecraft.class_2680
import net.minecraft.class_2741
import net.minecraft.class_310

class EZRegisterGUI : ModInitializer {

    private companion object {
        val MC: class_310 = class_310.method_1551()

        // Serial Trigger Stuff
        var isSerialPaused = false
        /**
         * Radix 0 leaves both triggers disabled until they are set.
         */
        var serialTriggerStart = RegisterEntry(class_2338(0, 0, 0), 0u, false, "", class_2382(0, -2, 0), 0u)
        var serialTriggerStop = RegisterEntry(class_2338(0, 0, 0), 0u, false, "", class_2382(0, -2, 0), 0u)
    }

    // HUD stuff------------------------------------------------------------------------------------------------------------------------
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

    private fun valueFormatted(value: ULong, base: DisplayMode, bitSize: UShort, radix: UShort): String {
        return when (base) {
            // Only binary and hexadecimal are zero-padded to the register width; the other bases
            // show no leading zeros.
            DisplayMode.BINARY -> value.toString(2).padStart((bitSize * radixToNumBits(radix)).toInt(), '0')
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

    private fun stringComplement(value: ULong, bitSize: UShort, radix: UShort): String {
        if (value == 0uL) return "0"

        // ULong multiplication wraps, so when max is exactly 2^64 it becomes 0 and max - value
        // still gives the right complement.
        var max = 1uL
        repeat(bitSize.toInt()) {
            max *= radix
        }
        val complement = (max - value.toULong())

        // A value counts as negative when its complement is no larger. With radix 2 and bitSize 4,
        // max is 16, so 12 gives "-4", 8 gives "-8" and 7 stays "7".
        return when (complement <= value) {
            true -> "-$complement"
            false -> "$value"
        }
    }

    private fun stringValue(value: ULong, base: DisplayMode, bitWidth: UShort, radix: UShort, separatorSize: Int): String {
        // the low nibble holds radix - 1; with extensions, bits 4-11 hold the bit size
        val hackedRadix = ((radix and 0x000Fu) + 1u).toUShort()
        // With the extension bit, radix 0x2041 gives hackedRadix 2 and bitSize 4.
        val bitSize = if (hasExtensions(radix)) ((radix.toUInt() and 0x0FF0u) shr 4).toUShort() else bitWidth
        // The prefix sits outside the formatted digits, so it is neither uppercased nor split by
        // separators.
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

    /**
     * Returns radix^bitSize, wrapping on overflow; bitSize 0 gives 1. For radix 3 and bitSize 5:
     * accum 3, b 9, k 2; then accum 3, b 81, k 1; result 81 * 3 = 243.
     */
    private fun getMaxValue(radix : UShort, bitSize : UShort) : ULong{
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
        // Any exception is discarded, so sending a message never interrupts the caller.
        try { MC.field_1705.method_1743().method_1812(class_2561.method_30163(prefix + color + message)) } catch (e: Exception) { }
    }

    private fun sendOverlayMessage(message: String, prefix: String = "§6[EZ] ", color: String = "§f"){
        try { MC.field_1724?.method_7353(class_2561.method_30163(prefix + color + message), true) } catch (e: Exception) { }
    }

    private inline fun getActiveValue(blockState: class_2680, radix: UInt): UInt{
        val litProp = blockState.method_28500(class_2741.field_12548)
        val powerProp = blockState.method_28500(class_2741.field_12511)
        val poweredProp = blockState.method_28500(class_2741.field_12484)

        // The result is always within 0..radix. Lit is checked first, so a lit block's power level
        // is never read.
        return when {
            // a lit block counts as fully active
            litProp.isPresent -> if (litProp.get() as Boolean) radix else 0u
            else -> when {
                // otherwise use the power level, capped at the radix
                powerProp.isPresent -> minOf((powerProp.get() as Int).toUInt(), radix)
                else -> when {
                    // fall back to the powered flag
                    poweredProp.isPresent -> if (poweredProp.get() as Boolean) radix else 0u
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
}
