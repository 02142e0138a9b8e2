/*
 * Draws a black full-screen PIN pad and builds two PIN flows on top of it. LockScreen holds the
 * digits typed so far and, on the sixth digit, passes them to onPin; the Boolean it returns
 * decides whether an error line is shown. SetPinScreen and ChangePinScreen keep their own step
 * counter and earlier entries, and use LockScreen's onPin callback to move between steps. They
 * also change the title shown for each step.
 */
package com.torrivio.player

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Backspace
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torrivio.player.data.AuthHelper

/**
 * 锁定屏：输入 PIN 或指纹解锁。
 */
@Composable
fun LockScreen(
    title: String = "",
    usePin: Boolean = true,
    useFingerprint: Boolean = false,
    onPin: (String) -> Boolean,        // 返回是否成功
    onFingerprint: () -> Unit,
) {
    // Digits typed so far, kept between zero and six characters. It is cleared after every
    // six-digit submission, whether the PIN is accepted or not.
    var entered by remember { mutableStateOf("") }
    // Set when onPin rejects a PIN. It is cleared by the next digit or a backspace, so the error
    // line stays visible until the user types again.
    var wrong by remember { mutableStateOf(false) }

    Column(
        modifier = Modifier.fillMaxSize().background(Color.Black).padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        Text("私影", color = Color.White, fontSize = 28.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(12.dp))
        Text(
            title.ifBlank {
                // Used only when the caller passes a blank title. If both usePin and
                // useFingerprint are false, only this heading appears, because neither the keypad
                // nor the fingerprint button is drawn.
                when {
                    usePin && useFingerprint -> "输入 6 位密码或使用指纹"
                    usePin -> "输入 6 位密码"
                    else -> "请使用指纹解锁"
                }
            },
            color = Color.Gray, fontSize = 15.sp
        )
        Spacer(Modifier.height(24.dp))

        // PIN 小点指示
        if (usePin) {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // A dot is filled when its index is below entered.length; with three digits typed,
                // dots 0 to 2 are white and dots 3 to 5 are dim.
                repeat(6) { idx ->
                    Box(
                        Modifier.size(14.dp).clip(CircleShape)
                            .background(if (idx < entered.length) Color.White else Color.White.copy(alpha = 0.2f))
                    )
                }
            }
        }

        if (wrong && usePin) {
            Spacer(Modifier.height(10.dp))
            Text("密码错误", color = Color(0xFFFF5252), fontSize = 13.sp)
        }

        Spacer(Modifier.height(36.dp))

        // The large fingerprint button replaces the keypad only when there is no PIN entry at all;
        // with both options on, fingerprint becomes the bottom-left key instead.
        if (!usePin && useFingerprint) {
            Box(
                Modifier.size(96.dp).clip(CircleShape)
                    .background(Color(0xFF1A1A1A))
                    .clickable(onClick = onFingerprint),
                contentAlignment = Alignment.Center
            ) {
                Icon(Icons.Default.Fingerprint, "指纹", Modifier.size(48.dp), tint = Color.White)
            }
            Spacer(Modifier.height(16.dp))
            Text("点击指纹图标重试", color = Color.Gray, fontSize = 13.sp)
        } else if (usePin) {
            // 数字键盘
            val rows = listOf(
                listOf("1", "2", "3"),
                listOf("4", "5", "6"),
                listOf("7", "8", "9"),
                listOf(if (useFingerprint) "F" else "", "0", "D")
            )
            // The bottom row uses sentinel keys. "F" is fingerprint, "D" is delete, and an empty
            // string gives a transparent, unclickable slot that keeps the three-column layout when
            // fingerprint is off.
            rows.forEach { row ->
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
                    row.forEach { key ->
                        val isBlank = key.isBlank()
                        Box(
                            Modifier.size(72.dp).clip(CircleShape)
                                .background(if (isBlank) Color.Transparent else Color(0xFF1A1A1A))
                                .clickable(enabled = !isBlank) {
                                    when (key) {
                                        "D" -> {
                                            // Backspace on an empty entry does nothing, but it
                                            // still clears the error flag.
                                            if (entered.isNotEmpty()) entered = entered.dropLast(1)
                                            wrong = false
                                        }
                                        "F" -> onFingerprint()
                                        else -> {
                                            // Digits beyond six are ignored, although in practice
                                            // entered is reset as soon as it reaches six.
                                            if (entered.length < 6) {
                                                entered += key
                                                wrong = false
                                                if (entered.length == 6) {
                                                    val ok = onPin(entered)
                                                    // Clearing the entry after success too means a
                                                    // multi-step caller starts its next step with empty
                                                    // dots.
                                                    if (ok) entered = "" else { wrong = true; entered = "" }
                                                }
                                            }
                                        }
                                    }
                                },
                            contentAlignment = Alignment.Center
                        ) {
                            when (key) {
                                "D" -> Icon(Icons.AutoMirrored.Filled.Backspace, "删除", tint = Color.White)
                                "F" -> Icon(Icons.Default.Fingerprint, "指纹", Modifier.size(32.dp), tint = Color.White)
                                else -> Text(key, color = Color.White, fontSize = 24.sp)
                            }
                        }
                    }
                }
                Spacer(Modifier.height(12.dp))
            }
        }
    }
}

