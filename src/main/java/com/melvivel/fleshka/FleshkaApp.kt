package com.melvivel.fleshka

import android.app.Application

/** Приложение: при старте подключает пробу и оплату. */
open class FleshkaApp : Application() {
    override fun onCreate() {
        super.onCreate()
        Oplata.ustanovit(this)
    }
}
