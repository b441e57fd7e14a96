/*
 * Holds an oid and an optional, nullable access key.
 */
package ink.kuke.chat.feature.teamup

data class CcwRef(val oid: String, val accessKey: String?)
