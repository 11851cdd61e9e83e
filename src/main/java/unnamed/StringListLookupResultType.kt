/*
 * The ways a StringListResult can report that a stored list is encoded.
 */
package unnamed

enum class StringListLookupResultType {
    JSON_ENCODED,
    PLATFORM_ENCODED,
    UNEXPECTED_STRING,
}
