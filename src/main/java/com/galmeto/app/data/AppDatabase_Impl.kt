/*
 * Implements the abstract poem database for Room. It creates and drops the single poem table, and
 * on open checks that the stored table matches the PoemEntity layout. Room opens through the
 * delegate from createOpenDelegate. Its validation reads column metadata from SQLite and compares
 * it with the expected map. A mismatch returns a failed result that prints both layouts. The DAO
 * is built lazily, once per database instance, and the invalidation tracker watches only the poem
 * table.
 */
package com.galmeto.app.data

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class AppDatabase_Impl : AppDatabase() {
  /**
   * lazy creates one PoemDao_Impl on the first poemDao call and reuses it afterwards.
   */
  private val _poemDao: Lazy<PoemDao> = lazy {
    PoemDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // Version 4 must match the @Database annotation, and the first string is the identity hash
    // also stored in room_master_table below.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(4,
        "a03b1f20b536bf0874b4b06ac4923c5c", "72805ce6e4ecf086adae5341339e97cc") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // The three text columns default to the empty string, so rows inserted without them still
        // satisfy NOT NULL; these defaults must match the ones checked in onValidateSchema.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `poem` (`id` INTEGER NOT NULL, `title` TEXT NOT NULL, `author` TEXT NOT NULL, `dynasty` TEXT NOT NULL, `theme` INTEGER NOT NULL, `weight` INTEGER NOT NULL, `text` TEXT NOT NULL, `tts_text` TEXT NOT NULL DEFAULT '', `pinyin_json` TEXT NOT NULL DEFAULT '', `tags_json` TEXT NOT NULL DEFAULT '', PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE keeps the master table at one row, so creating again overwrites the
        // stored hash rather than adding a second.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'a03b1f20b536bf0874b4b06ac4923c5c')")
      }

      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `poem`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        // Runs on every open, so change observers are ready before any query goes through this
        // connection.
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        // Clears full-text-search sync triggers before a migration alters tables.
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      public override fun onValidateSchema(connection: SQLiteConnection):
          RoomOpenDelegate.ValidationResult {
        val _columnsPoem: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // The fourth argument is the primary-key position: 1 for id, 0 for every column outside
        // the key.
        _columnsPoem.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPoem.put("title", TableInfo.Column("title", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPoem.put("author", TableInfo.Column("author", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPoem.put("dynasty", TableInfo.Column("dynasty", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPoem.put("theme", TableInfo.Column("theme", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPoem.put("weight", TableInfo.Column("weight", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPoem.put("text", TableInfo.Column("text", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        // A database copied from the asset must declare the same DEFAULT '' here, or the
        // comparison below fails on open.
        _columnsPoem.put("tts_text", TableInfo.Column("tts_text", "TEXT", true, 0, "''",
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPoem.put("pinyin_json", TableInfo.Column("pinyin_json", "TEXT", true, 0, "''",
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPoem.put("tags_json", TableInfo.Column("tags_json", "TEXT", true, 0, "''",
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysPoem: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesPoem: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoPoem: TableInfo = TableInfo("poem", _columnsPoem, _foreignKeysPoem, _indicesPoem)
        // Reads the poem table's actual columns, foreign keys and indices from SQLite for
        // comparison.
        val _existingPoem: TableInfo = read(connection, "poem")
        // Any difference in column type, nullability, key position or default fails validation,
        // and the message lists the expected layout first, then the layout found.
        if (!_infoPoem.equals(_existingPoem)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |poem(com.galmeto.app.data.PoemEntity).
              | Expected:
              |""".trimMargin() + _infoPoem + """
              |
              | Found:
              |""".trimMargin() + _existingPoem)
        }
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    // No shadow tables or views exist, so only writes to poem notify observers.
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "poem")
  }

  public override fun clearAllTables() {
    // false tells the clear step there are no foreign keys to defer while deleting.
    super.performClear(false, "poem")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(PoemDao::class, PoemDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    // Empty because no automatic migrations exist; version changes fall back to the destructive
    // migration set when the database is built.
    return _autoMigrationSpecsSet
  }

  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>,
      AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  public override fun poemDao(): PoemDao = _poemDao.value
}
