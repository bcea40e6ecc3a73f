// Stand-in for Brigadier (the command library), written from the mod's calls: a small working
// dispatcher with literal and argument nodes, parsing, execution and completions.
package com.mojang.brigadier

import com.mojang.brigadier.arguments.ArgumentType
import com.mojang.brigadier.exceptions.CommandSyntaxException
import com.mojang.brigadier.suggestion.SuggestionProvider
import com.mojang.brigadier.suggestion.SuggestionsBuilder

/** Reads words, quoted strings and numbers from a command line */
class StringReader(val string: String) {
    var cursor = 0
    fun canRead() = cursor < string.length
    fun peek() = string[cursor]
    fun getRemaining() = string.substring(cursor)

    fun readUnquotedString(): String {
        val start = cursor
        // Accepts any Unicode letter or digit, where Brigadier's unquoted strings allow only ASCII
        // letters and digits besides _ - . +.
        while (canRead() && (peek().isLetterOrDigit() || peek() in "_-.+")) cursor++
        return string.substring(start, cursor)
    }

    fun readString(): String {
        if (!canRead() || (peek() != '"' && peek() != '\'')) return readUnquotedString()
        val quote = string[cursor++]
        val out = StringBuilder()
        while (canRead()) {
            val c = string[cursor++]
            // Keeps any character that follows a backslash, where Brigadier lets a backslash
            // escape only the quote character or another backslash and throws on anything else.
            if (c == '\\' && canRead()) out.append(string[cursor++])
            else if (c == quote) return out.toString()
            else out.append(c)
        }
        throw CommandSyntaxException("Unclosed quoted string")
    }

    private fun readNumber(kind: String): String {
        val start = cursor
        while (canRead() && (peek().isDigit() || peek() in "-.")) cursor++
        if (start == cursor) throw CommandSyntaxException("Expected $kind")
        return string.substring(start, cursor)
    }

    fun readInt() = readNumber("integer").let { it.toIntOrNull() ?: throw CommandSyntaxException("Invalid integer '$it'") }
    fun readFloat() = readNumber("float").let { it.toFloatOrNull() ?: throw CommandSyntaxException("Invalid float '$it'") }

    /**
     * Takes only an unquoted word, where Brigadier reads a boolean with its quoted-or-unquoted
     * string reader and reports an empty word as a missing bool.
     */
    fun readBoolean() = when (val s = readUnquotedString()) {
        "true" -> true
        "false" -> false
        else -> throw CommandSyntaxException("Invalid bool, expected true or false but found '$s'")
    }
}

fun interface Command<S> { fun run(context: CommandContext<S>): Int }

class CommandContext<S>(val source: S, val arguments: Map<String, Any?>) {
    /**
     * The class argument is ignored and the value is cast unchecked, where Brigadier throws when
     * the stored argument has another type.
     */
    @Suppress("UNCHECKED_CAST")
    fun <V> getArgument(name: String, clazz: Class<V>): V =
        if (name in arguments) arguments[name] as V else throw IllegalArgumentException("No such argument '$name' exists on this command")
}

open class CommandNode<S>(val name: String, val command: Command<S>?, val children: MutableList<CommandNode<S>>)

class ArgumentCommandNode<S, T>(name: String, command: Command<S>?, children: MutableList<CommandNode<S>>,
                                val type: ArgumentType<T>, val suggestions: SuggestionProvider<S>?) : CommandNode<S>(name, command, children)

@Suppress("UNCHECKED_CAST")
abstract class ArgumentBuilder<S, B : ArgumentBuilder<S, B>> {
    protected val arguments = mutableListOf<CommandNode<S>>()
    protected var command: Command<S>? = null
    fun then(argument: ArgumentBuilder<S, *>): B { arguments += argument.build(); return this as B }
    fun executes(command: Command<S>): B { this.command = command; return this as B }
    abstract fun build(): CommandNode<S>
}

class LiteralArgumentBuilder<S>(private val literal: String) : ArgumentBuilder<S, LiteralArgumentBuilder<S>>() {
    override fun build() = CommandNode(literal, command, arguments)
}

