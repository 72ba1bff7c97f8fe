/*
 * Thin wrappers over standard Kotlin String calls, forwarding arguments unchanged for ignore-case
 * equality, replacement, prefix tests, delimiter slicing and trimming.
 */
@file:JvmName("StringsKt")

package kotlin.text

fun a(s: String, other: String): Boolean {
    return s.equals(other, true)
}

fun b(s: String, oldValue: String, newValue: String): String {
    return s.replace(oldValue, newValue)
}

fun c(s: String, prefix: String): Boolean {
    return s.startsWith(prefix)
}

fun d(s: String): String {
    // With no '$' in s, the whole string comes back unchanged.
    return s.substringAfter('$')
}

fun e(s: String, delimiter: String): String {
    return s.substringAfter(delimiter)
}

fun f(s: String): String {
    // For "a.b.c" this yields "c".
    return s.substringAfterLast('.')
}

fun g(s: String): String {
    return s.substringBefore('!')
}

fun h(s: String): String {
    return s.substringBefore("#")
}

fun i(s: String): CharSequence {
    return s.trim()
}
