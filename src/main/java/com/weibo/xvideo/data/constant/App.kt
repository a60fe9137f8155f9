package com.weibo.xvideo.data.constant

object App {

    object Main {

        // Base code 2000 offset by the page
        fun formatCode(page: Int): String {
            // Plain integer addition, so page 5 gives "2005" and page -1 gives "1999".
            return ("2000".toInt() + page).toString()
        }
    }
}
