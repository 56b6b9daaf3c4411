/*
 * Two possible outcomes of closing a session: resources released, or the close failed.
 */
package club.lorsatra.player.probe

enum class CloseResult {
    Released,
    Failed
}
