/*
 * Hands an Entry.Single notification to the controller's ignore; other entry kinds fail the cast.
 */
package ink.kuke.chat.feature.contacts

internal fun Entry.ignore(controller: NotificationController) =
    controller.ignore((this as Entry.Single).n)
