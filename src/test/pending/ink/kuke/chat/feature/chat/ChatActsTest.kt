// Pending: a ChatJobsTest method, not yet green. It reached the forward step, then a chat notice
// toasted off the main thread ("Can't toast on a thread that has not called Looper.prepare()",
// ChatScreen's notice collector) under createEmptyComposeRule(Dispatchers.Main).
    @Test
    fun actsOnMessagesReactQuoteBookmarkFeatureTranscribeRecallDeleteAndForward() {
        val group = server.conversations.create("group", "读书会", alice, listOf(bob))
        val direct = server.conversations.direct(alice, bob)
        val read = server.conversations.post(group, bob, "text", "第一章读完了")
        read.reactions["👍"] = linkedSetOf(bob.id)
        val voice = server.conversations.post(group, bob, "voice", "/uploads/messages/v.m4a",
            buildJsonObject { put("voice", buildJsonObject { put("duration_ms", 3000) }) })
        server.conversations.speech[voice.content] = "周五下午三点"
        val meet = server.conversations.post(group, bob, "text", "周五见")
        server.conversations.post(group, bob, "text", "记得带书")
        signIn(alice)
        compose.press("读书会")
        // React by joining a reaction, quote a message in a reply.
        compose.press("👍 1")
        compose.shows("👍 2")
        compose.until { alice.id in read.reactions.getValue("👍") }
        compose.hold("周五见")
        compose.press("回复")
        compose.shows("回复 Bob：周五见")
        compose.type("好的")
        compose.press("发送")
        compose.until { group.messages.any { it.content == "好的" } }
        val reply = group.messages.last()
        assertEquals(meet.id, (reply.metadata?.get("quote") as JsonObject)["message_id"].toString().toLong())
        // Bookmark, feature, transcribe.
        compose.hold("第一章读完了")
        compose.press("收藏")
        compose.until { alice.id in read.bookmarkedBy }
        compose.hold("第一章读完了")
        compose.press("设为精华")
        compose.until { read.featured }
        compose.hold("3\"")
        compose.press("转文字")
        compose.shows("周五下午三点")
        // Recall my reply, delete another for me.
        compose.hold("好的")
        compose.press("撤回")
        compose.until { reply.recalledAt != null }
        compose.hold("周五见")
        compose.press("删除")
        compose.until { alice.id in meet.hiddenFor }
        // Select two messages and forward them as one bundle.
        compose.hold("第一章读完了")
        compose.press("多选")
        compose.press("记得带书")
        compose.press("转发")
        compose.shows("转发 2 条消息给")
        compose.press("Bob")
        compose.until { direct.messages.any { it.type == "forward_bundle" } }
        val bundle = direct.messages.last().metadata!!["snapshots"] as JsonArray
        assertEquals(2, bundle.size)
    }

