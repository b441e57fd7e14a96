/*
 * Runs a Compose scene of code blocks grouped in stacks, holding snapshot state for stacks,
 * leaving blocks, the drag group, the snap preview and a speech bubble. update() takes new
 * AuthVars: a register change rebuilds the block set through switchBlocks, and any other change
 * goes through sync, which morphs bound blocks and adds or removes the nick block. layout() is the
 * single place that turns stack order into target positions, and most mutations end by calling it.
 * Dragging follows startDrag, then moveDrag, then endDrag; run plays a glow sequence with only one
 * runJob at a time.
 */
package ink.kuke.chat.feature.auth

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.keyframes
import androidx.compose.animation.core.tween
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.hypot

/**
 * Maximum distance between the drag group's top-left corner and a snap point for it to be offered;
 * the check is strict, so a point 40 units away is rejected.
 */
private const val SnapRange = 40f

/** 积木场景：Compose 状态 + 动画 + 拼装逻辑。*/
class BlockScene(
    private val tm: TextMeasurer,
    private val scope: CoroutineScope,
    val reduceMotion: Boolean,
    initial: AuthVars,
) {
    val stacks = mutableStateListOf<StackModel>()      // 画面上的栈
    val leaving = mutableStateListOf<LiveBlock>()      // 正在飞走的块（已脱离所在栈，单独动画）
    /**
     * Non-null only between startDrag and endDrag; its blocks belong to no stack, so allLive
     * appends them separately.
     */
    var drag: DragGroup? by mutableStateOf(null); private set
    /**
     * Current snap candidate; layout opens a gap the height of the drag group at an Insert index.
     */
    var preview: Snap? by mutableStateOf(null); private set
    /**
     * Last applied AuthVars, which make and sync read when building specs.
     */
    var vars: AuthVars = initial; private set

    // 布尔块
    val boolT = AnimFloat(if (initial.passwordsMatch) 1f else 0f)
    val boolPulse = AnimFloat(0f)        // 命中瞬间涟漪 0→1→0（reduceMotion 下不放，停在 0）
    /**
     * Mirrors the last applied passwordsMatch so setBool animates only on a real change.
     */
    private var boolOn = initial.passwordsMatch

    // stage bubble（"说"块激活时显示）
    var bubbleText: TextLayoutResult? by mutableStateOf(null); private set
    var bubbleBlock: LiveBlock? by mutableStateOf(null); private set
    val bubbleScale = AnimFloat(1f)
    val bubbleAlpha = AnimFloat(0f)

    /**
     * Both stay 0 until the host sets them, and endDrag skips clamping while either is 0.
     */
    var stageW = 0f
    var stageH = 0f

    /**
     * Starts with one stack at (28, 11) and lays it out instantly, so nothing animates on the
     * first frame.
     */
    init {
        stacks += StackModel(28f, 11f, AuthBlocks.wantIds(initial).map { make(it) })
        layout(instant = true)
    }

    /**
     * The spec comes from the current vars, so vars must be assigned before a block is made.
     */
    private fun make(id: String): LiveBlock {
        val spec = AuthBlocks.spec(id, vars)
        return LiveBlock(id, layoutSpec(spec, tm), spec.code)
    }

    /**
     * Leaving blocks are excluded, so sync, run and cancelRun never touch them.
     */
    private fun allLive(): List<LiveBlock> = stacks.flatMap { it.blocks } + (drag?.blocks ?: emptyList())
    private fun findStack(id: String): StackModel? = stacks.firstOrNull { s -> s.blocks.any { it.id == id } }

    /**
     * Equal vars return early; a register flip takes the switchBlocks path, which calls sync
     * itself.
     */
    fun update(v: AuthVars) {
        if (v == vars) return
        val regChanged = v.register != vars.register
        vars = v
        if (regChanged) switchBlocks() else sync(animateMorph = true)
    }

    /**
     * Only ids in BOUND are re-specced, and a block is laid out again only when its code differs.
     */
    private fun sync(animateMorph: Boolean) {
        for (lb in allLive()) {
            if (lb.id !in BOUND) continue
            val spec = AuthBlocks.spec(lb.id, vars)
            if (spec.code != lb.code) {
                lb.code = spec.code
                morph(lb, layoutSpec(spec, tm))
            }
        }
        setBool()
        // 昵称块（注册专属）：昵称由空变非空时加入，由非空变空时移除
        if (vars.register && animateMorph) {
            val want = vars.nick.isNotEmpty()
            val live = allLive().firstOrNull { it.id == "nick" }
            when {
                want && live == null -> {
                    // Fallback order: the stack holding say, then the one holding hat, then the
                    // first stack, and finally a new empty stack at (28, 11).
                    var qs = findStack("say") ?: findStack("hat") ?: stacks.firstOrNull() ?: StackModel(28f, 11f, emptyList()).also { stacks += it }
                    // 把 nick 插在 say 的紧后面；栈里没有 say 则放到栈末尾
                    val sayAt = qs.blocks.indexOfFirst { it.id == "say" }
                    val nb = make("nick")
                    qs.blocks.add(if (sayAt >= 0) sayAt + 1 else qs.blocks.size, nb)
                    arrive(nb, 0); layout(); return
                }
                !want && live != null -> { leave(live, 0); layout(); return }
                else -> {}
            }
        }
    }

    /**
     * Blends from the current layout to next over 320 ms; with reduced motion or a different
     * structure it jumps straight to next with progress at 1.
     */
    private fun morph(lb: LiveBlock, next: BlockLayout) {
        val cur = lb.current()
        if (reduceMotion || !sameStructure(cur, next)) {
            lb.from = next; lb.to = next; lb.morph.snap(1f); return
        }
        lb.from = cur; lb.to = next
        // from is now the current layout, so progress restarts at 0 and an interrupted morph
        // continues without a jump.
        lb.morph.snap(0f)
        lb.morph.animate(scope, 1f, tween(320, easing = LinearEasing))
    }

    private fun setBool() {
        val on = vars.passwordsMatch
        if (on == boolOn) return
        boolOn = on
        if (reduceMotion) { boolT.snap(if (on) 1f else 0f); return }
        boolT.animate(scope, if (on) 1f else 0f, tween(320, easing = AuthEase))
        // 命中时才放涟漪（0→1 再回 0）；不命中（passwordsMatch→false）不放
        if (on) {
            boolPulse.snap(0f)
            // The target is 0, but the keyframes pass through 1 at 260 ms, giving a single rise
            // and fall.
            boolPulse.animate(scope, 0f, keyframes { durationMillis = 520; 0f at 0; 1f at 260; 0f at 520 })
        }
    }

    /**
     * delay staggers several leaving blocks, in milliseconds.
     */
    private fun leave(lb: LiveBlock, delay: Int) {
        // 正被拖拽的块要离场 → 先取消拖拽手势
        if (drag?.blocks?.contains(lb) == true) endDrag(cancelled = true)
        // 立即摘离所在栈，并在场景级 leaving 里单独动画
        for (s in stacks) s.blocks.remove(lb)
        // Empty stacks are dropped so that layout, hitTest and findSnap never see them.
        stacks.removeAll { it.blocks.isEmpty() }
        lb.arriving = false; lb.pendingLaunch = null       // 入场动画被打断：清状态避免无效再放一遍
        lb.glow.snap(0f)                                     // 离场块高亮清零
        // With reduced motion the block just vanishes and is never added to leaving.
        if (reduceMotion) return
        leaving += lb
        val spec = tween<Float>(320, delay, LeaveEase)
        lb.x.animate(scope, lb.x.value + 34f, spec)
        lb.y.animate(scope, lb.y.value + 8f, spec)
        lb.scale.animate(scope, 0.98f, spec)
        lb.alpha.animate(scope, 0f, tween(240, delay, CssEase))
        // 380 ms outlasts the 320 ms tweens, so the block stays in leaving until its fade has
        // finished.
        scope.launch { kotlinx.coroutines.delay(delay + 380L); leaving.remove(lb) }
    }

    /**
     * Only marks the block; place starts the entrance on the next layout through pendingLaunch.
     */
    private fun arrive(lb: LiveBlock, delay: Int) {
        if (reduceMotion) return
        lb.arriving = true
        lb.pendingLaunch = delay
    }

    /**
     * Stacks grow downward by body height. For example, with stack y 11, bodies of 30, an Insert
     * preview at index 1 and a drag height of 60, block 0 sits at 11 and block 1 at 101.
     */
    private fun layout(instant: Boolean = false) {
        val prev = preview; val dg = drag
        val gap = dg?.height ?: 0f
        for (st in stacks) {
            var y = st.y
            for ((i, lb) in st.blocks.withIndex()) {
                if (prev != null && prev.type == SnapType.Insert && prev.stack === st && prev.at == i) y += gap
                place(lb, st.x, y, instant)
                y += lb.to.body
            }
        }
    }

    /**
     * A pending launch takes priority even over instant placement.
     */
    private fun place(lb: LiveBlock, tx: Float, ty: Float, instant: Boolean) {
        val changed = lb.retarget(tx, ty)
        val pl = lb.pendingLaunch
        when {
            pl != null -> launch(lb, tx, ty, pl)
            instant || reduceMotion -> { lb.x.snap(tx); lb.y.snap(ty) }
            // An arriving block whose target did not move is left alone, so its launch tween is
            // not replaced.
            lb.arriving && !changed -> {}
            else -> {
                val spec = tween<Float>(if (lb.arriving) 460 else 400, easing = if (lb.arriving) SnapEase else AuthEase)
                lb.x.animate(scope, tx, spec); lb.y.animate(scope, ty, spec)
            }
        }
    }

    /**
     * The block enters from 30 units left and 22 below its target, scaling and fading in; arriving
     * is cleared after delay + 300 ms, which makes it hit-testable again.
     */
    private fun launch(lb: LiveBlock, fx: Float, fy: Float, delay: Int) {
        lb.pendingLaunch = null
        lb.x.snap(fx - 30f); lb.y.snap(fy + 22f); lb.scale.snap(0.98f); lb.alpha.snap(0f)
        val spec = tween<Float>(460, delay, SnapEase)
        lb.x.animate(scope, fx, spec); lb.y.animate(scope, fy, spec)
        lb.scale.animate(scope, 1f, spec)
        lb.alpha.animate(scope, 1f, tween(200, delay, CssEase))
        scope.launch { kotlinx.coroutines.delay(delay + 300L); lb.arriving = false }
    }

    private fun switchBlocks() {
        // The run and the drag are cancelled first because blocks are about to be removed from
        // stacks.
        cancelRun()
        if (drag != null) endDrag(cancelled = true)
        val ids = AuthBlocks.wantIds(vars)
        // 移除旧块（留作飞走用）
        var i = 0
        // Only leaving blocks advance i, so the third block to leave waits 80 ms.
        for (lb in stacks.flatMap { it.blocks }) if (lb.id !in ids) { leave(lb, i * 40); i++ }
        // Built after the outgoing blocks were removed, so it holds only kept blocks, which are
        // reused in place.
        val old = stacks.flatMap { it.blocks }.associateBy { it.id }
        for (s in stacks) s.blocks.removeAll { it.id in ids }
        stacks.removeAll { it.blocks.isEmpty() }
        // 新栈
        var k = 0
        // New blocks enter at 150, 220, 290 ms and so on, in wantIds order.
        val blocks = ids.map { id -> old[id] ?: make(id).also { arrive(it, 150 + k++ * 70) } }
        val stk = StackModel(28f, 11f, blocks)
        stacks.add(0, stk)
        // Kept bound blocks pick up specs for the new register mode.
        sync(animateMorph = false)
        layout()
    }

    // ---------- drag ----------
    fun blockSpan(id: String): Pair<Float, Float>? {
        // Returns the block's top minus 1 and its full height; returns null when the id is in no
        // stack, including a dragged block.
        val st = findStack(id) ?: return null
        val i = st.blocks.indexOfFirst { it.id == id }
        val top = st.topOf(i) - 1f
        return top to st.blocks[i].to.fullHeight
    }

    /**
     * Searches the last stack and the lowest block first, so the most recently placed stack wins;
     * arriving blocks and the area below body height are ignored.
     */
    fun hitTest(x: Float, y: Float): Pair<StackModel, Int>? {
        for (si in stacks.indices.reversed()) {
            val s = stacks[si]
            for (i in s.blocks.indices.reversed()) {
                val b = s.blocks[i]
                if (!b.arriving && x >= b.x.value && x <= b.x.value + b.to.w && y >= b.y.value && y <= b.y.value + b.to.body) return s to i
            }
        }
        return null
    }

    /**
     * Lifts block i and every block below it as one group; the call is ignored while a drag exists
     * or when the index is invalid.
     */
    fun startDrag(s: StackModel, i: Int, px: Float, py: Float) {
        if (drag != null || i !in s.blocks.indices) return
        val topOf = s.topOf(i)
        val moved = s.blocks.subList(i, s.blocks.size).toList()
        repeat(moved.size) { s.blocks.removeAt(s.blocks.size - 1) }
        if (s.blocks.isEmpty()) stacks.remove(s)
        // Stores the pointer's offset from the group's top-left corner so moveDrag keeps the grab
        // point under the finger.
        val dg = DragGroup(moved, px - s.x, py - topOf, s.x, topOf)
        moved.forEach { it.scale.snap(1f) }
        drag = dg; preview = null
        if (reduceMotion) dg.lift.snap(1f) else dg.lift.animate(scope, 1f, tween(160, easing = LiftEase))
        positionDrag(dg)
        layout()
    }

    fun moveDrag(px: Float, py: Float) {
        val dg = drag ?: return
        dg.x = px - dg.gx; dg.y = py - dg.gy
        positionDrag(dg)
        val s = findSnap(dg)
        // Compares stack identity, index and type, so layout runs only when the preview really
        // changes.
        val same = s != null && preview != null && s.stack === preview!!.stack && s.at == preview!!.at && s.type == preview!!.type
        if (!same && !(s == null && preview == null)) { preview = s; layout() }
    }

    private fun positionDrag(dg: DragGroup) {
        var y = 0f
        for (lb in dg.blocks) { lb.x.snap(dg.x); lb.y.snap(dg.y + y); y += lb.to.body }
    }

    /**
     * The nearest point within SnapRange wins, and ties keep the earlier one. Insert points lie
     * after each block and are skipped for hat groups. A Top point measures from the group's
     * bottom to the stack top and is skipped when the stack already starts with a hat.
     */
    private fun findSnap(dg: DragGroup): Snap? {
        var best: Snap? = null; var bestDist = Float.MAX_VALUE
        for (st in stacks) {
            if (!dg.hat) {
                var y = st.y
                for (i in 1..st.blocks.size) {
                    y += st.blocks[i - 1].to.body
                    val dist = hypot(dg.x - st.x, dg.y - y)
                    if (dist < SnapRange && dist < bestDist) { bestDist = dist; best = Snap(SnapType.Insert, st, i, st.x, y) }
                }
            }
            if (st.blocks.firstOrNull()?.isHat == true) continue
            val dist = hypot(dg.x - st.x, dg.y + dg.height - st.y)
            if (dist < SnapRange && dist < bestDist) { bestDist = dist; best = Snap(SnapType.Top, st, 0, st.x, st.y - dg.height) }
        }
        return best
    }

    fun endDrag(cancelled: Boolean) {
        val dg = drag ?: return
        // A cancelled drag ignores the preview and becomes a free stack.
        val s = if (cancelled) null else preview
        preview = null; drag = null
        val target: StackModel
        when {
            // The membership check covers a stack removed during the drag; the insert index is
            // clamped to the current size.
            s != null && s.stack in stacks && s.type == SnapType.Insert -> { s.stack.blocks.addAll(s.at.coerceAtMost(s.stack.blocks.size), dg.blocks); target = s.stack }
            // After prepending, the stack's y moves up by the group height so the existing blocks
            // keep their positions.
            s != null && s.stack in stacks -> { s.stack.blocks.addAll(0, dg.blocks); s.stack.y -= dg.height; target = s.stack }
            else -> { target = StackModel(dg.x, dg.y, dg.blocks); stacks.add(target) }
        }
        // 夹回舞台
        if (stageW > 0f && stageH > 0f) {
            val wUse = target.blocks.maxOf { it.to.w } + 4f
            val hUse = target.height + 10f
            val minY = if (target.blocks.first().isHat) 14f else 2f
            // Clamps x to 6..stageW−wUse−6 and rounds, keeping the 2 offset; for example, 100.3
            // becomes 98.3, then floor(98.8) = 98, plus 2 gives 100.
            target.x = ((target.x - 2f).coerceIn(6f, (stageW - wUse - 6f).coerceAtLeast(6f)) + 0.5f).let { kotlin.math.floor(it) } + 2f
            target.y = ((target.y - 1f).coerceIn(minY, (stageH - hUse).coerceAtLeast(minY)) + 0.5f).let { kotlin.math.floor(it) } + 1f
        }
        // Moving the stack to the end makes hitTest find it first.
        stacks.remove(target); stacks.add(target)
        // 沉积
        val scaleND = if (reduceMotion) 1f else 1f + (1.04f - 1f) * dg.lift.value
        var y = 0f
        for (lb in dg.blocks) {
            lb.x.snap(dg.x + dg.gx - dg.gx * scaleND)
            lb.y.snap(dg.y + dg.gy + (y - dg.gy) * scaleND)
            lb.scale.snap(scaleND)
            if (scaleND != 1f) lb.scale.animate(scope, 1f, tween(400, easing = AuthEase))
            y += lb.to.body
        }
        layout()
    }

    // ---------- run ----------
    fun runMain() {
        // Runs the first stack that starts with a hat block; does nothing if there is none.
        val st = stacks.firstOrNull { it.blocks.firstOrNull()?.isHat == true } ?: return
        run(st.blocks.toList())
    }

    fun click(s: StackModel) { if (s in stacks) run(s.blocks.toList()) }

    private fun run(ids: List<LiveBlock>) {
        // A call made while a run is active, or with no blocks, is ignored.
        if (runJob?.isActive == true || ids.isEmpty()) return
        runJob = scope.launch {
            try {
                var charts = false
                for (lb in ids) {
                    // Stops once a block has left the scene during the run.
                    if (allLive().none { it === lb }) break
                    if (reduceMotion) lb.glow.snap(1f) else lb.glow.animate(scope, 1f, tween(120))
                    if (lb.id == "say") {
                        // Measured at density 1 on a single line.
                        bubbleText = tm.measure(
                            text = AnnotatedString(AuthBlocks.sayText(vars)),
                            style = TextStyle(fontSize = 14.sp, fontWeight = FontWeight.SemiBold),
                            softWrap = false,
                            maxLines = 1,
                            density = Density(1f, 1f),
                        )
                        bubbleBlock = lb; bubbleAlpha.snap(1f); charts = true
                        if (reduceMotion) bubbleScale.snap(1f) else { bubbleScale.snap(0.6f); bubbleScale.animate(scope, 1f, tween(300, easing = PopEase)) }
                    }
                    // A say block holds 700 ms and any other block 420 ms.
                    delay(if (lb.id == "say") 700 else 420)
                    if (reduceMotion) lb.glow.snap(0f) else lb.glow.animate(scope, 0f, tween(120))
                }
                if (charts) {
                    delay(1300)
                    if (!reduceMotion) { bubbleAlpha.animate(scope, 0f, tween(200)); bubbleScale.animate(scope, 0.9f, tween(200)); delay(220) }
                }
            } finally {
                // Also runs on cancellation, so glow and bubble never stay on.
                ids.forEach { it.glow.snap(0f) }
                bubbleAlpha.snap(0f); bubbleBlock = null
            }
        }
    }

    private var runJob: Job? = null
    /**
     * Clears glow on every live block and hides the bubble, matching the run's own cleanup.
     */
    private fun cancelRun() { runJob?.cancel(); runJob = null; allLive().forEach { it.glow.snap(0f) }; bubbleAlpha.snap(0f); bubbleBlock = null }
}