/** 通用 6 位数字密码设置：输入两次确认 */
@Composable
fun SetPinScreen(
    title: String = "设置 6 位数字密码",
    confirmTitle: String = "再输入一次确认",
    validate: (String) -> Boolean = { false },
    onDone: (String) -> Unit
) {
    // Holds the first entry until the confirmation is typed.
    var first by remember { mutableStateOf("") }
    var step by remember { mutableStateOf(0) }  // 0 首输, 1 确认
    LockScreen(
        title = if (step == 0) title else confirmTitle,
        usePin = true,
        useFingerprint = false,
        onPin = { pin ->
            if (pin.length != 6) false
            else if (step == 0) {
                // A true result from validate rejects the PIN, and the step stays at 0. The
                // default validate returns false, so every six-digit PIN is accepted.
                if (validate(pin)) false
                else { first = pin; step = 1; true }
            } else {
                // On a mismatch, the flow restarts from the first entry, so both PINs must be
                // typed again. The false result makes LockScreen show the error line.
                if (pin == first) { onDone(pin); true }
                else { step = 0; first = ""; false }
            }
        },
        onFingerprint = {}
    )
}

/** 修改密码流程：先验证旧密码，再设新密码 */
@Composable
fun ChangePinScreen(
    currentHash: String,
    onDone: (String) -> Unit,
    onCancel: () -> Unit,
    validate: (String) -> Boolean = { false }
) {
    // 步骤：0=输入当前密码，1=输入新密码，2=确认新密码
    var step by remember { mutableIntStateOf(0) }
    // The first entry of the new PIN, compared against the confirmation in step 2.
    var new1 by remember { mutableStateOf("") }
    // Back at any step leaves the whole flow through onCancel instead of going back one step.
    BackHandler(onBack = onCancel)
    val title = when (step) { 0 -> "输入当前密码"; 1 -> "输入新的 6 位密码"; else -> "再输入一次新密码" }
    LockScreen(
        title = title, usePin = true, useFingerprint = false,
        onPin = { input ->
            if (input.length != 6) false
            else when (step) {
                0 -> {
                    // The typed PIN is checked against the stored hash with AuthHelper.matches. A
                    // wrong PIN keeps the flow at step 0 and shows the error.
                    if (AuthHelper.matches(input, currentHash)) { step = 1; true } else false
                }
                // As in SetPinScreen, a true result from validate rejects the new PIN.
                1 -> if (validate(input)) false else { new1 = input; step = 2; true }
                else -> {
                    // A mismatch returns to step 1, not step 0, so the current PIN is not checked
                    // again. For example, entering 111111 and then 222222 asks for the new PIN
                    // once more.
                    if (input == new1) { onDone(input); true }
                    else { step = 1; new1 = ""; false }
                }
            }
        },
        onFingerprint = {}
    )
}
