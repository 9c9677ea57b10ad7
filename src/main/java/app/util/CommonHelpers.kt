package app.util

import android.graphics.Canvas
import android.net.Uri
import android.os.Bundle
import android.os.Parcel
import android.util.Log

import androidx.fragment.app.Fragment

import com.galrevik.dahadaha.App
import com.galrevik.dahadaha.popups.Popup
import com.google.android.exoplayer2.util.Log as ExoPlayerLog
import com.google.android.gms.dynamic.IObjectWrapper

import kotlin.UByteArray
import kotlin.UIntArray
import kotlin.ULongArray
import kotlin.UShortArray
import kotlin.math.roundToInt
import kotlin.jvm.internal.MutablePropertyReference1Impl
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KMutableProperty1
import kotlin.reflect.jvm.internal.impl.metadata.deserialization.Flags

/**
 * Common utility functions used across the application.
 */
object CommonHelpers {
    /**
     * Creates a StringBuilder with the provided initial string.
     * @param initial The initial string to begin the builder with
     * @return A new StringBuilder initialized with the given string
     */
    fun startBuilder(initial: String): StringBuilder {
        return StringBuilder().append(initial)
    }

    /**
     * Creates a formatted string by combining parts with an integer in between.
     * @param prefix The string to put at the beginning
     * @param number The integer to insert
     * @param suffix The string to append after the integer
     * @return A StringBuilder with the formatted string
     */
    fun concatWithInt(prefix: String, number: Int, suffix: String): StringBuilder {
        // number is appended as decimal text, with a leading '-' when negative. For example, ("a",
        // -3, "b") gives "a-3b".
        return StringBuilder()
            .append(prefix)
            .append(number)
            .append(suffix)
    }

    /**
     * Creates a formatted string by combining parts with two integers in between.
     * @param prefix The string to put at the beginning
     * @param firstNumber The first integer to insert
     * @param separator The string to separate the numbers
     * @param secondNumber The second integer to insert
     * @param suffix The string to append after the second integer
     * @return A StringBuilder with the formatted string
     */
    fun concatWithTwoInts(
        prefix: String,
        firstNumber: Int,
        separator: String,
        secondNumber: Int,
        suffix: String,
    ): StringBuilder {
        // For example, ("[", 2, "x", 5, "]") gives "[2x5]".
        return StringBuilder()
            .append(prefix)
            .append(firstNumber)
            .append(separator)
            .append(secondNumber)
            .append(suffix)
    }

    /**
     * Concatenates two strings into a StringBuilder.
     * @param start The first string
     * @param end The second string
     * @return A StringBuilder with the concatenated strings
     */
    fun concatTwo(start: String, end: String): StringBuilder =
        StringBuilder()
            .append(start)
            .append(end)

    /**
     * Concatenates three strings into a StringBuilder.
     * @param start The first string
     * @param middle The second string
     * @param end The third string
     * @return A StringBuilder with the concatenated strings
     */
    fun concatThree(
        start: String,
        middle: String,
        end: String,
    ): StringBuilder =
        StringBuilder()
            .append(start)
            .append(middle)
            .append(end)

    /**
     * Creates a new mutable list and assigns it as the value in the map for the specified key.
     */
    fun putNewListIntoMap(
        map: MutableMap<Any?, ArrayList<Any?>>,
        key: Any?,
    ): ArrayList<Any?> {
        val newList = ArrayList<Any?>()
        // Any list already stored under key is replaced and dropped, not reused. A null key works
        // only if the map implementation accepts one.
        map[key] = newList
        return newList
    }

    /**
     * Creates a new mutable list and assigns it as the value in the linked hash map for the specified key.
     */
    fun putNewListIntoLinkedMap(
        map: LinkedHashMap<Any?, ArrayList<Any?>>,
        key: Any?,
    ): ArrayList<Any?> {
        val newList = ArrayList<Any?>()
        // In an insertion-ordered LinkedHashMap, replacing an existing key keeps its original
        // position, while a new key goes last.
        map[key] = newList
        return newList
    }

