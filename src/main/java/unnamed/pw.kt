package unnamed

enum class pw {
    JSON_ENCODED,
    PLATFORM_ENCODED,
    UNEXPECTED_STRING,
}
