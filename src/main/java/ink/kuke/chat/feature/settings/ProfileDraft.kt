/*
 * Converts a MyProfile into a ProfileDraft where every field is a non-null string: missing text
 * becomes empty, and layout, card style and accent are limited to accepted values.
 */
package ink.kuke.chat.feature.settings

internal data class ProfileDraft(
    val nickname: String,
    val avatarUrl: String,
    val bio: String,
    val title: String,
    val tagline: String,
    val status: String,
    val location: String,
    val interests: String,
    val layout: String,
    val cardStyle: String,
    val accent: String,
    val cover: String,
) {
    companion object {
        // Unknown layouts, card styles and malformed accent colors fall back to defaults.
        fun from(p: MyProfile): ProfileDraft {
            // The whole string must be "#" plus six hex digits, so a null, "168bff" or "#168bff80"
            // all fall back.
            val accent = p.profileAccentColor.takeIf { it?.matches(Regex("#[0-9a-fA-F]{6}")) == true } ?: "#168bff"
            // Only the first element of each Layouts pair is a valid key; a null value is never in
            // that list and gets "classic".
            fun String?.safeLayout() = takeIf { it in Layouts.map(Pair<String, String>::first) } ?: "classic"
            fun String?.safeCardStyle() = takeIf { it in CardStyles.map(Pair<String, String>::first) } ?: "soft"
            // For cover, a non-null pending URL wins over the saved one, even when it is empty.
            return ProfileDraft(
                nickname = p.nickname.orEmpty(),
                avatarUrl = p.avatarUrl.orEmpty(),
                bio = p.bio.orEmpty(),
                title = p.profileTitle.orEmpty(),
                tagline = p.profileTagline.orEmpty(),
                status = p.profileStatus.orEmpty(),
                location = p.profileLocation.orEmpty(),
                interests = p.profileInterests.orEmpty(),
                layout = p.profileLayout.safeLayout(),
                cardStyle = p.profileCardStyle.safeCardStyle(),
                accent = accent,
                cover = p.profileCoverPendingUrl ?: p.profileCoverUrl.orEmpty(),
            )
        }
    }
}
