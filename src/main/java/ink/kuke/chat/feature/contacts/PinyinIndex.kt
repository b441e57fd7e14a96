/*
 * Maps a contact name to an index letter A–Z or #, and sorts names. Both use one shared Chinese
 * Collator with PRIMARY strength.
 */
package ink.kuke.chat.feature.contacts

import java.text.Collator
import java.util.Locale

/**
 * 联系人字母索引分组:A–Z + #。不引第三方拼音库:用中文 Collator 与各拼音
 * 首字母的起始汉字逐个比较,定位汉字的拼音首字母。
 */
object PinyinIndex {

    /**
     * 各拼音首字母分区的起始汉字(按拼音升序)。从某个边界起到下一个边界前
     * 都属于该字母。
     */
    private val boundaries = listOf(
        'A' to '阿',
        'B' to '八',
        'C' to '嚓',
        'D' to '哒',
        'E' to '\u59b8',
        'F' to '发',
        'G' to '\u65ee',
        'H' to '哈',
        'J' to '讥',
        'K' to '咔',
        'L' to '垃',
        'M' to '痳',
        'N' to '拏',
        'O' to '噢',
        'P' to '妑',
        'Q' to '七',
        'R' to '呥',
        'S' to '\u6268',
        'T' to '它',
        'W' to '穵',
        'X' to '夕',
        'Y' to '丫',
        'Z' to '帀',
    )

    /** 中文环境的 Collator,只比较基本字符差异(PRIMARY)。 */
    private val collator: Collator by lazy {
        Collator.getInstance(Locale.CHINA).apply { strength = Collator.PRIMARY }
    }

    /** 索引条要列出的全部字母(# 在尾)。 */
    val indexLetters: List<Char> = ('A'..'Z').toList() + '#'

    /** 该联系人名应落到的索引字母。英文取首字母大写,中文按拼音首字母,其他归 #。 */
    fun letterOf(name: String): Char {
        // Leading whitespace is skipped, and empty or blank names go to #.
        val first = name.trim().firstOrNull() ?: return '#'
        val letter = when {
            first in 'a'..'z' -> first.uppercaseChar()
            first in 'A'..'Z' -> first
            // Only characters from 一 to 龥 are looked up; digits and other symbols fall to #.
            first in '一'..'龥' -> chineseLetter(first)
            else -> '#'
        }
        return letter
    }

    private fun chineseLetter(ch: Char): Char {
        val key = ch.toString()
        var letter = '#'
        for ((char, startChar) in boundaries) {
            // Because boundaries is ascending, the loop keeps the last start character that ch
            // does not sort before. For example, 八 is not below 阿 or 八 but is below 嚓, so it gets
            // B. A character sorting before 阿 stays #.
            if (collator.compare(key, startChar.toString()) < 0) break
            letter = char
        }
        return letter
    }

    /** 按中文 Collator 比较两个名字,供组内排序。 */
    fun compare(a: String, b: String): Int = collator.compare(a, b)
}