    /**
     * Creates a mutable property reference with the specified parameters.
     */
    fun createMutableProperty(
        clazz: Class<*>,
        name: String,
        signature: String,
        flags: Int,
    ): KMutableProperty1<*, *> =
        (
            Reflection.mutableProperty1(
                MutablePropertyReference1Impl(
                    clazz,
                    name,
                    signature,
                    flags,
                ),
            )
        )

    /**
     * Adds the specified value to the UInt object and returns the result.
     */
    fun addUInt(
        uint: UInt,
        value: Int,
    ): UInt = uint + value.toUInt()

    /**
     * Restores the canvas to the specified save count.
     */
    fun restoreCanvas(
        canvas: Canvas,
        count: Int,
    ) = canvas.restoreToCount(count)

    /**
     * Finishes the current activity.
     */
    fun finishCurrentActivity(companion: App.Companion) =
        companion.currentApp.currentActivity!!.finish()

    /**
     * Sets the result of the current activity.
     */
    fun setCurrentActivityResult(companion: App.Companion, resultCode: Int) =
        companion.currentApp.currentActivity!!.setResult(resultCode)

    /**
     * Logs a debug message made of a text and an integer.
     */
    fun logDebugWithInt(
        text: String,
        number: Int,
        tag: String,
    ) {
        // The last parameter is the Log tag, and text followed by number becomes the logged text.
        Log.d(tag, text + number)
    }

    /**
     * Logs a warning message made of a text and an integer through the ExoPlayer logger.
     */
    fun logWarnWithInt(
        text: String,
        number: Int,
        tag: String,
    ) {
        // Same argument order as logDebugWithInt: tag comes last, and text followed by number is
        // the logged text.
        ExoPlayerLog.w(tag, text + number)
    }

    /**
     * Logs a verbose message with tag and fragment.
     */
    fun logVerboseFragment(
        text: String,
        fragment: Fragment,
        tag: String,
    ) {
        // tag is the Log tag. The logged text is text followed by fragment.toString().
        Log.v(tag, text + fragment)
    }

    /**
     * Logs a warning message made of two strings through the ExoPlayer logger.
     */
    fun logWarnTwoStrings(
        first: String,
        second: String,
        tag: String,
    ) {
        // As in the helpers above, tag comes last, and first followed by second is the text.
        ExoPlayerLog.w(tag, first + second)
    }

    /**
     * Creates a Bundle with a string value.
     */
    fun bundleWithString(
        key: String,
        value: String,
    ): Bundle {
        val bundle = Bundle()
        bundle.putString(key, value)
        return bundle
    }

    /**
     * Appends three strings to a StringBuilder.
     */
    fun appendThree(
        builder: StringBuilder,
        first: String,
        second: String,
        third: String,
    ) {
        // The builder is changed in place. Nothing is returned, so callers read the result from
        // builder itself.
        builder.append(first)
        builder.append(second)
        builder.append(third)
    }

    /**
     * Appends four strings to a StringBuilder.
     */
    fun appendFour(
        builder: StringBuilder,
        first: String,
        second: String,
        third: String,
        fourth: String,
    ) {
        builder.append(first)
        builder.append(second)
        builder.append(third)
        builder.append(fourth)
    }

    /**
     * Gets a boolean flag value from a BooleanFlagField.
     */
    fun getBooleanFlag(flagField: Flags.BooleanFlagField, flags: Int): Boolean = flagField.get(flags)

    /**
     * Creates a Bundle with two string key-value pairs.
     */
    fun bundleWithTwoStrings(
        firstKey: String,
        firstValue: String,
        secondKey: String,
        secondValue: String,
    ): Bundle {
        val bundle = Bundle()
        bundle.putString(firstKey, firstValue)
        // If both keys are equal, secondValue overwrites firstValue.
        bundle.putString(secondKey, secondValue)
        return bundle
    }

