/*
 * Accepts an Entry.Single notification by calling the controller's decide with true.
 */
package ink.kuke.chat.feature.contacts

internal fun Entry.accept(controller: NotificationController) =
    controller.decide((this as Entry.Single).n, true)
