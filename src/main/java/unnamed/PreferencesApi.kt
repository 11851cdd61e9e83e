/*
 * Declares the preference operations a host can call on stored values. Every method takes a
 * PreferenceOptions, whose fileName picks the preference file, with null meaning the default one.
 */
package unnamed

/** The preference API: values are read and written in the file that [PreferenceOptions] names. */
interface PreferencesApi {
    /**
     * An allowList narrows the keys taken; StoredValues.isAllowed treats a null list as no filter
     * at all.
     */
    fun getKeys(allowList: List<String>?, options: PreferenceOptions): List<String>
    fun getAll(allowList: List<String>?, options: PreferenceOptions): Map<String, Any>
    fun setEncodedStringList(key: String, value: String, options: PreferenceOptions)
    fun getDouble(key: String, options: PreferenceOptions): Double?
    fun setBool(key: String, value: Boolean, options: PreferenceOptions)
    /**
     * Unlike setEncodedStringList, which takes a list already encoded into one String, this takes
     * the plain list.
     */
    fun setPlatformEncodedStringList(key: String, value: List<String>, options: PreferenceOptions)
    fun getPlatformEncodedStringList(key: String, options: PreferenceOptions): ArrayList<String>?
    fun clear(allowList: List<String>?, options: PreferenceOptions)
    /**
     * The result's type tells how the stored list is encoded; jsonEncodedValue is filled only for
     * JSON-encoded lists.
     */
    fun getStringList(key: String, options: PreferenceOptions): StringListResult?
    fun getString(key: String, options: PreferenceOptions): String?
    fun setString(key: String, value: String, options: PreferenceOptions)
    fun setLong(key: String, value: Long, options: PreferenceOptions)
    fun getBool(key: String, options: PreferenceOptions): Boolean?
    fun getLong(key: String, options: PreferenceOptions): Long?
    fun setDouble(key: String, value: Double, options: PreferenceOptions)
}
