/*
 * Lets the user sketch freehand strokes over an image view and sends each finished stroke over a
 * SignalR hub. Touches are clamped to a rectangle that fits the image's aspect ratio inside the
 * view. That rectangle is computed in onSizeChanged, which must run before any touch, because
 * drawingRect, mBitmap and mCanvas are first set there. While a finger moves, the stroke grows in
 * mPath for live drawing and in pathPoints as rectangle-relative coordinates. On release the path
 * is baked into the offscreen bitmap, sent as JSON M, Q and L commands, and then both are cleared.
 */
package com.ixbevo.remoteeye.image

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.view.MotionEvent

import androidx.appcompat.widget.AppCompatImageView

import com.ixbevo.remoteeye.DeviceInformation

import kotlin.properties.Delegates

import com.github.signalr4j.client.hubs.HubProxy

import org.json.JSONArray
import org.json.JSONObject

class DrawingView : AppCompatImageView {
    /**
     * Set only by the full constructor; when false, onTouchEvent ignores every touch.
     */
    private var drawingAllowed: Boolean by Delegates.notNull()
    private var hub: HubProxy by Delegates.notNull()
    private var imageWidth: Int by Delegates.notNull()
    private var imageHeight: Int by Delegates.notNull()

    private var mPath: Path by Delegates.notNull()
    private var mBitmap: Bitmap by Delegates.notNull()
    private var mCanvas: Canvas by Delegates.notNull()
    private var mPaint: Paint by Delegates.notNull()
    private var mX: Float = 0f
    private var mY: Float = 0f
    /**
     * One entry per stroke step, each four floats relative to drawingRect's top-left corner. The
     * first entry holds the start point plus two zero fillers; each later entry holds a quadratic
     * segment's control point and then its end point.
     */
    private val pathPoints: ArrayList<Array<Float>> = ArrayList()
    private var drawingRect: RectF by Delegates.notNull()

    companion object {
        // Minimum movement in pixels on either axis before a move adds a segment, which thins out
        // jittery points.
        private val TOUCH_TOLERANCE = 4f
    }

    constructor(context: Context) : super(context)

    constructor(context: Context, drawingAllowed: Boolean, hub: HubProxy, imageWidth: Int, imageHeight: Int) : super(context) {
        this.drawingAllowed = drawingAllowed
        this.hub = hub
        this.imageWidth = imageWidth
        this.imageHeight = imageHeight

        mPaint = Paint()
        mPaint.style = Paint.Style.STROKE
        mPaint.color = 0xFFFF00FF.toInt()
        mPaint.strokeWidth = 6f
        mPaint.strokeCap = Paint.Cap.ROUND
        mPaint.strokeJoin = Paint.Join.ROUND
        mPaint.strokeMiter = 10f
        mPath = Path()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)

