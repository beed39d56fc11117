/*
 * Robolectric tests of views used outside any screen: BadgeView, two text views that fit their
 * text to a width, and ColorPaletteDialog. The views are built directly from attribute sets made
 * with Robolectric. The dialog is subclassed so that each colour passed to updateColor lands in a
 * one-element array that the test reads.
 */
package com.torvirex.Camly.parts;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.torvirex.Camly.ui.edit.view.scale.ColorPaletteDialog;
import com.torvirex.Camly.ui.pro_baner.TextViewPlusSized;
import com.torvirex.Camly.utils.BadgeView;
import com.torvirex.Camly.utils.view.AutoResizeTextViewPostValidate;
import com.torvirex.camlypro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Parts with no screen of their own: badge, sized texts, colour picker. */
@RunWith(RobolectricTestRunner.class)
public class PartsWidgetsTest {

    /**
     * At 40 px this text is wider than 100 px, so both sizing views must shrink it to fit.
     */
    private static final String LONG_TEXT = "A text far too long for one hundred pixels";

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void badgeHidesForGoodAfterFirstClick() {
        // The badge inflates the given layout, and the settings key records that the badge has
        // been seen.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.badgeLayout, "@layout/view_edit_mask_grid")
                .addAttribute(R.attr.badgeSettingsKey, "badge_test_shown").build();
        BadgeView badge = new BadgeView(context, attrs);
        assertEquals(1, badge.getChildCount());

        // A click hides the inflated child, and a new badge with the same key inflates nothing at
        // all, so the hidden state lasts through the settings key.
        badge.performClick();
        assertEquals(View.GONE, badge.getChildAt(0).getVisibility());
        assertEquals(0, new BadgeView(context, attrs).getChildCount());
    }

    @Test
    public void textViewPlusSizedShrinksLongTextToItsWidth() {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.textPlusStretchWidth, "100px").build();
        TextViewPlusSized view = new TextViewPlusSized(context, attrs);
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40);

        view.setText(LONG_TEXT);
        // Setting the text drops the size below the starting 40 px until the text measures at most
        // 100 px.
        assertTrue(view.getTextSize() < 40);
        assertTrue(view.getPaint().measureText(LONG_TEXT) <= 100);
    }

    @Test
    public void emptyAutoResizeTextLetsMainLoopIdleAndLongTextShrinks() {
        AutoResizeTextViewPostValidate view = new AutoResizeTextViewPostValidate(context);
        // A view just created with no text leaves no pending work on the main looper.
        assertTrue(shadowOf(Looper.getMainLooper()).isIdle());

        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40);
        view.setLayoutParams(new ViewGroup.LayoutParams(100, 60));
        // Measured and laid out at exactly 100x60 before the text is set, so the view has a width
        // to fit the text into.
        view.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(60, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 100, 60);
        view.setText(LONG_TEXT);
        assertTrue(view.getPaint().measureText(LONG_TEXT) <= 100);
    }

    @Test
    public void colourPickerReportsPickedColour() {
        // A one-element array lets the anonymous subclass write the reported colour where the test
        // can read it.
        final int[] picked = {0};
        ColorPaletteDialog dialog = reportingPicker(picked);
        dialog.show();
        // Idling lets the dialog lay out, so the palette has a real width before it is touched.
        shadowOf(Looper.getMainLooper()).idle();

        View palette = dialog.findViewById(R.id.palette);
        // A touch at the palette's horizontal middle on its top edge is expected to report cyan.
        palette.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, palette.getWidth() / 2f, 0, 0));
        assertEquals(Color.CYAN, picked[0]);
    }

    @Test
    public void colourPickerCloseRestoresBlackAfterAPick() {
        final int[] picked = {0};
        ColorPaletteDialog dialog = reportingPicker(picked);
        // Black is the starting colour that close must report again.
        dialog.setColor(Color.BLACK);
        dialog.show();
        shadowOf(Looper.getMainLooper()).idle();

        View gradient = dialog.findViewById(R.id.gradient);
        // A touch at the gradient's top-left corner reports some colour, after which close reports
        // black once more.
        gradient.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        dialog.findViewById(R.id.close).performClick();
        assertEquals(Color.BLACK, picked[0]);
    }

    private static ColorPaletteDialog reportingPicker(final int[] picked) {
        // Built on a fresh activity, and updateColor is overridden so every reported colour is
        // recorded in picked.
        return new ColorPaletteDialog(Robolectric.buildActivity(Activity.class).setup().get()) {
            @Override
            protected void updateColor(int color) {
                picked[0] = color;
            }
        };
    }
}
