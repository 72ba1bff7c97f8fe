/*
 * Stand-in for the support-library class that pdfium-android 1.9.0 (PdfDocument) was compiled
 * against: the support library is not served by Maven Central and the build does not jetify, so
 * AndroidX's ArrayMap does the work, as Jetifier's mapping would.
 */
package android.support.v4.util;

public class ArrayMap<K, V> extends androidx.collection.ArrayMap<K, V> {
}
