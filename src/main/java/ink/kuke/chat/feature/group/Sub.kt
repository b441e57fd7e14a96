/*
 * Enumerates sub-page destinations as singleton data objects; since Sub is sealed, a `when` over
 * it can cover every case without an else branch.
 */
package ink.kuke.chat.feature.group

sealed interface Sub {
    data object Members : Sub
    data object MessageSetting : Sub
    data object Report : Sub
    data object JoinRequests : Sub
    // Edit-field sub-pages.
    data object EditName : Sub
    data object EditRemark : Sub
    data object EditDescription : Sub
    data object EditNickname : Sub
    data object EditJoinQuestion : Sub
    data object ConfirmLeave : Sub
    data object ConfirmClear : Sub
}
