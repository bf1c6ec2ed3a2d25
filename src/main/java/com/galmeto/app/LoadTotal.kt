package com.galmeto.app

import com.galmeto.app.data.PoemDao

// Total across all poems.
suspend fun loadTotal(dao: PoemDao): Int = dao.total()
