/*
 * Checks the two payment badge views. Created by view-manager name or built directly, each
 * inflates its text, background and artwork. The wallet badge is centred in a wide container and
 * shrinks to the container's width when the container is narrower than it.
 */
package com.drareno

import android.view.View.MeasureSpec
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BadgesTest {
    /**
     * Exact width and a fixed height of 100 make the badge position depend only on the width
     * passed.
     */
    private fun layOut(container: FrameLayout, width: Int) {
        container.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY))
        container.layout(0, 0, width, 100)
    }

    @Test
    fun badgesInflateTheirArtAndWalletBadgeIsCentredAndCapped() {
        val activity = launch()
        val pay = host.createView("GooglePayImageView", activity) as TextView
        assertEquals(activity.getString(R.string.buy_with_googlepay), pay.text)
        assertNotNull(pay.background)
        assertTrue(GooglePayImage(activity).getChildAt(0) is TextView)
        val walletArt = (GoogleWalletImage(activity).getChildAt(0) as FrameLayout).getChildAt(0) as ImageView
        assertTrue(walletArt.drawable.intrinsicWidth > 0)

        val container = host.createView("GoogleWalletImageView", activity) as FrameLayout
        val badge = container.getChildAt(0) as FrameLayout
        val art = badge.getChildAt(0) as ImageView
        assertEquals(activity.getString(R.string.add_to_googlewallet), (badge.getChildAt(1) as TextView).text)
        // Expected badge width is the artwork's intrinsic width plus horizontal padding. For
        // example, 200 plus 10 on each side gives 220, so a 1000-wide container puts the badge at
        // left 390.
        val width = art.drawable.intrinsicWidth + art.paddingStart + art.paddingEnd
        layOut(container, 1000)
        assertEquals((1000 - width) / 2, badge.left)
        assertEquals(width, badge.width)
        // At half the badge width, the badge starts at 0 and takes the container's width.
        layOut(container, width / 2)
        assertEquals(0, badge.left)
        assertEquals(width / 2, badge.width)
    }
}
