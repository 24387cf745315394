package ixlelin

import timber.log.Timber

// do nothing
class ReleaseTree: Timber.Tree() {
    /**
     * Discards every log call, so a planted tree produces no output.
     */
    override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
        // do nothing
    }
}
