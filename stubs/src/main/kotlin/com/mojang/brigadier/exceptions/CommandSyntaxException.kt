// Stand-in for Brigadier's command syntax errors (the command library).
package com.mojang.brigadier.exceptions

class CommandSyntaxException(message: String) : Exception(message) {
    class DynamicCommandExceptionType(private val format: (Any) -> String) {
        fun create(arg: Any) = CommandSyntaxException(format(arg))
    }

    class BuiltInExceptionProvider {
        private val parseException = DynamicCommandExceptionType { "Could not parse command: $it" }
        fun dispatcherParseException() = parseException
    }

    companion object { @JvmField val BUILT_IN_EXCEPTIONS = BuiltInExceptionProvider() }
}
