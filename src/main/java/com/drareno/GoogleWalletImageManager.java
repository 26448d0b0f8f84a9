/*
 * Registers a React Native view that shows the wallet badge centred horizontally in a FrameLayout.
 * createViewInstance inflates the badge, finds its first ImageView by depth-first search, and
 * takes that view's drawable width plus its start and end padding as the badge's natural width.
 * The container's onLayout then sizes the badge to that width, or to the container width when that
 * is narrower, at full height. When there is no ImageView or no positive intrinsic width, the
 * natural width becomes Integer.MAX_VALUE and the badge fills the container.
 */
package com.drareno;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;

public class GoogleWalletImageManager extends SimpleViewManager<FrameLayout> {
  public static final String REACT_CLASS = "GoogleWalletImageView";

  @NonNull
  @Override
  public String getName() {
    return REACT_CLASS;
  }

  @NonNull
  @Override
  protected FrameLayout createViewInstance(@NonNull ThemedReactContext reactContext) {
    View googleWalletBadge = LayoutInflater.from(reactContext).inflate(R.layout.add_to_googlewallet_badge, null);
    ImageView firstImageView = findFirstImageView(googleWalletBadge);
    int horizontalPadding = firstImageView != null ? firstImageView.getPaddingStart() + firstImageView.getPaddingEnd() : 0;
    // The sum is done in long and clamped because the MAX_VALUE fallback plus any padding would
    // overflow int; a 150 px drawable with 8 + 8 padding gives 166, while the fallback with 16
    // padding stays Integer.MAX_VALUE.
    int intrinsicBadgeWidth = (int) Math.min((long) getDrawableWidth(firstImageView) + horizontalPadding, Integer.MAX_VALUE);

    FrameLayout container = new FrameLayout(reactContext) {
      @Override
      protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        View child = getChildAt(0);
        if (child == null) {
          return;
        }

        int width = right - left;
        int height = bottom - top;
        // A 166 px badge in a 300 px container gets actualWidth 166 and childLeft (300 - 166) / 2
        // = 67; in a 120 px container it shrinks to 120 at left 0.
        int actualWidth = Math.min(intrinsicBadgeWidth, width);
        int childLeft = (width - actualWidth) / 2;

        // EXACTLY specs measured just before layout make the badge's own children lay out for the
        // clamped size, not for whatever size the FrameLayout measured.
        child.measure(
          MeasureSpec.makeMeasureSpec(actualWidth, MeasureSpec.EXACTLY),
          MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
        );
        child.layout(childLeft, 0, childLeft + actualWidth, height);
      }
    };
    container.addView(googleWalletBadge);
    return container;
  }

  private int getDrawableWidth(@Nullable ImageView imageView) {
    if (imageView == null) {
      return Integer.MAX_VALUE;
    }
    Drawable drawable = imageView.getDrawable();
    return drawable != null && drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : Integer.MAX_VALUE;
  }

  @Nullable
  private ImageView findFirstImageView(@Nullable View view) {
    // Checks the view itself first, then the children in index order, recursing into each before
    // moving on.
    if (view instanceof ImageView) {
      return (ImageView) view;
    }
    if (!(view instanceof ViewGroup)) {
      return null;
    }

    ViewGroup group = (ViewGroup) view;
    for (int index = 0; index < group.getChildCount(); index++) {
      ImageView imageView = findFirstImageView(group.getChildAt(index));
      if (imageView != null) {
        return imageView;
      }
    }
    return null;
  }
}
