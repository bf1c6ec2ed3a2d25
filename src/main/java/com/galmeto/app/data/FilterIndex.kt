/*
 * Answers filter queries over an in-memory poem list. Each poem's tags are computed once at
 * construction. matches then drives ids, count and random by checking each selected dimension in
 * schema order. random first counts, then draws a position and walks the list again to the match
 * at that position. Both passes must see the same poems and inputs.
 */
package com.galmeto.app.data

import kotlin.random.Random

/**
 * In-memory filter index over a set of poems and a filter schema.
 *
 * Tags are resolved once per poem; every count / matched ids / random pick / row lookup
 * is pure in-memory matching.
 *
 * Semantics:
 * - within a dimension, tags are OR-ed; across dimensions, AND-ed;
 * - an empty selection matches everything (the dimension is skipped);
 * - favourites-only matches exactly the poems whose id is in the favourite ids.
 */
class FilterIndex(
    val poems: List<PoemEntity>,
    val schema: FilterSchema,
    private val tagsOf: (PoemEntity) -> Map<String, Set<String>>,
) {
    /**
     * associateBy keeps the last poem when two share an id.
     */
    private val byId = poems.associateBy { it.id }

    /** id -> dimension_key -> tags, precomputed once. */
    private val tagsById: Map<Int, Map<String, Set<String>>> =
        poems.associate { it.id to tagsOf(it) }

    fun poem(id: Int): PoemEntity? = byId[id]

    /**
     * Poems outside the built index get their tags computed again on every call.
     */
    fun tags(poem: PoemEntity): Map<String, Set<String>> = tagsById[poem.id] ?: tagsOf(poem)

    fun matches(
        poem: PoemEntity,
        state: Map<String, Set<String>>,
        favOnly: Boolean,
        favIds: Set<Int>,
    ): Boolean {
        // With favOnly set, the dimension selections are ignored completely.
        if (favOnly) return poem.id in favIds
        val tags = tags(poem)
        for (dim in schema.dimensions) {
            val sel = state[dim.key]
            if (sel.isNullOrEmpty()) continue
            // Example: selection theme={a,b} and poem tags theme={b} passes. A poem with no tags
            // for that dimension gets null and is rejected.
            if (tags[dim.key]?.any { it in sel } != true) return false
        }
        return true
    }

    fun ids(state: Map<String, Set<String>>, favOnly: Boolean, favIds: Set<Int>): List<Int> =
        poems.asSequence().filter { matches(it, state, favOnly, favIds) }.map { it.id }.toList()

    fun count(state: Map<String, Set<String>>, favOnly: Boolean, favIds: Set<Int>): Int =
        if (favOnly) poems.count { it.id in favIds }
        else poems.count { matches(it, state, false, favIds) }

    /**
     * Uniform random pick among matching poems without building the id list.
     * Null when nothing matches.
     */
    fun random(
        state: Map<String, Set<String>>,
        favOnly: Boolean,
        favIds: Set<Int>,
        random: Random = Random.Default,
    ): PoemEntity? {
        val total = count(state, favOnly, favIds)
        if (total <= 0) return null
        // Example: total 3 draws 0..2. A draw of 2 skips two matches and returns the third.
        var left = random.nextInt(total)
        for (p in poems) {
            if (!matches(p, state, favOnly, favIds)) continue
            if (left == 0) return p
            left--
        }
        // Reached only if the second pass finds fewer matches than count reported.
        return null
    }

    /** Materialise the given ids into entities, preserving [ids] order and skipping unknown ids. */
    fun rowsFor(ids: List<Int>): List<PoemEntity> = ids.mapNotNull { byId[it] }

    companion object {
        /** Build the index from the given poems, resolving tags with [PoemTags.of]. */
        fun build(poems: List<PoemEntity>, schema: FilterSchema): FilterIndex =
            FilterIndex(poems, schema, PoemTags::of)
    }
}
