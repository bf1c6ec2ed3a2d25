package com.galmeto.app

import com.galmeto.app.data.PoemDao

// Number of poems stored locally.
suspend fun loadLocalCount(dao: PoemDao): Int = dao.count()
