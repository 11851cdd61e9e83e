package unnamed

/** The preference API: values are read and written in the file that [wt] names. */
interface sm {
    fun a(allowList: List<String>?, options: wt): List<String>
    fun b(allowList: List<String>?, options: wt): Map<String, Any>
    fun c(key: String, value: String, options: wt)
    fun d(key: String, options: wt): Double?
    fun e(key: String, value: Boolean, options: wt)
    fun f(key: String, value: List<String>, options: wt)
    fun g(key: String, options: wt): ArrayList<String>?
    fun h(allowList: List<String>?, options: wt)
    fun j(key: String, options: wt): rw?
    fun k(key: String, options: wt): String?
    fun l(key: String, value: String, options: wt)
    fun m(key: String, value: Long, options: wt)
    fun o(key: String, options: wt): Boolean?
    fun p(key: String, options: wt): Long?
    fun q(key: String, value: Double, options: wt)
}