    /**
     * Creates a Popup with an icon ID.
     */
    fun createPopupWithIcon(iconId: Int): Popup {
        val popup = Popup()
        popup.iconId = iconId
        return popup
    }

    /**
     * Extracts an IObjectWrapper from a Parcel and recycles the parcel.
     */
    fun wrapperFromParcel(parcel: Parcel): IObjectWrapper {
        // readStrongBinder reads at the parcel's current data position, so the parcel must already
        // be positioned at the binder.
        val wrapper =
            IObjectWrapper.Stub.asInterface(
                parcel.readStrongBinder(),
            )
        // The parcel is recycled only after the binder has been read. Callers must not use the
        // parcel after this call.
        parcel.recycle()
        return wrapper
    }

    /**
     * Returns the result of the expression ((value - offset) * scale) + start.
     * This is a utility function for scaling and offsetting a value.
     */
    fun scaleAndOffset(
        value: Float,
        offset: Float,
        scale: Float,
        start: Float,
    ): Float =
        ((value - offset) * scale) + start

    /**
     * Rounds value divided by divisor and multiplied by factor to the nearest integer.
     */
    fun roundScaled(
        value: Float,
        divisor: Float,
        factor: Float,
    ): Int = (value / divisor * factor).roundToInt()

    /**
     * Invokes the given function with the character at the specified index from the character sequence.
     */
    fun <R> CharSequence.invokeOnChar(
        index: Int,
        function: (Char) -> R,
    ): R = function(this[index])

    /**
     * Invokes the provided function with the UByte element at the specified index in the UByteArray.
     */
    fun <R> UByteArray.invokeOnUByte(
        index: Int,
        function: (UByte) -> R,
    ): R = function(this[index])

    /**
     * Invokes the provided function with the UInt element at the specified index in the UIntArray.
     */
    fun <R> UIntArray.invokeOnUInt(
        index: Int,
        function: (UInt) -> R,
    ): R = function(this[index])

    /**
     * Invokes the provided function with the ULong element at the specified index in the ULongArray.
     */
    fun <R> ULongArray.invokeOnULong(
        index: Int,
        function: (ULong) -> R,
    ): R = function(this[index])

    /**
     * Invokes the given function with the UShort element at the specified index in the UShortArray.
     */
    fun <R> UShortArray.invokeOnUShort(
        index: Int,
        function: (UShort) -> R,
    ): R = function(this[index])

    /**
     * Builds a string from a prefix and an integer, using a builder of the given capacity.
     */
    fun buildStringWithInt(
        capacity: Int,
        prefix: String,
        number: Int,
    ): String = StringBuilder(capacity)
        .append(prefix)
        .append(number)
        .toString()

    /**
     * Builds a string from a prefix, two integers and a separator, using a builder of the given capacity.
     */
    fun buildStringWithTwoInts(
        capacity: Int,
        prefix: String,
        firstNumber: Int,
        separator: String,
        secondNumber: Int,
    ): String = StringBuilder(capacity)
        .append(prefix)
        .append(firstNumber)
        .append(separator)
        .append(secondNumber)
        .toString()

    /**
     * Creates a StringBuilder from the string, appends the integer and returns the resulting string.
     */
    fun stringBuilderWithInt(
        string: String,
        int: Int,
    ): String =
        StringBuilder(string)
            .append(int)
            .toString()

    /**
     * Concatenates a string with an integer.
     */
    fun concatStringInt(
        string: String,
        int: Int,
    ): String =
        string.plus(int)

    /**
     * Hashes the [bits] value into a single value using the provided salt and product.
     */
    fun hashFloatBits(
        bits: Float,
        salt: Int,
        product: Int,
    ): Int =
        (java.lang.Float.floatToIntBits(bits) + salt) * product

