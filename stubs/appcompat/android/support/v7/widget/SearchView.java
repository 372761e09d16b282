// Stand-in for appcompat-v7's SearchView, which no registry serves: the framework's SearchView whose
// text field carries the app's id search_src_text, as appcompat's does.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.velsaria.R;

/**
 * Unlike appcompat's, this is an android.widget.SearchView; casts to it succeed.
 */
public class SearchView extends android.widget.SearchView {

    public SearchView(Context context) {
        this(context, null);
    }

    public SearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        findTextField(this).setId(R.id.search_src_text);
    }

    private static View findTextField(View view) {
        if (view instanceof EditText)
            return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findTextField(group.getChildAt(i));
                if (found != null)
                    return found;
            }
        }
        return null;
    }
}