        // Offscreen bitmap that holds committed strokes; recreating it on every size change leaves
        // it blank, so earlier strokes are not kept.
        mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)

        // Fit the image's aspect ratio inside the view, centered
        val ratioW = (w.toFloat() * 1f / imageWidth)
        val ratioH = (h.toFloat() * 1f / imageHeight)
        var bw : Float
        var bh : Float
        // For a 1000x800 view and a 1920x1080 image, ratioW is about 0.52 and ratioH about 0.74,
        // so the else branch runs. That gives bw 1000 and bh 562.5, and the rectangle starts at y
        // 118.75.
        if (ratioW > ratioH) {
            bw = ratioH * imageWidth
            bh = h.toFloat()
        } else {
            bh = ratioW * imageHeight
            bw = w.toFloat()
        }
        val bx = (w - bw) / 2
        val by = (h - bh) / 2
        drawingRect = RectF(bx, by, bx + bw, by + bh)

        mCanvas = Canvas(mBitmap)
    }

    override fun draw(canvas: Canvas) {

        super.draw(canvas)

        // Committed strokes are drawn first and the stroke in progress on top of them.
        canvas.drawBitmap(mBitmap, 0f, 0f, mPaint)
        canvas.drawPath(mPath, mPaint)
    }

    private fun touchStart(x: Float, y: Float) {
        mPath.moveTo(x, y)
        val pathPoint = arrayOf<Float>(x - drawingRect.left, y - drawingRect.top, 0f, 0f)
        pathPoints.add(pathPoint)
        mX = x
        mY = y
    }

    private fun touchMove(x: Float, y: Float) {
        val dx = Math.abs(x - mX)
        val dy = Math.abs(y - mY)

        // From the last point (100,100), a move to (103,102) is ignored because both deltas are
        // below 4. A move to (105,100) adds a segment ending at (102.5,100).
        if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
            // Uses the previous point as the control point and the midpoint as the end, so
            // consecutive segments join smoothly.
            mPath.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2)
            val pathPoint = arrayOf<Float>(mX - drawingRect.left, mY - drawingRect.top, (x + mX) / 2 - drawingRect.left, (y + mY) / 2 - drawingRect.top)
            pathPoints.add(pathPoint)
            mX = x
            mY = y
        }
    }

    private fun touchUp() {
        // Closes the stroke from the last midpoint to the last accepted point; the lift-off
        // position itself is not used.
        mPath.lineTo(mX, mY)
        // commit the path to our offscreen
        mCanvas.drawPath(mPath, mPaint)

        // Must run before the reset below, since it reads pathPoints, mX and mY.
        sendPathToExpert()

        // kill this so we don't double draw
        mPath.reset()
        pathPoints.clear()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!drawingAllowed) {
            return false
        }
        var x: Float = event.getX()
        var y: Float = event.getY()

        // Clamping keeps every recorded point inside drawingRect, so the relative coordinates stay
        // between zero and the rectangle's width and height.
        if (x < drawingRect.left) x = drawingRect.left
        else if (x > drawingRect.right) x = drawingRect.right

        if (y < drawingRect.top) y = drawingRect.top
        else if (y > drawingRect.bottom) y = drawingRect.bottom

        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                touchStart(x, y)
                invalidate()
            }
            MotionEvent.ACTION_MOVE -> {
                touchMove(x, y)
                invalidate()
            }
            MotionEvent.ACTION_UP -> {
                touchUp()
                invalidate()
            }
            MotionEvent.ACTION_CANCEL -> {
                // A cancelled gesture is dropped without being committed to the bitmap or sent.
                mPath.reset()
                pathPoints.clear()
                invalidate()
            }
        }
        return true
    }

    private fun sendPathToExpert() {
        try {
            val pathObject = JSONObject()
            val path = JSONArray()

            run {
                val point = JSONArray()

                point.put(0, "M")
                // The first entry becomes the move-to command at the stroke's start point.
                point.put(1, pathPoints[0][0])
                point.put(2, pathPoints[0][1])

                path.put(0, point)
            }

            // Entries 1 to size-1 are sent as Q. The slot after them gets the closing L to the
            // final point, matching lineTo in touchUp.
            for (i in 1..pathPoints.size - 1) {
                val toAdd = pathPoints[i]
                val point = JSONArray()

                point.put(0, "Q")
                point.put(1, toAdd[0])
                point.put(2, toAdd[1])
                point.put(3, toAdd[2])
                point.put(4, toAdd[3])

                path.put(i, point)
            }

            run {
                val point = JSONArray()

                point.put(0, "L")
                point.put(1, mX - drawingRect.left)
                point.put(2, mY - drawingRect.top)

                path.put(pathPoints.size, point)
            }

            // The coordinates are view pixels measured from drawingRect, so its width is sent with
            // them as the scale they belong to.
            pathObject.put("width", drawingRect.width())
            pathObject.put("path", path)

            // JSON or hub failures are only printed, and the stroke stays drawn on the bitmap
            // either way.
            hub.invoke("SendPathObject", DeviceInformation.getUidParams(), pathObject.toString())
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    fun removeAllObjects() {
        mPath = Path()

        // Both the bitmap and the canvas are replaced, since mCanvas draws into mBitmap; the new
        // bitmap is blank and has the same size.
        mBitmap = Bitmap.createBitmap(mBitmap.width, mBitmap.height, Bitmap.Config.ARGB_8888)
        mCanvas = Canvas(mBitmap)
    }
}
