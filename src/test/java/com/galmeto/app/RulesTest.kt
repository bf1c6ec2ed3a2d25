/*
 * Plain unit tests, without the Android runner, for the rules beneath the screens. They cover
 * queue moves, the shuffle bag, the filter index and schema, pinyin punctuation, sentence
 * splitting, and the highlight and scroll decisions. Each assertion pins a boundary case, such as
 * an empty queue, a clamped restore index, unparsable tags or a zero fourth argument.
 */
package com.galmeto.app

import com.galmeto.app.data.FilterIndex
import com.galmeto.app.data.FilterSchema
import com.galmeto.app.data.PoemEntity
import com.galmeto.app.data.splitSentences
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the jobs rest on, each where it can go wrong. */
class RulesTest {
    @Test fun queueMovesWrapAroundExceptAShuffledQueuesEdges() {
        // Going back from 0 in a queue of 5 tries 4 down to 0, wrapping round and ending on the
        // current index; from -1, where nothing is current, going forward starts at 0.
        assertEquals(MovePlan.Try(listOf(4, 3, 2, 1, 0)), planMove(5, 0, -1, false))
        assertEquals(MovePlan.Try(listOf(0, 1, 2)), planMove(3, 2, +1, false))
        assertEquals(MovePlan.Try(listOf(0, 1, 2)), planMove(3, -1, +1, false))
        // A shuffled queue does not wrap: past its last item it asks for a reshuffle, and before
        // its first it is exhausted, as is any empty queue.
        assertEquals(MovePlan.Reshuffle, planMove(3, 2, +1, true))
        assertEquals(MovePlan.Exhausted, planMove(3, 0, -1, true))
        assertEquals(MovePlan.Exhausted, planMove(0, -1, +1, false))
    }

    @Test fun aShuffleBagNeverRepeatsAcrossRoundsAndStepsBack() {
        // Repeated because the order is random; the first pick of a new round must differ from the
        // last pick of the old round.
        repeat(50) {
            val bag = ShuffleBag()
            bag.ensure("s", listOf(1, 2, 3))
            val round = List(3) { bag.next() }
            assertEquals(setOf(1, 2, 3), round.toSet())
            assertNotEquals(round.last(), bag.next())
        }
        val bag = ShuffleBag()
        // An index beyond the three ids ends at 2, the last one.
        bag.restore("s", listOf(7, 8, 9), 5)
        assertEquals(2, bag.index)
        // With the same key, the restored ids stay even when a different list is offered.
        bag.ensure("s", listOf(1))
        assertEquals(listOf(7, 8, 9), bag.ids)
        assertEquals(8, bag.prev())
        assertEquals(7, bag.prev())
        // At the start, prev keeps returning the first id rather than going below it.
        assertEquals(7, bag.prev())
        bag.rewind()
        assertEquals(9, bag.prev())
    }

    /**
     * Season comes second by order, the empty dimension has no options, and theme is multi-choice
     * with one labelled and one unlabelled option.
     */
    private val schema = FilterSchema.fromJson(JSONObject("""{"version":3,"dimensions":[
        {"key":"season","label":"季节","order":2,"options":[{"value":"spring"},{"value":"autumn"}]},
        {"key":"empty","options":[]},
        {"key":"theme","cardinality":"multi","order":1,"options":[{"value":"a","label":"甲"},{"value":"b"}]}]}"""))

    private fun poem(id: Int, tags: String) = PoemEntity(id, "t$id", "", "", 0, 3, "", tagsJson = tags)

    @Test fun filtersOrWithinADimensionAndAcrossDimensionsAndFavouritesOverrideThem() {
        val index = FilterIndex.build(listOf(
            poem(1, """{"theme":["a"],"season":["spring"]}"""),
            poem(2, """{"theme":["b"],"season":["autumn"]}"""),
            poem(3, """{"theme":["b"]}"""),
            poem(4, "not json"),
        ), schema)
        // Values within one dimension are alternatives, so a or b matches poems 1 to 3.
        assertEquals(listOf(1, 2, 3), index.ids(mapOf("theme" to setOf("a", "b")), false, emptySet()))
        // Across dimensions, every chosen one must match, which leaves only poem 2.
        assertEquals(listOf(2), index.ids(mapOf("theme" to setOf("a", "b"), "season" to setOf("autumn")), false, emptySet()))
        // Poem 4's tags are not JSON, yet it still counts when no filter is set.
        assertEquals(4, index.count(emptyMap(), false, emptySet()))
        // With favourites only, the favourite set decides and the theme filter is ignored.
        assertEquals(listOf(4), index.ids(mapOf("theme" to setOf("a")), true, setOf(4)))
        assertNull(index.random(mapOf("season" to setOf("winter")), false, emptySet()))
    }

