@file:JvmName("CollectionsKt")

package kotlin.collections

import java.lang.reflect.Constructor

fun <T> a(list: ArrayList<T>, elements: List<T>) {
    list.addAll(elements)
}

fun b(collection: Collection<*>): Int {
    return if (collection is Collection<*>) collection.size else 10
}

fun <T> c(list: ArrayList<T>, builder: StringBuilder): Appendable {
    // Elements go one per line with no trailing newline, and the same builder is returned.
    return list.joinTo(builder, "\n")
}

// Each set bit in defaults makes the matching argument fall back to its default:
// 1 = separator, 2 = prefix, 4 = postfix, 8 = limit (no limit is passed here, so there is none either way).
fun d(iterable: Iterable<*>, separator: String, prefix: String, postfix: String, defaults: Int): String {
    return iterable.joinToString(
        if (defaults and 1 != 0) ", " else separator,
        if (defaults and 2 != 0) "" else prefix,
        if (defaults and 4 != 0) "" else postfix,
        -1
    )
}

fun e(element: Constructor<*>): List<Constructor<*>> {
    return listOf(element)
}

fun <T : Comparable<T>> f(list: ArrayList<T>): T? {
    // An empty list gives null.
    return list.minOrNull()
}

fun <T> g(collection: Collection<T>): Set<T> {
    // Duplicates are dropped, and the first-seen order is kept.
    return collection.toSet()
}

fun <T, R> h(list: List<T>, other: ArrayList<R>): List<Pair<T, R>> {
    // Pairs stop at the shorter list, so 3 elements zipped with 2 give 2 pairs.
    return list.zip(other)
}
