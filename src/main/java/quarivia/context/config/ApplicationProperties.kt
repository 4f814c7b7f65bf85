/*
 * Merges string settings from three sources, with later sources overriding earlier keys: the
 * bundled application.properties, then application.properties in the app data folder, then the
 * bundled application.local.properties. The getters read from this merged snapshot.
 * setLocalProperty and removeLocalProperty rewrite only the folder file and then reload the
 * snapshot. The companion checks build instances with a null folder, so they see only the bundled
 * files.
 */
package quarivia.context.config

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.util.Properties
import org.slf4j.LoggerFactory
import quarivia.context.AppDataFolder

class ApplicationProperties(
    private val appDataFolder: AppDataFolder?
) {
    companion object {
        /** Is integration test configured? */
        @JvmStatic
        fun isIntegrationTestConfigured(): Boolean {
            return isTestUserConfigured()
        }

        @JvmStatic
        fun isIntegrationTestNonMainConfigured(): Boolean {
            // Built with no folder, so a folder-level endpoint override is not considered here.
            val mainBackend = ApplicationProperties(null).backendApiEndpoint.startsWith("https://main-")
            return isTestUserConfigured() && !mainBackend
        }

        private fun isTestUserConfigured(): Boolean {
            val testUserOrNull = ApplicationProperties(null).testUserOrNull
            // An empty test_user value counts as not configured.
            return testUserOrNull != null && testUserOrNull.isNotEmpty()
        }
    }

    private val log = LoggerFactory.getLogger(javaClass)

    /**
     * Filled by reload in init before any getter can run, and replaced as a whole on every reload.
     */
    private lateinit var applicationProperties: Map<String, String>

    init {
        reload()
    }

    /**
     * Throws NullPointerException if no source defines backend_api_endpoint, including when the
     * bundled application.properties is absent.
     */
    val backendApiEndpoint: String get() = applicationProperties["backend_api_endpoint"]!!

    val isDev: Boolean
        get() = backendApiEndpoint.contains("dev.backend.example") || backendApiEndpoint.startsWith("http://localhost")

    val login: String? get() = applicationProperties["login"]

    fun setLogin(value: String) = setLocalProperty("login", value)

    val seed: String? get() = applicationProperties["seed"]

    val testUserOrNull: String? get() = applicationProperties["test_user"]

    @get:Throws(Exception::class)
    val testUser: String get() = testUserOrNull ?: throw Exception("Test user not configured")

    val testPassword: String get() = applicationProperties["test_password"] ?: throw Exception("Test user password not configured")

    private fun getLocalPropertiesFileOrNull(): Path? {
        return appDataFolder?.dir?.resolve("application.properties")?.toAbsolutePath()
    }

    private fun getLocalPropertiesFile(): Path {
        // Writing requires a folder, so instances built with a null folder throw here.
        return getLocalPropertiesFileOrNull() ?: throw IllegalStateException("appFolder not provided")
    }

    /** Reload: Load [applicationProperties] from the bundled and local property files */
    private fun reload() {
        this.applicationProperties = loadApplicationProperties()
    }

    fun removeLocalProperty(key: String) {
        log.debug("Removing property '$key'")
        val localPropsFile = getLocalPropertiesFile()
        // If the file is absent there is nothing to remove, but the snapshot is still reloaded.
        if (Files.exists(localPropsFile)) {
            val props = Properties()
            Files.newInputStream(localPropsFile).use { props.load(it) }
            props.remove(key)
            // Properties.store rewrites the whole file, so comments and key order from the
            // previous file are lost.
            Files.newBufferedWriter(localPropsFile).use { props.store(it, "") }
        }
        reload()
    }

    fun setLocalProperty(key: String, value: String) {
        log.debug("Setting local property '$key'")
        val localPropsFile = getLocalPropertiesFile()
        val props = Properties()
        if (Files.exists(localPropsFile)) {
            Files.newInputStream(localPropsFile).use { props.load(it) }
        }
        props.setProperty(key, value)
        // The file is created if missing, but its parent directory must already exist.
        Files.newBufferedWriter(localPropsFile, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING).use { props.store(it, "") }
        // Because bundled application.local.properties is applied last, a key it defines still
        // wins over a value written here. For example, setLogin changes the file, but login keeps
        // the bundled value.
        reload()
    }

    private fun loadApplicationProperties(): Map<String, String> {
        val props = Properties()

        // Load defaults from application.properties
        log.debug("Loading default application properties")
        // A missing resource yields null and is skipped without error.
        javaClass.getResourceAsStream("/application.properties")?.use {
            props.load(it)
        }

        // Override with application.properties from the app data folder
        val localPropsFile = getLocalPropertiesFileOrNull()
        if (localPropsFile != null && Files.exists(localPropsFile)) {
            log.debug("Loading application properties from $localPropsFile")
            Files.newInputStream(localPropsFile).use { props.load(it) }
        }

        // Override with bundled application.local.properties
        javaClass.getResourceAsStream("/application.local.properties")?.use {
            log.debug("Loading application properties from bundled application.local.properties")
            props.load(it)
        }

        // The unchecked cast holds because Properties.load only stores String keys and values.
        return props.toMap() as Map<String, String>
    }
}
