// Stand-in for the libbox library (sing-box's gomobile binding), which no registry serves:
// only the types and members that WelneVelService names. See README.md, "Stand-ins".
package io.nekohasekai.libbox

object Libbox {
    /** The options of the last setup(): base, working and temp paths. */
    @Volatile var setupOptions: SetupOptions? = null
        private set

    @JvmStatic
    fun setup(options: SetupOptions) {
        setupOptions = options
    }
}

class SetupOptions {
    var basePath = ""
        private set
    var workingPath = ""
        private set
    var tempPath = ""
        private set
    private var fixAndroidStack = false
    private var debug = false

    fun setBasePath(path: String) { basePath = path }
    fun setWorkingPath(path: String) { workingPath = path }
    fun setTempPath(path: String) { tempPath = path }
    fun setFixAndroidStack(fix: Boolean) { fixAndroidStack = fix }
    fun setDebug(enabled: Boolean) { debug = enabled }
}

class OverrideOptions {
    private var includePackage: StringIterator? = null
    private var excludePackage: StringIterator? = null
    private var autoRedirect = false

    fun setIncludePackage(packages: StringIterator) { includePackage = packages }
    fun setExcludePackage(packages: StringIterator) { excludePackage = packages }
    fun setAutoRedirect(enabled: Boolean) { autoRedirect = enabled }
}

interface StringIterator {
    fun hasNext(): Boolean
    fun next(): String
}
