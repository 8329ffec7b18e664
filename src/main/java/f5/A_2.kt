package f5

/**
 * The body of an HTTP request: its content type and text.
 */
class A_2(@JvmField val contentType: String, @JvmField val content: String) {
    companion object {
        @JvmStatic
        fun create(contentType: String?, content: String) = A_2(contentType ?: "application/json", content)
    }
}
