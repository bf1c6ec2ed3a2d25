/*
 * Room access to the poem table for listing, counting, substring search, lookup by id and bulk
 * insert or delete. replaceAll runs deleteAll and insertAll inside one transaction.
 */
package com.galmeto.app.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction

@Dao
interface PoemDao {
    @Query("SELECT * FROM poem ORDER BY dynasty, id")
    suspend fun all(): List<PoemEntity>

    @Query("SELECT COUNT(*) FROM poem")
    suspend fun count(): Int

    /**
     * q matches as a substring of title, author or text; % or _ inside q act as wildcards, and
     * an empty q matches every row with non-null text.
     */
    @Query("""
        SELECT * FROM poem
        WHERE title LIKE '%' || :q || '%'
           OR author LIKE '%' || :q || '%'
           OR text LIKE '%' || :q || '%'
    """)
    suspend fun search(q: String): List<PoemEntity>

    @Query("SELECT * FROM poem WHERE id = :id")
    suspend fun byId(id: Int): PoemEntity?

    @Query("SELECT * FROM poem WHERE id IN (:ids)")
    suspend fun byIds(ids: List<Int>): List<PoemEntity>

    /**
     * A row whose primary key already exists is replaced rather than causing a conflict error.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(items: List<PoemEntity>)

    @Query("DELETE FROM poem WHERE id IN (:ids)")
    suspend fun deleteByIds(ids: List<Int>)

    @Query("DELETE FROM poem")
    suspend fun deleteAll()

    /** 清空后重新插入全部条目 */
    @Transaction
    suspend fun replaceAll(items: List<PoemEntity>) {
        // Inside the transaction, a failing insert rolls back the delete, and readers never see
        // the table emptied midway.
        deleteAll()
        insertAll(items)
    }

    @Query("SELECT COUNT(*) FROM poem")
    suspend fun total(): Int
}
