package ink.kuke.chat.feature.gifts

/** 收礼墙：我收到的礼物累计。 */
data class GiftWall(val charm: Int, val totalCount: Int, val summary: List<GiftWallEntry>)
