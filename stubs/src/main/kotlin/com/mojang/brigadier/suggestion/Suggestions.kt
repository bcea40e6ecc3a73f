// Stand-in for Brigadier's completions (the command library).
package com.mojang.brigadier.suggestion

import com.mojang.brigadier.CommandContext
import java.util.concurrent.CompletableFuture

class Suggestions(val list: List<String>)

/** Collects completions for the text of the line from start on */
class SuggestionsBuilder(input: String, start: Int) {
    val remaining: String = input.substring(start)
    val suggestions = mutableListOf<String>()
    fun suggest(text: String): SuggestionsBuilder { if (text != remaining) suggestions += text; return this }
    fun buildFuture(): CompletableFuture<Suggestions> = CompletableFuture.completedFuture(Suggestions(suggestions))
}

fun interface SuggestionProvider<S> {
    fun getSuggestions(context: CommandContext<S>, builder: SuggestionsBuilder): CompletableFuture<Suggestions>
}
