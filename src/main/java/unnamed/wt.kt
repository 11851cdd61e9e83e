package unnamed

/** Preference options: [a] is the preference file name, or null for the default file. */
class wt(@JvmField val a: String?)
