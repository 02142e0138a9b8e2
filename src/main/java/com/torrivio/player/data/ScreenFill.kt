package com.torrivio.player.data

/** 画面填充方式：适应（完整显示）/ 拉伸（变形填满）/ 铺满（裁切填满）。 */
enum class ScreenFill { FIT, STRETCH, ZOOM }
