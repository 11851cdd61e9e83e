package unnamed

/** Preference options: [fileName] is the preference file name, or null for the default file. */
class PreferenceOptions(@JvmField val fileName: String?)
