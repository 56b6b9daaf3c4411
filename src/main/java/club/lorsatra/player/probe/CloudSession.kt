/*
 * Session contract: each request sends an op name with JSON fields and gets its JSON reply through
 * a callback; close passes its CloseResult to a callback, while destroy returns it directly.
 */
package club.lorsatra.player.probe

import org.json.JSONObject

interface CloudSession {
    fun open()

    fun cancelReply()

    fun request(op: String, fields: JSONObject, done: (JSONObject) -> Unit)

    fun close(completed: (CloseResult) -> Unit)

    fun destroy(): CloseResult
}
