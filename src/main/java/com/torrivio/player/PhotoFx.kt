package com.torrivio.player

/**
 * 图片 2D/3D 特效类型。
 */
enum class PhotoFx {
    /// 水平摇镜。
    SWAY_H,
    /// 垂直摇镜。
    SWAY_V,
    /// 组合摇镜。
    SWAY,
    /// 推镜（放大）。
    ZOOM_IN,
    /// 拉镜（缩小）。
    ZOOM_OUT,
    /// 3D 倾斜。
    TILT_3D,
    /// 3D 左右偏航。
    YAW_3D,
    /// 3D 前后推拉。
    DOLLY_3D,
    /// 3D 横向漂移。
    DRIFT,
    /// Live Photo 式短循环。
    LIVE,
}
