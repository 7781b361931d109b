/*
 * Controls a font icon that marks the microphone as muted. Callers use show and hide, and an
 * active ShowMainScreenEvent from the default EventBus also hides it.
 */
package com.ixbevo.remoteeye.ui

import android.content.Context
import android.view.View
import android.widget.TextView
import com.ixbevo.remoteeye.Utils
import com.ixbevo.remoteeye.events.ShowMainScreenEvent
import com.ixbevo.remoteeye.fontawesome.FontManager
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class IconMuteMicrophone(private val muteMicPictureIcon: TextView, context: Context) {

    init {
        muteMicPictureIcon.typeface = FontManager.getTypeface(context, "FontAwesome/FontAwesome.ttf")
        EventBus.getDefault().register(this)
        Utils.onDestroy(context) { EventBus.getDefault().unregister(this) }
    }

    fun show() {
        muteMicPictureIcon.visibility = View.VISIBLE
    }

    fun hide() {
        // GONE takes the icon out of the layout, unlike INVISIBLE.
        muteMicPictureIcon.visibility = View.GONE
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: ShowMainScreenEvent) {
        // An inactive event leaves the icon as it is.
        if(event.isActive) hide()
    }
}
