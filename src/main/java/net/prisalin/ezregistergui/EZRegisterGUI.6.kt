package net.prisalin.ezregistergui

import java.util.LinkedHashMap
import java.util.LinkedList
import kotlin.jvm.optionals.getOrNull
import kotlin.math.min

import net.fabricmc.api.ModInitializer
import net.minecraft.class_1937
import net.minecraft.class_2246
import net.minecraft.class_2350
import net.minecraft.class_2382
import net.minecraft.class_2741
import net.minecraft.class_310

object EZRegisterGUI : ModInitializer {

    private val MC = class_310.method_1551()

    private var isSerialPaused = false

    @JvmField internal val registeredRegisters = LinkedHashMap<String, RegisterEntry>()

    private val safeExecutionCommandsQueue = LinkedList<String>()

    val stackNamingModes: Array<String>

    private fun updateRegisterValues(world: class_1937) {
        handleSerialTriggers(world)

        for ((regName, regEntry) in registeredRegisters) {
            val regPos = regEntry.pos
            var offset: class_2382
            var currentValue = 0uL
            // Low nibble is the digit radix; the upper bits hold serial timing or the append flag
            val radix = (regEntry.radix.toUShort() and 15U).toUInt().toUShort()

            if (regEntry.radix > 15U && regEntry.radix < 4096U) {
                // Tickable register
                if (!isSerialPaused) {
                    // Radix packs the low nibble as the digit radix, bits 4-7 as the repeat period
                    // and bits 8-11 as the countdown; for example 0x235 gives base 6, period 3 and
                    // tick 2.
                    var currentTick = regEntry.radix.toUInt() shr 8
                    val repeatPeriod = (regEntry.radix.toUInt() shr 4) and 15U

                    // A sample is taken only when the countdown hits zero and is then reloaded
                    // with the period, so one digit is read every period+1 updates.
                    if (currentTick == 0U) {
                        currentTick = repeatPeriod
                        // Create increment
                        val forwardState = world.method_8320(regPos)
                        val forwardPowerInt = (radix).toInt()
                        // A boolean property reads as the full digit or zero, and an integer
                        // property is capped at the radix; blocks with neither read as zero.
                        val forwardPower = forwardState.method_28500(class_2741.field_12548).getOrNull()?.let { if (it) forwardPowerInt else 0 }
                            ?: forwardState.method_28500(class_2741.field_12511).getOrNull()?.let { min(it, forwardPowerInt) }
                            ?: forwardState.method_28500(class_2741.field_12484).getOrNull()?.let { if (it) forwardPowerInt else 0 }
                            ?: 0
                        val maxNumericValue = getMaxValue((radix + 1U).toUShort(), regEntry.bitSize)
                        // This shifts the stored digits up one place before the new digit is
                        // added, so in base 2 a value of 5 becomes 10 plus the sampled bit.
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
                var radixName = 1U
                for (i in 0 until regEntry.bitSize.toInt()) {
                    offset = regEntry.spacing.method_35862(i)
                    val readPos = regPos.method_10081(offset)
                    val state = world.method_8320(readPos)
                    var outputPower = (radix).toInt()

                    outputPower = state.method_28500(class_2741.field_12548).getOrNull()?.let { if (it) outputPower else 0 }
                        ?: state.method_28500(class_2741.field_12511).getOrNull()?.let { min(it, outputPower) }
                        ?: state.method_28500(class_2741.field_12484).getOrNull()?.let { if (it) outputPower else 0 }
                        ?: 0

                    // This ends as (radix+1)^bitSize, for example 16 for four binary digits, which
                    // is the factor the group value is shifted by when appending.
                    radixName *= ((radix).toUInt() + 1U)
                    currentValue *= (radix).toULong() + 1UL
                    // When inverted, a digit reads as radix minus the power, so full power reads
                    // as zero.
                    currentValue += (if (regEntry.inverted) radix.toInt() - outputPower else outputPower).toULong()
                }

                regEntry.value = currentValue
                if ((regEntry.radix and 4096U) > 0U /* Appended to its group */) {
                    // This only works if the group entry comes earlier in the map's insertion
                    // order; otherwise its own pass overwrites the appended value. A missing group
                    // is ignored.
                    registeredRegisters[regEntry.group]?.let { it.value *= radixName.toULong() }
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

            // Blocks with none of the three properties are left as they are.
            if (newState != null) world.method_8501(writePos, newState)
        }
    }

    private fun handleSetMultiplayer(reg: RegisterEntry, value: Int, world: class_1937): Boolean {
        val regPos = reg.pos

        for (i in 0 until reg.bitSize.toInt()) {
            val offset = reg.spacing.method_35862(i)
            val writePos = regPos.method_10081(offset)
            val state = world.method_8320(writePos)
            // Every position is checked before anything is queued, so a rejected register leaves
            // the queue unchanged.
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
            // This is the distance to the last bit, for example 14 for 8 bits; start is the
            // coordinate of that far end.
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
        // Bits above bitSize are dropped, so value 21 in a 4-bit register becomes 5.
        val maskedValue = value.toLong() and ((1L shl reg.bitSize.toInt()) - 1L)
        // Select the register, reset its repeaters, then power the repeaters of the set bits
        safeExecutionCommandsQueue.addLast("/pos ${regPos.method_10263()},${regPos.method_10264()},${regPos.method_10260()} ${regPos.method_10263() - xOff},${regPos.method_10264() - yOff},${regPos.method_10260() - zOff}")
        // Every repeater is first put into the unset state, so the next command only has to turn
        // on the set bits.
        safeExecutionCommandsQueue.addLast("/re repeater[locked=${lockedState}] ^repeater[powered=${reg.inverted}]")
        // y_ is the bit index counted from the far end, so the bit at regPos is the most
        // significant, matching the read order. The rint check skips positions between the bits.
        safeExecutionCommandsQueue.addLast("/g -r repeater[locked=${lockedState},powered=${!reg.inverted},delay=${delay},facing=${facing}] v=$maskedValue;y_=($direction-(${start}))/2; return rint(y_)-y_==0 && (v>>y_)%2")

        // True only means the commands were queued, not that they have run.
        return true
    }
}
