// Stand-in for the libbox library (sing-box's gomobile binding), which no registry serves:
// only the types and members that WelneVelService names. See README.md, "Stand-ins".
package io.nekohasekai.libbox

object Libbox {
    /** Sets no paths: no engine here writes files. */
    @JvmStatic
    fun setup(options: SetupOptions) {}
}

/**
 * Each setter drops its argument, while libbox's generated options class keeps it.
 */
class SetupOptions {
    fun setBasePath(path: String) {}
    fun setWorkingPath(path: String) {}
    fun setTempPath(path: String) {}
    fun setFixAndroidStack(fix: Boolean) {}
    fun setDebug(enabled: Boolean) {}
}

class OverrideOptions {
    fun setIncludePackage(packages: StringIterator) {}
    fun setExcludePackage(packages: StringIterator) {}
    fun setAutoRedirect(enabled: Boolean) {}
}

interface StringIterator {
    fun hasNext(): Boolean
    fun next(): String
}
