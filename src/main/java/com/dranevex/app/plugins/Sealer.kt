package com.dranevex.app.plugins

/** Seals bytes so that only this app can open them; open fails on altered input. */
interface Sealer {
    fun seal(plain: ByteArray): ByteArray
    fun open(sealed: ByteArray): ByteArray
}