class RequiredArgumentBuilder<S, T>(private val name: String, private val type: ArgumentType<T>) :
    ArgumentBuilder<S, RequiredArgumentBuilder<S, T>>() {
    private var provider: SuggestionProvider<S>? = null
    fun suggests(provider: SuggestionProvider<S>): RequiredArgumentBuilder<S, T> { this.provider = provider; return this }
    override fun build() = ArgumentCommandNode(name, command, arguments, type, provider)
}

class CommandDispatcher<S> {
    private val root = CommandNode<S>("", null, mutableListOf())

    fun register(command: LiteralArgumentBuilder<S>): CommandNode<S> {
        val node = command.build()
        // Drops any earlier root node of the same name, where Brigadier merges the new node's
        // command and children into the existing one.
        root.children.removeIf { it.name == node.name }
        root.children += node
        return node
    }

    fun hasRoot(name: String) = root.children.any { it.name == name }

    /** The children worth trying at the reader: only a literal when the next word names one */
    private fun candidates(node: CommandNode<S>, reader: StringReader): List<CommandNode<S>> {
        val word = reader.getRemaining().substringBefore(' ')
        return node.children.filter { it !is ArgumentCommandNode<*, *> && it.name == word }.ifEmpty {
            node.children.filter { it is ArgumentCommandNode<*, *> }
        }
    }

    private fun parseChild(child: CommandNode<S>, reader: StringReader, args: MutableMap<String, Any?>) {
        if (child is ArgumentCommandNode<S, *>) args[child.name] = child.type.parse(reader)
        else reader.cursor += child.name.length
        if (reader.canRead() && reader.peek() != ' ') throw CommandSyntaxException("Expected whitespace to end one argument, but found trailing data")
    }

    /** Parses the rest of the line below node; returns the command to run, or throws the first error met */
    private fun parse(node: CommandNode<S>, reader: StringReader, args: MutableMap<String, Any?>): Command<S> {
        if (!reader.canRead()) return node.command ?: throw CommandSyntaxException("Unknown or incomplete command")
        reader.cursor++
        val start = reader.cursor
        var error: CommandSyntaxException? = null
        for (child in candidates(node, reader)) {
            val tried = HashMap(args)
            try {
                parseChild(child, reader, tried)
                val command = parse(child, reader, tried)
                args.putAll(tried)
                return command
            } catch (e: CommandSyntaxException) {
                error = error ?: e
                reader.cursor = start
            }
        }
        throw error ?: CommandSyntaxException("Incorrect argument for command")
    }

    fun execute(input: String, source: S): Int {
        val args = HashMap<String, Any?>()
        val command = parse(root, StringReader(" $input"), args)
        return command.run(CommandContext(source, args))
    }

    /** Completions for the last word of a partial line, sorted as Brigadier sorts them */
    fun complete(input: String, source: S): List<String> {
        val out = sortedSetOf<String>(String.CASE_INSENSITIVE_ORDER)
        complete(root, StringReader(" $input"), HashMap(), source, out)
        return out.toList()
    }

    private fun complete(node: CommandNode<S>, reader: StringReader, args: HashMap<String, Any?>, source: S, out: MutableSet<String>) {
        if (!reader.canRead()) return
        reader.cursor++
        val start = reader.cursor
        val rest = reader.getRemaining()
        val word = rest.substringBefore(' ')
        for (child in node.children) {
            reader.cursor = start
            val tried = HashMap(args)
            val isArgument = child is ArgumentCommandNode<S, *>
            if (isArgument || (word == child.name && word.length < rest.length)) try {
                parseChild(child, reader, tried)
                if (reader.canRead()) { complete(child, reader, tried, source, out); continue }
            } catch (_: Exception) {
            }
            if (child is ArgumentCommandNode<S, *>) {
                val builder = SuggestionsBuilder(reader.string, start)
                child.suggestions?.getSuggestions(CommandContext(source, tried), builder)
                out += builder.suggestions
            } else if (child.name.startsWith(rest, ignoreCase = true) && child.name != rest) out += child.name
        }
    }
}
