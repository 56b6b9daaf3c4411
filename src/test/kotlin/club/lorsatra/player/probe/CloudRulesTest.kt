/*
 * Checks CloudNavigation's asset and path rules, PublicProfile.read's filtering of nickname,
 * public id and avatar address, FolderTrail's depth, id and page rules, and the order in which
 * SurfaceRetirement closes and destroys.
 */
package club.lorsatra.player.probe

import org.junit.Assert.*
import org.junit.Test

// The rules the embedded cloud page rests on; plain Kotlin, no Android.
class CloudRulesTest {
    /**
     * The index is served only for GET with the flag true, client.js for any GET, and view.css or
     * unknown files never. Only the exact index is allowed. A path under /_player on the app host
     * is reserved whatever the case, dot segments, user info or port; a nested path, another host
     * or a relative path is not.
     */
    @Test fun navigationServesOnlyBundledFilesAndGuardsReservedPath() {
        val n = CloudNavigation
        assertEquals("index.html", n.asset(n.INDEX, "GET", true))
        assertNull(n.asset(n.INDEX, "GET", false))
        assertNull(n.asset(n.INDEX, "POST", true))
        assertEquals("client.js", n.asset(n.ROOT + "client.js", "GET", false))
        assertNull(n.asset(n.ROOT + "view.css", "GET", true))
        assertNull(n.asset(n.ROOT + "x.js", "GET", false))
        assertTrue(n.allows(n.INDEX))
        listOf(n.INDEX + "?a", n.INDEX + "#a", null).forEach { assertFalse(n.allows(it)) }
        val host = "https://app.vendor.example"
        listOf("$host/_player/x", "https://APP.vendor.example/_PLAYER", "$host/a/../_player/x", "$host/./_player",
            "https://u@app.vendor.example:8443/_player", "$host/_player/a b").forEach { assertTrue(it, n.reserved(it)) }
        listOf("$host/a/_player", "https://cdn.example/_player", "https://app.vendor.example@cdn.example/_player",
            "https://app.vendor.example.cdn.example/_player", "/_player/x").forEach { assertFalse(it, n.reserved(it)) }
    }

    /**
     * Nicknames are trimmed and kept up to 128 characters; a null, blank, control-character or
     * 129-character name gives the fallback label. Public ids pass only in the upper-case forms
     * listed. Avatars need one of three host patterns and the exact path shape with a png, webp or
     * jpg suffix.
     */
    @Test fun profileKeepsOnlyTrustedFields() {
        fun name(n: String?) = PublicProfile.read(n, null, null).nickname
        assertEquals("山野", name(" 山野 "))
        assertEquals("a".repeat(128), name("a".repeat(128)))
        listOf(null, " ", "a\u0007", "a".repeat(129)).forEach { assertEquals("已登录攀登者通行证", name(it)) }
        fun id(i: String) = PublicProfile.read("n", i, null).publicId
        listOf("PDZ1001", "PDZ100234", "PDZ9999999999").forEach { assertEquals(it, id(it)) }
        listOf("PDZ1000", "PDZ0123", "PDZ123", "PDZ12345678901", "pdz1234", " PDZ1234").forEach { assertNull(it, id(it)) }
        val path = "/avatars/123e4567-e89b-12d3-a456-426614174000/0123456789abcdef"
        fun avatar(u: String) = PublicProfile.read("n", null, u).avatar
        listOf("https://cdn.player.example$path.png", "https://b.oss-cn-hz.aliyuncs.com/u_1$path.webp",
            "https://b.cos.ap-sh.myqcloud.com$path.jpg").forEach { assertEquals(it, avatar(it).toString()) }
        listOf("http://cdn.player.example$path.png", "https://cdn.player.example:443$path.png", "https://player.example$path.png",
            "https://CDN.player.example$path.png", "https://cdn.player.example.evil.com$path.png", "https://u@cdn.player.example$path.png",
            "https://cdn.player.example$path.png?x", "https://cdn.player.example$path.gif", "https://cdn.player.example${path.uppercase()}.png",
            "https://cdn.player.example/a/..$path.png", "https://cdn.player.example/${"a".repeat(2048)}$path.png")
            .forEach { assertNull(it, avatar(it)) }
    }

    /**
     * The trail starts at the community list, page 1. It refuses empty, slash, non-ASCII and
     * 129-character ids, and allows two folders deep, so a third enter fails. Page 3 set at the
     * root comes back after two ups, and up fails at the root.
     */
    @Test fun trailHoldsTwoFoldersWithValidIdsAndPages() {
        val t = FolderTrail()
        assertEquals(FolderPage(null, "", 1) to "communities", t.current to t.kind)
        listOf("", "a/b", "é", "a".repeat(129)).forEach { assertFalse(it, t.enter(it, "x")) }
        t.paginate(3)
        assertTrue(t.enter("A_-9", "A"))
        assertEquals("courses", t.kind)
        assertTrue(t.enter("a".repeat(128), "B"))
        assertFalse(t.enter("c", "C"))
        assertEquals("lessons", t.kind)
        assertEquals(listOf(null, "A_-9", "a".repeat(128)), t.snapshot().map { it.id })
        assertTrue(t.up() && t.up())
        assertEquals(3, t.current.page)
        assertFalse(t.up())
        t.enter("b", "B"); t.reset()
        assertEquals(listOf(FolderPage(null, "", 1)), t.snapshot())
    }

    /**
     * Two closes while exiting start one exit; the first done removes the view and answers both
     * with Released, and the second done does nothing. A destroy during the exit answers the
     * pending close, and the late done leaves "c" in place. An exit hook that throws, or a remove
     * that throws, gives Failed.
     */
    @Test fun retirementRemovesOnFirstDoneOnly() {
        val log = mutableListOf<String>()
        val dones = mutableListOf<() -> Unit>()
        val r = SurfaceRetirement<String>({ v, done -> log += "exit $v"; dones += done }, { log += "settled" },
            { log += "remove $it" }, { log += "end" })
        r.create { "a" }
        r.close { log += "closed $it" }
        r.close { log += "twice $it" }
        assertEquals(listOf("exit a"), log)
        dones[0](); dones[0]()
        assertEquals(listOf("exit a", "settled", "remove a", "end", "closed Released", "twice Released"), log)
        log.clear()
        r.create { "b" }
        r.close { log += "closed $it" }
        // done never comes: destroy while exiting answers the close; a late done leaves the next view alone
        assertEquals(CloseResult.Released, r.destroy())
        r.create { "c" }
        dones[1]()
        assertEquals(listOf("exit b", "settled", "remove b", "end", "closed Released"), log)
        assertEquals("c", r.current)
        var got: CloseResult? = null
        SurfaceRetirement<String>({ _, _ -> error("exit") }, {}, {}, {}).apply { create { "d" }; close { got = it } }
        assertEquals(CloseResult.Failed, got)
        assertEquals(CloseResult.Failed, SurfaceRetirement<String>({ _, _ -> }, {}, { error("remove") }, {}).run { create { "e" }; destroy() })
    }
}
