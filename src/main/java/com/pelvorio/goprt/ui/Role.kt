package com.pelvorio.goprt.ui

/** 用户端 / 站点端 两种身份。 */
enum class Role { USER, SITE }
