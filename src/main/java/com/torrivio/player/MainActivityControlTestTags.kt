package com.torrivio.player

/** 媒体库底部操作按钮的测试标签。 */
object MainActivityControlTestTags {
    object Action {
        const val CreateFolder = "action_create_folder"
        const val Transfer = "action_transfer"
        const val Import = "action_import"
        const val Export = "action_export"
        const val Continue = "action_continue"
        const val Trash = "action_trash"
        const val Settings = "action_settings"
    }
}
