/*
 * Shows the firmware update instructions and turns the bracketed part of one HTML string resource
 * into a tappable link that opens the area selection dialog. onViewCreated builds the styled text,
 * and the dialog it opens is kept in a field so that onPause can dismiss it if it is still
 * attached.
 */
package com.brarovex.speaker.trevolo.view.setting;

import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.brarovex.speaker.trevolo.R;
import com.brarovex.speaker.trevolo.dialog.AreaSelectDialogFragment;

public class VersionUpdateFragment extends Fragment {
    private String TAG = VersionUpdateFragment.class.getSimpleName();

    private AreaSelectDialogFragment areaSelectDialogFragment;

    public static VersionUpdateFragment newInstance(String param1, String param2) {
        return new VersionUpdateFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_version_update, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        SpannableStringBuilder style = new SpannableStringBuilder();
        TextView tx = view.findViewById(R.id.tx_website_link);
        // Without LinkMovementMethod the TextView passes no taps to the ClickableSpan below.
        tx.setMovementMethod(LinkMovementMethod.getInstance());
        style.append(Html.fromHtml(getString(R.string.fw_ota_step_description_1)));
        // The clickable range runs from just after the first '(' to just before the first ')' of
        // the rendered text. For "Visit (website) now", '(' is at 6 and ')' at 14, so the span
        // covers 7 to 14, the word "website". The resource text therefore needs a '(' that comes
        // before a ')'.
        style.setSpan(new ClickableSpan() {


            @Override
            public void onClick(View widget) {
                tx.setText(style);

                // Each tap replaces the field with a new dialog, so onPause only dismisses the
                // most recently shown one.
                areaSelectDialogFragment = new AreaSelectDialogFragment();
                areaSelectDialogFragment.show(getParentFragmentManager(), "AreaSelectDialogFragment");
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                // Applied whenever the span is drawn, so the link keeps the sea blue colour and
                // underline instead of the default link style.
                ds.setColor(getResources().getColor(R.color.color_sea_blue,null));
                ds.setUnderlineText(true);

            }
        }, style.toString().indexOf('(') + 1, style.toString().indexOf(')'), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tx.setText(style);

    }


    @Override
    public void onPause() {
        super.onPause();
        if (areaSelectDialogFragment != null && areaSelectDialogFragment.isAdded()) {
            areaSelectDialogFragment.dismiss();
        }
    }


}
