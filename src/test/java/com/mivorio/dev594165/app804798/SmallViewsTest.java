/*
 * Robolectric checks for three small pieces of the app: how AspectRatioImageView sizes a 200x100
 * image, how DetachingRecyclerView drops its adapter, and which decode format Glide is built with.
 * measure() builds the image view from an attribute set and puts it inside a FrameLayout that
 * carries the android content id and is 1000 wide. It then measures the view with exact specs and
 * returns the size the view chose, so each assertion shows how the view overrode the space it was
 * offered.
 */
package com.mivorio.dev594165.app804798;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import java.lang.reflect.Method;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SmallViewsTest {

    /**
     * Robolectric's application; every view in these tests is built on it.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** A 200x100 image measured in the given space; an optional reference parent of fixed width 1000. */
    private int[] measure(final String fitMode, final String widthRatio, final int width, final int height) {
        final Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.fitMode, fitMode);
        // The reference view is set only together with a ratio; without one the view is given no
        // reference.
        if (widthRatio != null) {
            attrs.addAttribute(R.attr.referenceView, "@android:id/content").addAttribute(R.attr.widthRatio, widthRatio);
        }
        final AspectRatioImageView view = new AspectRatioImageView(context, attrs.build());
        final Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        // With the bitmap's density equal to the display's, BitmapDrawable does no density
        // scaling, so the intrinsic size stays 200x100 pixels and the expected sizes below are
        // plain ratios of it.
        bitmap.setDensity(context.getResources().getDisplayMetrics().densityDpi);
        view.setImageDrawable(new BitmapDrawable(context.getResources(), bitmap));
        final FrameLayout reference = new FrameLayout(context);
        reference.setId(android.R.id.content);
        reference.addView(view);
        // The reference is never measured here, so its width of 1000 is given only through these
        // layout params.
        reference.setLayoutParams(new ViewGroup.LayoutParams(1000, ViewGroup.LayoutParams.MATCH_PARENT));
        // Both specs are EXACTLY, yet the view may report another size; the assertions test that
        // override.
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        return new int[] { view.getMeasuredWidth(), view.getMeasuredHeight() };
    }

    @Test
    public void aspectRatioImageViewFitsWidthHeightOrBothCappedByItsReference() {
        // Fit to width: 500 wide gives 500*100/200 = 250 high, although 1000 were offered.
        assertEquals("500x250", size(measure("width", null, 500, 1000)));
        // Fit to height: 300 high gives 300*200/100 = 600 wide, which is within the 1000 offered.
        assertEquals("600x300", size(measure("height", null, 1000, 300)));
        // Fit to both keeps the image inside 400x300: a width of 400 needs 200 high, which fits,
        // while a height of 300 would need 600 wide, which does not.
        assertEquals("400x200", size(measure("width|height", null, 400, 300)));
        // Reference 1000 wide at ratio 0.5 caps the 800 available to 500.
        assertEquals("500x250", size(measure("width|height", "0.5", 800, 800)));
        // A reference that is no ancestor: the search ends at the window, and nothing is capped.
        final AspectRatioImageView inWindow = new AspectRatioImageView(context, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.referenceView, "@android:id/list").addAttribute(R.attr.widthRatio, "0.5").build());
        // setContentView puts the view under the activity's window, where no view has the list id
        // above it.
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(inWindow);
        inWindow.measure(MeasureSpec.makeMeasureSpec(800, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(800, MeasureSpec.EXACTLY));
        // The width stays at the 800 offered, so the ratio had no reference to apply to.
        assertEquals(800, inWindow.getMeasuredWidth());
    }

    /**
     * Gives a "WxH" string so that a failing assertion shows both sides of the size at once.
     */
    private static String size(final int[] size) {
        return size[0] + "x" + size[1];
    }

    @Test
    public void detachingRecyclerViewLetsGoOfItsAdapterWhenDetached() {
        // A real activity is needed so that setContentView attaches the list to a window; removing
        // it from that window is the detach under test.
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final DetachingRecyclerView list = new DetachingRecyclerView(activity);
        final RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
                return new RecyclerView.ViewHolder(new View(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            }

            @Override
            public int getItemCount() {
                // With no items, no holder is ever created; the adapter is only there to be kept
                // and then dropped.
                return 0;
            }
        };
        list.setAdapter(adapter);
        activity.setContentView(list);
        assertSame(adapter, list.getAdapter());
        ((ViewGroup)list.getParent()).removeView(list);
        // Removing the list from its parent detaches it, and after that getAdapter() is expected
        // to be null.
        assertNull(list.getAdapter());
    }

    @Test
    public void glideTakesTheModuleDecodeFormat() throws Exception {
        // Read by reflection because the test goes through a declared method, not a public API;
        // setAccessible lets a non-public one be called.
        final Method getDecodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
        getDecodeFormat.setAccessible(true);
        // Glide.get builds the singleton on first use, so the format it reports is the one set
        // while Glide was built.
        assertEquals(DecodeFormat.PREFER_ARGB_8888, getDecodeFormat.invoke(Glide.get(context)));
    }
}
