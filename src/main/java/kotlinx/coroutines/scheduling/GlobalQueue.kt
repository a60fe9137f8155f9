package kotlinx.coroutines.scheduling

import kotlinx.coroutines.internal.LockFreeMPMCQueue
import kotlinx.coroutines.internal.LockFreeMPMCQueueNode

open class GlobalQueue : LockFreeMPMCQueue<Task>() {
    /**
     * Returns `true` if added, `false` when queue is closed
     */
    fun a(task: Task): Boolean {
        while (true) { // lock-free loop on queue tail
            val tail = b()
            val nextTask = tail.a()
            if (nextTask != null) {
                b(tail, nextTask) // help advance tail
                continue // and retry
            }
            // This check runs only once the tail has no successor.
            if (tail === kotlinx.coroutines.scheduling.a()) return false // this queue is closed for addition
            if (tail.a(null, task)) {
                // actually add task
                b(tail, task) // and try to advance tail reference
                return true
            }
        }
    }

    /**
     * Returns `null` if the queue is empty or closed
     */
    fun d(): Task? {
        while (true) { // lock-free loop on queue head
            val head = a()
            val headNext = head.a() ?: return null
            if (headNext === kotlinx.coroutines.scheduling.a()) return null
            // When a(head, headNext) returns false, the loop rereads head and retries. Only a true
            // result hands headNext to this caller.
            if (a(head, headNext)) return headNext
        }
    }

    /**
     * Removes the head task only if it runs in blocking mode, otherwise returns `null`
     */
    open fun e(): Task? {
        while (true) { // lock-free loop on queue head
            val head = a()
            val headNext = head.a() ?: return null
            // A head task in any other mode stays queued, and the caller gets null, just as for an
            // empty queue.
            if (headNext.b() != TaskMode.PROBABLY_BLOCKING) return null
            if (a(head, headNext)) return headNext
        }
    }
}
