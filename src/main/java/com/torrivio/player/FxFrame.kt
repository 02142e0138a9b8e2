package com.torrivio.player

/** 逐帧变换参数（缩放/位移/旋转）。 */
internal data class FxFrame(
    val scale: Float,       // 缩放
    val tx: Float,          // 水平位移
    val ty: Float,          // 垂直位移
    val rot: Float,         // 旋转角
    val rotX: Float,        // 绕 X 轴旋转角
    val rotY: Float,        // 绕 Y 轴旋转角
)