    /**
     * Concatenates a string with an integer and another string.
     */
    fun concatStringIntString(
        prefix: String,
        int: Int,
        suffix: String,
    ): String =
        prefix.plus(int).plus(suffix)

    /**
     * Concatenates a string with a long value.
     */
    fun concatLong(
        string: String,
        long: Long,
    ): String =
        string.plus(long)

    /**
     * Creates a string by concatenating the provided string and URI using the `plus` operator.
     * @param string The string to be concatenated with the URI
     * @param uri The URI to be appended to the string
     * @return A string combining the input string and the URI
     */
    fun concatUri(
        string: String,
        uri: Uri,
    ): String = string.plus(uri)

    /**
     * Concatenates a string with a fragment and another string using the plus operator.
     * @param string The first string to concatenate
     * @param fragment The fragment to include in the concatenation
     * @param string2 The second string to concatenate
     * @return A concatenated string containing all three inputs
     */
    fun concatFragment(
        string: String,
        fragment: Fragment,
        string2: String,
    ): String = string.plus(fragment).plus(string2)

    /**
     * Concatenates a string with a class instance using the plus operator.
     * @param string The string to concatenate
     * @param clazz The class to include in the concatenation
     * @return A concatenated string containing both inputs
     */
    fun concatClass(
        string: String,
        clazz: Class<*>,
    ): String = string.plus(clazz)

    /**
     * Concatenates two strings using the plus operator.
     * @param first The first string to concatenate
     * @param second The second string to concatenate
     * @return A concatenated string containing both inputs
     */
    fun concatStrings(
        first: String,
        second: String,
    ): String =
        first.plus(second)

    /**
     * Concatenates three strings using the plus operator.
     */
    fun concatThreeStrings(
        first: String,
        second: String,
        third: String,
    ): String =
        first.plus(second).plus(third)

    /**
     * Appends an integer and a string to a StringBuilder and returns the final string.
     */
    fun appendIntAndGet(
        builder: StringBuilder,
        int: Int,
        suffix: String,
    ): String {
        // builder is mutated, and the returned string includes what it held before. For example,
        // builder "n=" with 3 and "x" returns "n=3x".
        builder.append(int)
        builder.append(suffix)
        return builder.toString()
    }

    /**
     * Appends two strings to a StringBuilder and returns the final string.
     */
    fun appendTwoAndGet(
        builder: StringBuilder,
        first: String,
        second: String,
    ): String {
        // The returned string includes any earlier builder content, and builder keeps the appended
        // text.
        builder.append(first)
        builder.append(second)
        return builder.toString()
    }

    /**
     * Appends three strings to a StringBuilder and returns the final string.
     */
    fun appendThreeAndGet(
        builder: StringBuilder,
        first: String,
        second: String,
        third: String,
    ): String {
        // The returned string includes any earlier builder content, and builder keeps the appended
        // text.
        builder.append(first)
        builder.append(second)
        builder.append(third)
        return builder.toString()
    }

    /**
     * Combines a string's hash code with salt and product to produce a final hash value.
     */
    fun hashWithInts(
        obj: String,
        salt: Int,
        product: Int,
    ): Int =
        (obj.hashCode() + salt) * product

    /**
     * Appends a boolean value and a string to the StringBuilder and returns the resulting string.
     * @param builder The StringBuilder to append to
     * @param value The boolean to append
     * @param suffix The string to append after the boolean
     * @return The final string
     */
    fun appendBooleanAndGet(
        builder: StringBuilder,
        value: Boolean,
        suffix: String,
    ): String {
        // Appends the text "true" or "false". For example, builder "q:" with true and "," returns
        // "q:true,".
        builder.append(value)
        builder.append(suffix)
        return builder.toString()
    }

    /**
     * Creates a StringBuilder with the provided character.
     */
    fun startBuilderWithChar(c: Char): StringBuilder = StringBuilder().append(c)
}
