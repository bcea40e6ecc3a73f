// Stand-in for Brigadier's argument types (the command library): string (one word or quoted),
// greedy string, integer and float with bounds, and bool.
package com.mojang.brigadier.arguments

import com.mojang.brigadier.CommandContext
import com.mojang.brigadier.StringReader
import com.mojang.brigadier.exceptions.CommandSyntaxException

interface ArgumentType<T> {
    fun parse(reader: StringReader?): T
}

class StringArgumentType private constructor(private val greedy: Boolean) : ArgumentType<String> {
    override fun parse(reader: StringReader?): String =
        if (greedy) reader!!.getRemaining().also { reader.cursor = reader.string.length } else reader!!.readString()

    companion object {
        @JvmStatic fun string() = StringArgumentType(false)
        @JvmStatic fun greedyString() = StringArgumentType(true)
        @JvmStatic fun getString(context: CommandContext<*>, name: String) = context.getArgument(name, String::class.java)
    }
}

/** A number read from the line and checked against its bounds */
abstract class BoundedArgumentType<T : Comparable<T>>(private val min: T, private val max: T, private val kind: String,
                                                       private val read: (StringReader) -> T) : ArgumentType<T> {
    override fun parse(reader: StringReader?): T {
        val value = read(reader!!)
        if (value < min) throw CommandSyntaxException("$kind must not be less than $min, found $value")
        if (value > max) throw CommandSyntaxException("$kind must not be more than $max, found $value")
        return value
    }
}

class IntegerArgumentType private constructor(min: Int, max: Int) : BoundedArgumentType<Int>(min, max, "Integer", StringReader::readInt) {
    companion object {
        @JvmStatic fun integer(min: Int = Int.MIN_VALUE, max: Int = Int.MAX_VALUE) = IntegerArgumentType(min, max)
        @JvmStatic fun getInteger(context: CommandContext<*>, name: String) = context.getArgument(name, Int::class.java)
    }
}

class FloatArgumentType private constructor(min: Float, max: Float) : BoundedArgumentType<Float>(min, max, "Float", StringReader::readFloat) {
    companion object {
        @JvmStatic fun floatArg(min: Float, max: Float) = FloatArgumentType(min, max)
        @JvmStatic fun getFloat(context: CommandContext<*>, name: String) = context.getArgument(name, Float::class.java)
    }
}

/**
 * Gives no completions of its own, where Brigadier's bool type suggests true and false without any
 * suggests() provider.
 */
class BoolArgumentType private constructor() : ArgumentType<Boolean> {
    override fun parse(reader: StringReader?) = reader!!.readBoolean()

    companion object {
        @JvmStatic fun bool() = BoolArgumentType()
        @JvmStatic fun getBool(context: CommandContext<*>, name: String) = context.getArgument(name, Boolean::class.java)
    }
}
