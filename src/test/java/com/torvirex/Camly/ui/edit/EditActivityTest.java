package com.torvirex.Camly.ui.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.torvirex.Camly.TestPictures;
import com.torvirex.camlypro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EditActivityTest {

    @Test
    public void opensThePictureOfTheIntent() throws Exception {
        EditActivity activity = TestPictures.startEdit(RuntimeEnvironment.getApplication());

        Bitmap shown = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.image)).getDrawable()).getBitmap();
        assertSame(activity.getBitmap(), shown);
        assertEquals(TestPictures.WIDTH, shown.getWidth());
        assertEquals(Color.rgb(255, 0, 100), shown.getPixel(TestPictures.WIDTH - 1, 0));
        assertEquals(View.GONE, activity.findViewById(R.id.water).getVisibility());
        assertEquals(0, activity.getHistory().getActions().size());
    }
}
