/*
 * Asks the user for an output width, height, format and quality, and reports the choice through
 * the abstract onSizeChosen, which a subclass implements. show fills the fields from the previous,
 * maximum or normal size, in that order of preference. It then installs two text watchers that
 * keep width and height in the normal size's aspect ratio. The positive button's real handler is
 * attached only after the dialog is shown, so a press runs validation and closes the dialog only
 * when both fields pass. validateWidth, validateHeight and getNumber are shared by that handler
 * and the watchers.
 */
package com.torvirex.Camly.ui.share;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.torvirex.camlypro.R;

public abstract class CustomSizeDialog {
    /**
     * Upper bound for both fields; when null, any positive value passes validation.
     */
    private final Rect maxSize;
    private final Rect previousSize;
    private final Context context;
    private final Bitmap.CompressFormat compressFormat;
    private final int quality;
    /**
     * Source of the aspect ratio the watchers keep; when null, editing one field leaves the other
     * alone.
     */
    private final Rect normalSize;
    /**
     * Kept in fields so that each watcher can detach and reattach the other while it rewrites that
     * field.
     */
    private TextWatcher widthTextWatcher;
    private TextWatcher heightTextWatcher;

    public CustomSizeDialog(Rect normalSize, Rect maxSize, Rect previousSize, Context context, Bitmap.CompressFormat compressFormat, int quality) {
        this.normalSize = normalSize;
        this.maxSize = maxSize;
        this.previousSize = previousSize;
        this.context = context;
        this.compressFormat = compressFormat;
        this.quality = quality;
    }


    /**
     * Called only from the positive button once both fields validate, before the dialog is
     * dismissed; quality is the seek bar value, 0 to 100.
     */
    public abstract void onSizeChosen(int width, int height, Bitmap.CompressFormat format, int quality);

