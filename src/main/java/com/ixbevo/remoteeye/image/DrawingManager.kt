/*
 * Draws remotely sent shapes and text onto an editable RGB_565 copy of a bitmap and shows that
 * copy in a DrawingView. The constructor builds and displays the copy, pauses the video through
 * the TokboxManager, and then registers with the EventBus. Each ADD event is routed by its "type"
 * to a rect, path or text renderer. Each renderer builds a Paint from JSON stroke fields and
 * scales the sender's coordinates to this canvas before drawing into the shared canvas field. A
 * remove-all event swaps in a fresh copy, so later draws land on the new bitmap.
 */
package com.ixbevo.remoteeye.image

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.drawable.BitmapDrawable

import com.ixbevo.remoteeye.TokboxManager
import com.ixbevo.remoteeye.events.CanvasObjectEvent
import com.ixbevo.remoteeye.events.RemoveAllObjectsOnCanvasEvent

import java.math.BigDecimal

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONException
import org.json.JSONObject

class DrawingManager(
        private val context: Context, private val originalBitmap: Bitmap,
        private val imageView: DrawingView, tokboxManager: TokboxManager) {
    /**
     * Reassigned on every reset. The draw methods use !! because the constructor sets this field
     * before the object is registered for events.
     */
    private var canvas: Canvas? = null

    init {
        // createBitmap with a width, height and config returns a mutable bitmap, which Canvas
        // needs. RGB_565 stores 16 bits per pixel and has no alpha channel.
        val bitmap = Bitmap.createBitmap(originalBitmap.width, originalBitmap.height, Bitmap.Config.RGB_565)
        canvas = Canvas(bitmap)
        canvas!!.drawBitmap(originalBitmap, 0f, 0f, null)
        imageView.setImageDrawable(BitmapDrawable(context.resources, bitmap))
        // The published video pauses while the canvas is open; the image teardown resumes it.
        tokboxManager.pauseVideo(true)
        // Registration comes last, so no event can reach a handler before the canvas exists.
        EventBus.getDefault().register(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: CanvasObjectEvent) {
        // Actions other than ADD are ignored. An unknown "type" draws nothing but still triggers
        // an invalidate.
        if (event.action == "ADD") {
            try {
                when (event.params.getString("type")) {
                    "rect" -> drawRect(event.params)
                    "path" -> drawPath(event.params)
                    "i-text" -> drawText(event.params)
                }
                // Drawing into the bitmap does not redraw the view by itself, so the view has to
                // be told to refresh.
                imageView.invalidate()
            } catch (e: JSONException) {
                // A missing "type" skips this object and its invalidate. Later events are still
                // handled.
                e.printStackTrace()
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: RemoveAllObjectsOnCanvasEvent) {
        // Rebuilds the copy the same way as the constructor. The old bitmap and everything drawn
        // on it are dropped.
        val bitmap = Bitmap.createBitmap(originalBitmap.width, originalBitmap.height, Bitmap.Config.RGB_565)
        canvas = Canvas(bitmap)
        canvas!!.drawBitmap(originalBitmap, 0f, 0f, null)
        imageView.setImageDrawable(BitmapDrawable(context.resources, bitmap))
        imageView.removeAllObjects()
    }

    private fun drawRect(rectParams: JSONObject) {
        try {
            val paint = Paint()

            paint.style = Paint.Style.STROKE
            // The color string is parsed by Color.parseColor, for example "#ff0000".
            paint.color = Color.parseColor(rectParams.getString("stroke"))
            paint.strokeWidth = rectParams.getInt("strokeWidth").toFloat()

            // Any cap value other than "round" or "butt" becomes SQUARE.
            when (rectParams.getString("strokeLineCap")) {
                "round" -> paint.strokeCap = Paint.Cap.ROUND
                "butt" -> paint.strokeCap = Paint.Cap.BUTT
                else -> paint.strokeCap = Paint.Cap.SQUARE
            }

            // An unknown join falls back to ROUND, the same as "round".
            when (rectParams.getString("strokeLineJoin")) {
                "round" -> paint.strokeJoin = Paint.Join.ROUND
                "miter" -> paint.strokeJoin = Paint.Join.MITER
                "bevel" -> paint.strokeJoin = Paint.Join.BEVEL
                else -> paint.strokeJoin = Paint.Join.ROUND
            }

            paint.strokeMiter = rectParams.getInt("strokeMiterLimit").toFloat()

            // Dividing the Int width by a Float gives float division. For example, a 1280 px
            // canvas with a canvasWidth of 640 gives an xScale of 2.0.
            val xScale = canvas!!.width / BigDecimal.valueOf(rectParams.getDouble("canvasWidth")).toFloat()
            val yScale = canvas!!.height / BigDecimal.valueOf(rectParams.getDouble("canvasHeight")).toFloat()

            // getInt truncates fractional JSON numbers before they are scaled.
            val left = rectParams.getInt("left") * xScale
            val top = rectParams.getInt("top") * yScale
            // "width" and "height" are sizes, so they become edges by adding the scaled origin.
            // For example, a left of 10 and a width of 50 at an xScale of 2 give left 20 and right
            // 120.
            val right = rectParams.getInt("width") * xScale + left
            val bottom = rectParams.getInt("height") * yScale + top

            canvas!!.drawRect(left, top, right, bottom, paint)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    private fun drawText(textParams: JSONObject) {
        try {
            val paint = Paint()

            // Text is filled with the "fill" color. The stroke settings below are still set on the
            // Paint.
            paint.style = Paint.Style.FILL
            paint.color = Color.parseColor(textParams.getString("fill"))
            paint.strokeWidth = textParams.getInt("strokeWidth").toFloat()

            when (textParams.getString("strokeLineCap")) {
                "round" -> paint.strokeCap = Paint.Cap.ROUND
                "butt" -> paint.strokeCap = Paint.Cap.BUTT
                else -> paint.strokeCap = Paint.Cap.SQUARE
            }

            when (textParams.getString("strokeLineJoin")) {
                "round" -> paint.strokeJoin = Paint.Join.ROUND
                "miter" -> paint.strokeJoin = Paint.Join.MITER
                "bevel" -> paint.strokeJoin = Paint.Join.BEVEL
                else -> paint.strokeJoin = Paint.Join.ROUND
            }

            paint.strokeMiter = textParams.getInt("strokeMiterLimit").toFloat()
            val xScale = canvas!!.width / BigDecimal.valueOf(textParams.getDouble("canvasWidth")).toFloat()
            val yScale = canvas!!.height / BigDecimal.valueOf(textParams.getDouble("canvasHeight")).toFloat()
            // Font size scales with yScale only. For example, a fontSize of 20 with a yScale of
            // 1.5 gives 30 px.
            paint.textSize = textParams.getInt("fontSize") * yScale

            // Text coordinates and font size take the same canvasWidth/canvasHeight scaling as
            // rects and paths.
            val left = textParams.getInt("left") * xScale
            val top = textParams.getInt("top") * yScale

            // Canvas.drawText treats the y argument as the text baseline.
            canvas!!.drawText(textParams.getString("text"), left, top, paint)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    private fun drawPath(pathParam: JSONObject) {
        try {

            val paint = Paint()

            // Paths are stroked only, so closed shapes are drawn as outlines.
            paint.style = Paint.Style.STROKE
            paint.color = Color.parseColor(pathParam.getString("stroke"))
            paint.strokeWidth = pathParam.getInt("strokeWidth").toFloat()

            when (pathParam.getString("strokeLineCap")) {
                "round" -> paint.strokeCap = Paint.Cap.ROUND
                "butt" -> paint.strokeCap = Paint.Cap.BUTT
                else -> paint.strokeCap = Paint.Cap.SQUARE
            }

            when (pathParam.getString("strokeLineJoin")) {
                "round" -> paint.strokeJoin = Paint.Join.ROUND
                "miter" -> paint.strokeJoin = Paint.Join.MITER
                "bevel" -> paint.strokeJoin = Paint.Join.BEVEL
                else -> paint.strokeJoin = Paint.Join.ROUND
            }

            paint.strokeMiter = pathParam.getInt("strokeMiterLimit").toFloat()

            val xScale = canvas!!.width / BigDecimal.valueOf(pathParam.getDouble("canvasWidth")).toFloat()
            val yScale = canvas!!.height / BigDecimal.valueOf(pathParam.getDouble("canvasHeight")).toFloat()

            val path = Path()
            val pathOffset = pathParam.getJSONObject("pathOffset")

            path.offset(BigDecimal.valueOf(pathOffset.getDouble("x")).toFloat(), BigDecimal.valueOf(pathOffset.getDouble("y")).toFloat())

            // Each entry is an array that starts with a command letter. For Q, indices 1–2 hold
            // the control point and 3–4 the end point. For C, indices 1–4 hold two control points
            // and 5–6 the end point.
            val pathJsonArray = pathParam.getJSONArray("path")
            for (i in 0 until pathJsonArray.length()) {
                val pointJsonArray = pathJsonArray.getJSONArray(i)

                // Every entry is read at indices 1 and 2 before its command letter is checked; a Z
                // entry has no coordinates, so they read as 0 and go unused.
                val pointX = BigDecimal.valueOf(pointJsonArray.optDouble(1, 0.0)).toFloat() * xScale
                val pointY = BigDecimal.valueOf(pointJsonArray.optDouble(2, 0.0)).toFloat() * yScale

                // Command letters not listed here add nothing to the path, though their
                // coordinates have already been read.
                when (pointJsonArray.getString(0)) {
                    "M" -> path.moveTo(pointX, pointY)
                    "L" -> path.lineTo(pointX, pointY)
                    "Z" -> path.close()
                    "Q" -> path.quadTo(pointX, pointY,
                            BigDecimal.valueOf(pointJsonArray.getDouble(3)).toFloat() * xScale,
                            BigDecimal.valueOf(pointJsonArray.getDouble(4)).toFloat() * yScale)
                    "C" -> path.cubicTo(pointX, pointY,
                            BigDecimal.valueOf(pointJsonArray.getDouble(3)).toFloat() * xScale,
                            BigDecimal.valueOf(pointJsonArray.getDouble(4)).toFloat() * yScale,
                            BigDecimal.valueOf(pointJsonArray.getDouble(5)).toFloat() * xScale,
                            BigDecimal.valueOf(pointJsonArray.getDouble(6)).toFloat() * yScale)
                }
            }

            // The whole path is drawn in one call after every entry has been added.
            canvas!!.drawPath(path, paint)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }
}
