/*
 * Wraps standard fills, drops and copies of Any? arrays, with a mask choosing default copy bounds.
 */
package kotlin.collections

import kotlinx.coroutines.internal.Symbol

fun d(array: Array<Any?>, element: Symbol) =
    array.fill(element)

fun c(array: Array<Any?>, element: Symbol, fromIndex: Int, toIndex: Int) =
    array.fill(element, fromIndex, toIndex)

/**
 * Skips the first two elements, so arrays of two or fewer elements give an empty list.
 */
fun b(source: Array<Any?>): List<Any?> =
    source.drop(2)

// defaultMask: bit 2 resets destinationOffset to 0, bit 4 startIndex to 0, bit 8 endIndex to source.size
fun a(source: Array<Any?>, destination: Array<Any?>, destinationOffset: Int, startIndex: Int, endIndex: Int, defaultMask: Int) {
    val offset = if (defaultMask and 2 != 0) 0 else destinationOffset
    val start = if (defaultMask and 4 != 0) 0 else startIndex
    val end = if (defaultMask and 8 != 0) source.size else endIndex
    // Mask 6, for example, copies source from 0 to endIndex into destination from 0.
    source.copyInto(destination, offset, start, end)
}
