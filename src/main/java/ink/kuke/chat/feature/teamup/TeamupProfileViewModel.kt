package ink.kuke.chat.feature.teamup

import ink.kuke.chat.core.ui.parseInstant

/**
 * 把扁平的 [TeamupComment] 整理成主楼—楼层结构。
 *
 * 主楼 = 顺着 [TeamupComment.parentId] 上溯不到更上层（parentId 为 null 或父节点缺失）的那条；
 * 直接或间接回复它的都归到该主楼之下。主楼按时间升序；每条主楼下的楼层也按时间升序。
 * 环状父链用 visited 兜底。
 */
fun buildTeamupThreads(comments: List<TeamupComment>): List<TeamupThread> {
    val byId = comments.associateBy { it.id }

    // 找 c 顺着 parentId 上溯到根。visited 防环。
    fun rootOf(c: TeamupComment): TeamupComment {
        val visited = HashSet<Long>()
        var cur = c
        while (true) {
            val pid = cur.parentId ?: return cur
            val parent = byId[pid] ?: return cur
            if (!visited.add(cur.id)) return cur
            cur = parent
        }
    }

    val mains = ArrayList<TeamupComment>()
    val flooredMap = LinkedHashMap<Long, MutableList<TeamupComment>>()
    for (c in comments) {
        val root = rootOf(c)
        if (root.id == c.id) {
            mains.add(c)
            flooredMap.getOrPut(c.id) { mutableListOf() }
        } else {
            flooredMap.getOrPut(root.id) { mutableListOf() }.add(c)
        }
    }

    val mainIds = mains.sortedBy { parseInstant(it.createdAt)?.toEpochMilli() ?: 0L }
    return mainIds.map { main ->
        val floored = flooredMap[main.id].orEmpty()
            .sortedBy { parseInstant(it.createdAt)?.toEpochMilli() ?: 0L }
        TeamupThread(main, floored)
    }
}