    public void show() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);


        View view = LayoutInflater.from(context).inflate(R.layout.view_share_customsize_dialog, null);

        final EditText widthTextView = (EditText) view.findViewById(R.id.width);
        final EditText heightTextView = (EditText) view.findViewById(R.id.height);
        final Spinner formatView = (Spinner) view.findViewById(R.id.format);
        final SeekBar qualityBar = (SeekBar) view.findViewById(R.id.quality);

        if (previousSize != null) {
            widthTextView.setText("" + previousSize.width());
            heightTextView.setText("" + previousSize.height());
        } else if (maxSize != null) {
            widthTextView.setText("" + maxSize.width());
            heightTextView.setText("" + maxSize.height());
        } else if(normalSize != null){
            widthTextView.setText("" + normalSize.width());
            heightTextView.setText("" + normalSize.height());
        }

        // Watchers are added after the initial values are set, so filling the fields does not
        // start a recalculation.
        setTextWatchers(widthTextView, heightTextView);

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(context,
                R.array.share_customsize_dialog_quality_values, R.layout.share_customsize_dialof_spinner_item);
        adapter.setDropDownViewResource(R.layout.share_customsize_dialog_spinner_item_dropdown);
        formatView.setAdapter(adapter);
        // Position 0 means JPEG and every other position means PNG, both here and when the choice
        // is read back; any format other than JPEG preselects position 1.
        formatView.setSelection(compressFormat == Bitmap.CompressFormat.JPEG ? 0 : 1);

        qualityBar.setMax(100);
        qualityBar.setProgress(quality);

        builder.setView(view);
        builder.setNegativeButton(R.string.edit_share_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try{
                    dialog.dismiss();
                }catch(Throwable ex){
                    ex.printStackTrace();
                }
            }
        });
        // The empty listener only makes the button exist. Its real handler is set after show,
        // which stops the dialog from closing by itself when input is invalid.
        builder.setPositiveButton(R.string.edit_dialog_image_not_loaded_button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //to override later
            }
        });

        // If showing the dialog throws, the error is only printed and onSizeChosen is never
        // called.
        try{
            final AlertDialog alertDialog = builder.show();
            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    int height = getNumber(heightTextView);
                    int width = getNumber(widthTextView);
                    // Because && short-circuits, an invalid width stops here and the height
                    // field's error is not refreshed until the width passes.
                    if (validateWidth(widthTextView) && validateHeight(heightTextView)) {
                        Bitmap.CompressFormat format = formatView.getSelectedItemPosition() == 0 ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG;
                        int quality = qualityBar.getProgress();
                        onSizeChosen(width, height, format, quality);
                        try{
                            alertDialog.dismiss();
                        }catch(Throwable ex){
                            ex.printStackTrace();
                        }
                    }
                }
            });
        }catch(Throwable ex){
            ex.printStackTrace();
        }

    }

    /**
     * Zero also covers an empty or unparsable field, since getNumber returns 0 then. With maxSize
     * known, zero shows the too-low message filled with the maximum height, and values above it
     * show the too-big message. A valid value clears the error.
     */
    private boolean validateHeight(EditText heightTextView) {
        boolean valid = false;
        int height = getNumber(heightTextView);
        if (height < 0) {
            heightTextView.setError(context.getString(R.string.share_customsize_dialog_height_error));
        } else if (height == 0) {
            heightTextView.setError(maxSize == null ? context.getString(R.string.share_customsize_dialog_height_error) : String.format(context.getString(R.string.share_customsize_dialog_height_error_too_low), maxSize.height()));
        } else if (maxSize != null && height > maxSize.height()) {
            heightTextView.setError(String.format(context.getString(R.string.share_customsize_dialog_height_error_too_big), maxSize.height()));
        } else {
            heightTextView.setError(null);
            valid = true;
        }
        return valid;
    }

    private boolean validateWidth(EditText widthTextView) {
        boolean valid = false;
        int width = getNumber(widthTextView);
        if (width < 0) {
            widthTextView.setError(context.getString(R.string.share_customsize_dialog_width_error));
        } else if(width == 0){
            widthTextView.setError(maxSize == null ? context.getString(R.string.share_customsize_dialog_width_error) : String.format(context.getString(R.string.share_customsize_dialog_width_error_too_low), maxSize.width()));
        }  else if (maxSize != null && width > maxSize.width()) {
            widthTextView.setError(String.format(context.getString(R.string.share_customsize_dialog_width_error_too_big), maxSize.width()));
        } else {
            widthTextView.setError(null);
            valid = true;
        }
        return valid;
    }

    private void setTextWatchers(final EditText widthTextView, final EditText heightTextView) {
        widthTextWatcher = new TextWatcher(){

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                int width = getNumber(widthTextView);
                // A zero or negative width only marks the field and leaves the height as it was.
                if(width <= 0){
                    widthTextView.setError(context.getString(R.string.share_customsize_dialog_width_error));
                } else if(normalSize != null) {
                    // With a 4000 x 3000 normal size, typing 1000 gives 1000 * 3000 / 4000 = 750,
                    // the integer division dropping any fraction. The height watcher is off during
                    // setText so the rounded height does not rewrite the width in turn.
                    heightTextView.removeTextChangedListener(heightTextWatcher);
                    int hieght = width* normalSize.height()/normalSize.width();
                    heightTextView.setText(""+hieght);
                    heightTextView.addTextChangedListener(heightTextWatcher);
                    validateHeight(heightTextView);
                }
            }
        };

        heightTextWatcher = new TextWatcher(){

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                int height = getNumber(heightTextView);
                if(height <= 0){
                    heightTextView.setError(context.getString(R.string.share_customsize_dialog_height_error));
                } else if(normalSize != null) {
                    // Mirror of the width watcher: a height of 750 with a 4000 x 3000 normal size
                    // gives 750 * 4000 / 3000 = 1000.
                    widthTextView.removeTextChangedListener(widthTextWatcher);
                    int width = height* normalSize.width()/normalSize.height();
                    widthTextView.setText(""+ width);
                    widthTextView.addTextChangedListener(widthTextWatcher);
                    validateWidth(widthTextView);
                }
            }
        };

        widthTextView.addTextChangedListener(widthTextWatcher);
        heightTextView.addTextChangedListener(heightTextWatcher);
    }

    /**
     * Returns 0 for a null view, empty or non-numeric text, or a number outside the int range,
     * because parse failures are caught and only printed.
     */
    private int getNumber(TextView textView) {
        int number = 0;
        if (textView != null && textView.getText() != null) {
            try {
                number = Integer.parseInt(textView.getText().toString());
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        }
        return number;
    }
}
