/*
 * Derives a folder path from a request path: it drops one leading slash, cuts before the first
 * path variable, and keeps everything before the last remaining slash.
 */
package solrelin.boot.starter.swagger.utils

object Utility {

    fun resolveApiFoxFolder(input: String): String {
        if (input.isBlank()) return ""

        /*
         * 早退出：
         * 1. 任何"全是 / 或 空字符串"的输入都返回 ""
         * 2. 以及"空字符串"返回 ""
         */
        if (input.all { it == '/' }) return ""

        val relativePath =
            if (input.startsWith("/")) input.substring(1)
            else input

        val braceIndex = relativePath.indexOf('{')

        val lastSlashIndex =
            if (braceIndex != -1) {
                relativePath.substring(0, braceIndex).lastIndexOf('/')
            } else {
                relativePath.lastIndexOf('/')
            }

        // For example, /api/user/{id}/info gives api/user (the cut text is api/user/, whose last
        // slash is at 8), while /users gives an empty string.
        return if (lastSlashIndex <= 0) ""
        else relativePath.substring(0, lastSlashIndex)
    }
}
