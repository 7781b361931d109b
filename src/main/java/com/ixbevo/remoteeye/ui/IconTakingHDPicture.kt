/*
 * Shows a font icon while an HD picture is being taken. It starts hidden, a TakeHDPictureEvent on
 * the default EventBus makes it visible, and callers clear it with hide.
 */
package com.ixbevo.remoteeye.ui

import android.content.Context
import android.view.View
import android.widget.TextView
import com.ixbevo.remoteeye.Utils
import com.ixbevo.remoteeye.events.TakeHDPictureEvent
import com.ixbevo.remoteeye.fontawesome.FontManager
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class IconTakingHDPicture(private val takingHDPictureIcon: TextView, context: Context) {

    init {
        takingHDPictureIcon.typeface = FontManager.getTypeface(context, "FontAwesome/FontAwesome.ttf")
        // Hidden before registering, so the icon stays gone until the first TakeHDPictureEvent
        // arrives.
        hide()
        EventBus.getDefault().register(this)
        Utils.onDestroy(context) { EventBus.getDefault().unregister(this) }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: TakeHDPictureEvent) {
        takingHDPictureIcon.visibility = View.VISIBLE
    }

    fun hide() {
        takingHDPictureIcon.visibility = View.GONE
    }
}
