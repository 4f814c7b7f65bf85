/*
 * Opens an H2 file database named "main" inside dbDir in MySQL compatibility mode, connects
 * Exposed to it and creates the four tables if they are missing, all while the object is being
 * constructed. The property initializers must run in their declared order: connectDataSource
 * prepares the directory and URL, and connectMainDatabase then reads dataSource to build the
 * Exposed handle. After that, callers run work through transaction or suspendedTransaction, both
 * bound to that handle with read-committed isolation by default. close ends the database with an
 * explicit SHUTDOWN.
 */
package quarivia.context

import java.io.IOException
import java.io.InputStream
import java.nio.file.Files
import java.nio.file.Path
import java.sql.Connection
import javax.sql.DataSource
import org.h2.jdbcx.JdbcDataSource
import org.jetbrains.exposed.sql.DatabaseConfig
import org.jetbrains.exposed.sql.SchemaUtils
import org.jetbrains.exposed.sql.Transaction
import org.jetbrains.exposed.sql.transactions.experimental.newSuspendedTransaction
import org.jetbrains.exposed.sql.transactions.transaction as exposedTransaction
import org.slf4j.LoggerFactory
import quarivia.context.config.setting.SettingsTable
import quarivia.space.frontend.metadata.cache.MetadataTable
import quarivia.sync.filestate.FileStateTable
import quarivia.sync.syncconnection.SyncConnectionTable

class Database(private val dbDir: Path) : AutoCloseable {

    private val log = LoggerFactory.getLogger(javaClass)

    private val dataSource: DataSource = connectDataSource()
    /**
     * Must stay below dataSource, because Kotlin runs property initializers top to bottom and
     * connectMainDatabase reads dataSource, which would still be null if the order were swapped.
     */
    private val mainDatabase: org.jetbrains.exposed.sql.Database = connectMainDatabase()

    override fun close() {
        log.debug("Closing database")
        // An explicit SHUTDOWN is needed because the URL sets DB_CLOSE_DELAY=-1, which keeps H2
        // open after its last connection closes.
        dataSource.connection.use { connection ->
            connection.createStatement().execute("SHUTDOWN")
        }
    }

    fun <T> transaction(
        transactionIsolation: Int = Connection.TRANSACTION_READ_COMMITTED,
        statement: Transaction.() -> T
    ): T {
        // Passing mainDatabase explicitly binds the block to this instance rather than to
        // Exposed's default database.
        return exposedTransaction(transactionIsolation, false, mainDatabase, statement)
    }

    suspend fun <T> suspendedTransaction(
        transactionIsolation: Int = Connection.TRANSACTION_READ_COMMITTED,
        statement: suspend Transaction.() -> T
    ): T {
        return newSuspendedTransaction(db = mainDatabase, transactionIsolation = transactionIsolation, statement = statement)
    }

    private fun connectDataSource(): JdbcDataSource {
        // create database directory if required
        if (Files.notExists(dbDir.resolve("main.mv.db"))) {
            log.debug("Creating database directory $dbDir (and disabling copy-on-write)")
            Files.createDirectories(dbDir)
            disableCopyOnWrite(dbDir)
        }
        // create main data source
        return JdbcDataSource().also { it.setURL(getJdbcUrl(dbDir, "main")) }
    }

    private fun connectMainDatabase(): org.jetbrains.exposed.sql.Database {
        // connect exposed to main datasource
        val database = org.jetbrains.exposed.sql.Database.connect(
            datasource = dataSource,
            databaseConfig = DatabaseConfig {
                // Exposed retries a failed transaction block up to three attempts in total, so any
                // side effects inside the block outside the database can repeat.
                defaultMaxAttempts = 3
            }
        )

        // create schema if not exists
        exposedTransaction(database) {
            SchemaUtils.create(FileStateTable)
            SchemaUtils.create(MetadataTable)
            SchemaUtils.create(SettingsTable)
            SchemaUtils.create(SyncConnectionTable)
        }

        return database
    }

    /**
     * A null path selects an in-memory database. For example, dbDir /data gives
     * jdbc:h2:file:/data/main;MODE=MySQL;DB_CLOSE_DELAY=-1, which H2 stores as /data/main.mv.db.
     */
    private fun getJdbcUrl(appDataPath: Path?, dbName: String): String {
        val options = ";MODE=MySQL;DB_CLOSE_DELAY=-1"
        return if (appDataPath != null) {
            val dbPath = appDataPath.resolve(dbName).toString()
            "jdbc:h2:file:$dbPath$options"
        } else {
            "jdbc:h2:mem:$dbName$options"
        }
    }

    private fun disableCopyOnWrite(dir: Path) {
        try {
            // chattr +C sets the no-copy-on-write attribute on the directory, which files created
            // in it later inherit; if chattr is missing, start throws an IOException that is
            // caught below.
            val chattrResponse = execute("chattr", "+C", dir.toAbsolutePath().toString())
                .reader()
                .readText()
                .trim()
            // stderr is merged into stdout, so any output at all counts as a failure message,
            // while silence means success.
            if (chattrResponse != "") {
                log.debug("Disabling copy-on-write not possible: $chattrResponse")
            }
        } catch (e: IOException) {
            log.debug("Disabling copy-on-write not possible: $e")
        }
    }

    private fun execute(vararg command: String): InputStream {
        val process = ProcessBuilder()
            .command(command.toMutableList())
            .redirectErrorStream(true)
            .start()
        // Closing stdin keeps the child from waiting for input; the caller then reads stdout to
        // end of stream without waiting for the exit code.
        process.outputStream.close()
        return process.inputStream
    }

}
