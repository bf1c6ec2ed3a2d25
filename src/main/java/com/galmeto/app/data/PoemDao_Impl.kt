/*
 * Implements PoemDao for Room in the form of Room's generated code. Every query is bound with
 * parameters, reads its rows by column name and runs through performSuspending; replaceAll runs the
 * interface's own body in one transaction.
 */
package com.galmeto.app.data

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

/**
 * Room's generated form of PoemDao over one RoomDatabase. Each query is prepared inside
 * performSuspending and its statement is closed in a finally block, so a failing step or read
 * still releases it. The two booleans given to performSuspending mark reads as read-only with no
 * transaction, and writes as not read-only inside a transaction.
 */
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class PoemDao_Impl(
  __db: RoomDatabase,
) : PoemDao {
  private val __db: RoomDatabase

  /**
   * Built once in init and reused for every insertAll call.
   */
  private val __insertAdapterOfPoemEntity: EntityInsertAdapter<PoemEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfPoemEntity = object : EntityInsertAdapter<PoemEntity>() {
      // INSERT OR REPLACE means a row whose id already exists is overwritten rather than failing
      // the whole insert.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `poem` (`id`,`title`,`author`,`dynasty`,`theme`,`weight`,`text`,`tts_text`,`pinyin_json`,`tags_json`) VALUES (?,?,?,?,?,?,?,?,?,?)"

      // The bind indices 1 to 10 follow the column order of createQuery's list, and reordering
      // either side alone would store values in the wrong columns. The Int fields id, theme and
      // weight are widened to Long for bindLong.
      protected override fun bind(statement: SQLiteStatement, entity: PoemEntity) {
        statement.bindLong(1, entity.id.toLong())
        statement.bindText(2, entity.title)
        statement.bindText(3, entity.author)
        statement.bindText(4, entity.dynasty)
        statement.bindLong(5, entity.theme.toLong())
        statement.bindLong(6, entity.weight.toLong())
        statement.bindText(7, entity.text)
        statement.bindText(8, entity.ttsText)
        statement.bindText(9, entity.pinyinJson)
        statement.bindText(10, entity.tagsJson)
      }
    }
  }

  /**
   * The adapter inserts the items one by one inside the single transaction that performSuspending
   * opens. An empty list inserts nothing.
   */
  public override suspend fun insertAll(items: List<PoemEntity>): Unit = performSuspending(__db,
      false, true) { _connection ->
    __insertAdapterOfPoemEntity.insert(_connection, items)
  }

  /**
   * The interface's own replaceAll body runs inside one transaction, so its steps are committed
   * together or rolled back together.
   */
  public override suspend fun replaceAll(items: List<PoemEntity>): Unit =
      performInTransactionSuspending(__db) {
    super@PoemDao_Impl.replaceAll(items)
  }

  public override suspend fun all(): List<PoemEntity> {
    // Rows come back grouped by dynasty, then by ascending id within each dynasty.
    val _sql: String = "SELECT * FROM poem ORDER BY dynasty, id"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        readPoems(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * count and total run the same statement through countOf.
   */
  public override suspend fun count(): Int = countOf("SELECT COUNT(*) FROM poem")

  /**
   * The one search string fills all three placeholders. Each `'%' || ? || '%'` makes a substring
   * match, so a row matches when the text occurs anywhere in its title, author or text.
   */
  public override suspend fun search(q: String): List<PoemEntity> {
    val _sql: String = """
        |
        |        SELECT * FROM poem
        |        WHERE title LIKE '%' || ? || '%'
        |           OR author LIKE '%' || ? || '%'
        |           OR text LIKE '%' || ? || '%'
        |    
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // The placeholders are numbered from 1, and the same q is bound to each of them.
        for (_argIndex in 1..3) {
          _stmt.bindText(_argIndex, q)
        }
        readPoems(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The id column is bound as a Long. When no row has that id, firstOrNull yields null.
   */
  public override suspend fun byId(id: Int): PoemEntity? {
    val _sql: String = "SELECT * FROM poem WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, id.toLong())
        readPoems(_stmt).firstOrNull()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * One placeholder is appended per id; for example, three ids give `IN (?,?,?)`. The query has no
   * ORDER BY, so the rows need not follow the order of ids, and a repeated id still matches its
   * row only once.
   */
  public override suspend fun byIds(ids: List<Int>): List<PoemEntity> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM poem WHERE id IN (")
    val _inputSize: Int = ids.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        for (_item: Int in ids) {
          _stmt.bindLong(_argIndex, _item.toLong())
          _argIndex++
        }
        readPoems(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The IN list is built the same way as in byIds, with the ids bound in order from index 1. A
   * single step runs the delete inside a write transaction.
   */
  public override suspend fun deleteByIds(ids: List<Int>) {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("DELETE FROM poem WHERE id IN (")
    val _inputSize: Int = ids.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        for (_item: Int in ids) {
          _stmt.bindLong(_argIndex, _item.toLong())
          _argIndex++
        }
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteAll() {
    val _sql: String = "DELETE FROM poem"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun total(): Int = countOf("SELECT COUNT(*) FROM poem")

  /**
   * COUNT(*) yields one row even on an empty table, so step returns true there. The 0 fallback
   * covers only a statement that returns no row. The count is read as a Long and narrowed to Int.
   */
  private suspend fun countOf(_sql: String): Int = performSuspending(__db, true, false) {
      _connection ->
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      if (_stmt.step()) _stmt.getLong(0).toInt() else 0
    } finally {
      _stmt.close()
    }
  }

  /**
   * Each column index is looked up by name once, before the loop, so the column order of SELECT *
   * does not matter. getColumnIndexOrThrow throws when the result set lacks a column. Each step
   * yields one row, and the loop ends when step returns false.
   */
  private fun readPoems(_stmt: SQLiteStatement): List<PoemEntity> {
    val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
    val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
    val _columnIndexOfAuthor: Int = getColumnIndexOrThrow(_stmt, "author")
    val _columnIndexOfDynasty: Int = getColumnIndexOrThrow(_stmt, "dynasty")
    val _columnIndexOfTheme: Int = getColumnIndexOrThrow(_stmt, "theme")
    val _columnIndexOfWeight: Int = getColumnIndexOrThrow(_stmt, "weight")
    val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
    val _columnIndexOfTtsText: Int = getColumnIndexOrThrow(_stmt, "tts_text")
    val _columnIndexOfPinyinJson: Int = getColumnIndexOrThrow(_stmt, "pinyin_json")
    val _columnIndexOfTagsJson: Int = getColumnIndexOrThrow(_stmt, "tags_json")
    val _result: MutableList<PoemEntity> = mutableListOf()
    while (_stmt.step()) {
      _result.add(PoemEntity(
        id = _stmt.getLong(_columnIndexOfId).toInt(),
        title = _stmt.getText(_columnIndexOfTitle),
        author = _stmt.getText(_columnIndexOfAuthor),
        dynasty = _stmt.getText(_columnIndexOfDynasty),
        theme = _stmt.getLong(_columnIndexOfTheme).toInt(),
        weight = _stmt.getLong(_columnIndexOfWeight).toInt(),
        text = _stmt.getText(_columnIndexOfText),
        ttsText = _stmt.getText(_columnIndexOfTtsText),
        pinyinJson = _stmt.getText(_columnIndexOfPinyinJson),
        tagsJson = _stmt.getText(_columnIndexOfTagsJson),
      ))
    }
    return _result
  }

  /**
   * The entity's columns are all plain text or integers, so no type converters are listed.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
