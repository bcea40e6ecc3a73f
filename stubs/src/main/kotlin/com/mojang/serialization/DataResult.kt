// Stand-in for DataFixerUpper's DataResult: a value or an error message.
package com.mojang.serialization

import java.util.Optional

class DataResult<R : Any> private constructor(private val value: R?, val error: String?) {
    fun result(): Optional<R> = Optional.ofNullable(value)

    companion object {
        @JvmStatic fun <R : Any> success(value: R) = DataResult(value, null)
        @JvmStatic fun <R : Any> error(message: String) = DataResult<R>(null, message)
    }
}