    @Test fun theSchemaKeepsUsableDimensionsInOrderAndJudgesSavedStateAndTags() {
        // The dimension without options is dropped and the rest are sorted by order; an option
        // without a label shows its value.
        assertEquals(listOf("theme", "season"), schema.dimensions.map { it.key })
        assertEquals("甲", schema.dimension("theme")!!.options.first().label)
        assertEquals("b", schema.dimension("theme")!!.options.last().label)
        // A schema left with no usable dimension parses to null.
        assertNull(FilterSchema.parse("""{"dimensions":[{"key":"x","options":[]}]}"""))
        // Unknown dimensions and values are dropped, and season, left empty, is dropped with them.
        assertEquals(
            mapOf("theme" to setOf("a")),
            schema.sanitize(mapOf("season" to setOf("gone"), "theme" to setOf("a", "zz"), "old" to setOf("a"))),
        )
        assertNull(schema.tagsViolation(mapOf("theme" to setOf("a", "b"), "season" to setOf("spring"))))
        assertTrue(schema.tagsViolation(mapOf("season" to setOf("spring", "autumn")))!!.contains("只允许一个值"))
        assertTrue(schema.tagsViolation(mapOf("theme" to setOf("c")))!!.contains("未知值"))
        assertTrue(schema.tagsViolation(mapOf("mood" to setOf("a")))!!.contains("未知筛选维度"))
    }

    @Test fun pinyinLinesTakeTheLinesPunctuationOnlyWhenTheSyllablesMatch() {
        // Four syllables for four characters, so each punctuation mark is placed after its
        // syllable.
        assertEquals("chuáng qián， míng yuè。", punctuatePinyinLine("床前，明月。", "chuáng qián míng yuè"))
        // Three syllables for four characters do not match, so the pinyin comes back unchanged.
        assertEquals("chuáng qián míng", punctuatePinyinLine("床前，明月。", "chuáng qián míng"))
        assertEquals("a, b", punctuatePinyinLine("床前", "a, b"))
        // The poem's own pinyin line wins over the supplied lines, while ttsTitle is taken from
        // the supplied data.
        val own = PoemEntity(1, "", "", "", 0, 3, "床前。", pinyinJson = """{"l":["chuáng qián"]}""")
        val shown = displayPinyin(own, PinyinData("", "", listOf("other"), ttsTitle = "静夜思"))!!
        assertEquals(listOf("chuáng qián。"), shown.lines)
        assertEquals("静夜思", shown.ttsTitle)
    }

    @Test fun linesSplitAfterEachStopKeepingAnOpenTail() {
        // Splits after the full stop and the question mark but not after the comma, and keeps a
        // tail that has no stop.
        assertEquals(listOf("甲，乙。", "丙？", "丁"), splitSentences("甲，乙。丙？丁"))
        assertEquals(emptyList<String>(), splitSentences("  "))
    }

    @Test fun theHighlightAndTheFollowScrollTrackOnlyTheEnginesPoem() {
        // The line is returned only when the first two ids are equal; a different or null second
        // id gives -1.
        assertEquals(2, highlightLine(5, 5, 2))
        assertEquals(-1, highlightLine(5, 6, 2))
        assertEquals(-1, highlightLine(5, null, 2))
        // Going from -1 to 0 and from 4 back to 1 both count as restarts; a step forward from 1 to
        // 2 does not.
        assertTrue(isPlaybackRestart(-1, 0))
        assertTrue(isPlaybackRestart(4, 1))
        assertFalse(isPlaybackRestart(1, 2))
        // With all else equal, a second argument 1300 larger gives a plan 1300 further, 165
        // against 1465, and only the far one jumps; starting at 165 already, or a zero fourth
        // argument, gives null.
        assertEquals(ScrollPlan(165, jump = false), poemScrollPlan(0, 900, 60, 800, 5, 2000))
        assertEquals(ScrollPlan(1465, jump = true), poemScrollPlan(0, 2200, 60, 800, 5, 2000))
        assertNull(poemScrollPlan(165, 900, 60, 800, 5, 2000))
        assertNull(poemScrollPlan(0, 900, 60, 0, 5, 2000))
    }
}
