/*
 * Static helpers that fold repeated string building, concatenation, buffer and JSON steps into
 * single calls. Most append or concatenate their arguments in order; the methods taking a
 * StringBuilder mutate it and return its full contents, not just the appended part. Two methods
 * pair Dropbox Stone serializers with Jackson for a nullable string, and two create maps.
 */
package text;

import androidx.fragment.app.Fragment;

import ch.qos.logback.classic.db.names.ColumnName;
import ch.qos.logback.classic.db.names.DBNameResolver;

import com.dropbox.core.stone.StoneSerializer;
import com.dropbox.core.stone.StoneSerializers;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;


import java.io.File;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class TextHelpers {

    public static void appendColumnName(DBNameResolver resolver, ColumnName name, StringBuilder builder, String suffix) {
        builder.append(resolver.getColumnName(name));
        builder.append(suffix);
    }

    public static void appendThreeStrings(StringBuilder builder, String tab, String column, String comma) {
        builder.append(tab);
        builder.append(column);
        builder.append(comma);
    }

    /**
     * Moves the position forward without reading; a result below zero or past the limit throws
     * IllegalArgumentException. The cast binds to Buffer.position(int), which exists on every
     * runtime, rather than the ByteBuffer override added in Java 9.
     */
    public static void advanceBuffer(ByteBuffer buffer, int bytes) {
        ((Buffer) buffer).position(buffer.position() + bytes);
    }

    /**
     * Writes only the field name; the caller must then write the value with the returned
     * serializer, or the generator is left expecting a value.
     */
    public static StoneSerializer writeNullableStringField(JsonGenerator gen, String name) throws IOException {
        gen.writeFieldName(name);
        return StoneSerializers.nullable(StoneSerializers.string());
    }

    /**
     * A JSON null token yields null; otherwise a string value is read.
     */
    public static Object deserializeNullableString(JsonParser parser) throws IOException {
        return StoneSerializers.nullable(StoneSerializers.string()).deserialize(parser);
    }

    /**
     * Returns the whole builder, so earlier content is included. The hex is unsigned lowercase
     * with no prefix: a builder holding "x(" with 255 and ")" gives "x(ff)", and -1 gives
     * "ffffffff".
     */
    public static String appendHexInt(int value, StringBuilder builder, String suffix) {
        builder.append(Integer.toHexString(value));
        builder.append(suffix);
        return builder.toString();
    }

    public static String appendClassName(Class<?> clazz, StringBuilder builder, String suffix) {
        builder.append(clazz.getName());
        builder.append(suffix);
        return builder.toString();
    }

    public static String concatStringInt(String first, int second) {
        return first + second;
    }

    public static String concatStringIntString(String first, int second, String third) {
        return first + second + third;
    }

    /**
     * The fragment is rendered through its toString; a null fragment becomes the text null, as
     * with the other concat methods.
     */
    public static String concatFragment(String first, Fragment second, String third) {
        return first + second + third;
    }

    public static String concatFile(String first, File second) {
        return first + second;
    }

    public static String concatClass(String first, Class<?> second) {
        return first + second;
    }

    public static String concatTwoStrings(String first, String second) {
        return first + second;
    }

    public static String concatThreeStrings(String first, String second, String third) {
        return first + second + third;
    }

    public static String concatFiveStrings(String first, String second, String third, String fourth, String fifth) {
        return first + second + third + fourth + fifth;
    }

    /**
     * The int is appended as decimal digits and the char as itself: 12 and ':' on an empty builder
     * give "12:".
     */
    public static String buildIntChar(StringBuilder builder, int first, char second) {
        builder.append(first);
        builder.append(second);
        return builder.toString();
    }

    public static String buildIntString(StringBuilder builder, int first, String second) {
        builder.append(first);
        builder.append(second);
        return builder.toString();
    }

    public static String buildIntStringInt(StringBuilder builder, int first, String second, int third) {
        builder.append(first);
        builder.append(second);
        builder.append(third);
        return builder.toString();
    }

    public static String buildTwoStrings(StringBuilder builder, String first, String second) {
        builder.append(first);
        builder.append(second);
        return builder.toString();
    }

    public static String buildThreeStrings(StringBuilder builder, String first, String second, String third) {
        builder.append(first);
        builder.append(second);
        builder.append(third);
        return builder.toString();
    }

    /**
     * The newBuilder methods start from an empty builder, append in argument order and return the
     * builder so callers can keep appending.
     */
    public static StringBuilder newBuilderFromChar(char value) {
        return new StringBuilder().append(value);
    }

    public static StringBuilder newBuilderFromString(String value) {
        return new StringBuilder().append(value);
    }

    public static StringBuilder newBuilderFromStringIntString(String first, int second, String third) {
        return new StringBuilder().append(first).append(second).append(third);
    }

    public static StringBuilder newBuilderFromTwoStrings(String first, String second) {
        return new StringBuilder().append(first).append(second);
    }

    public static StringBuilder newBuilderFromThreeStrings(String first, String second, String third) {
        return new StringBuilder().append(first).append(second).append(third);
    }

    /**
     * If both keys are equal, the second put replaces the first value, leaving one entry.
     */
    public static HashMap newHashMapOfPairs(String firstKey, String firstValue, String secondKey, String secondValue) {
        HashMap result = new HashMap<String, String>();
        result.put(firstKey, firstValue);
        result.put(secondKey, secondValue);
        return result;
    }

    /**
     * Single calls are synchronized, but iterating the returned map still needs a manual
     * synchronized block on it.
     */
    public static Map newSynchronizedMap() {
        return Collections.synchronizedMap(new HashMap<>());
    }

    /**
     * Uses int arithmetic, so a sum beyond Integer.MAX_VALUE wraps to a negative value without
     * error.
     */
    public static int sumFourInts(int a, int b, int c, int d) {
        return a + b + c + d;
    }

    /**
     * Adds the string's length to both ints: "abc", 2 and 5 give 10. A null string throws
     * NullPointerException.
     */
    public static int sumLengthAndInts(String value, int start, int end) {
        return value.length() + start + end;
    }
}
