/*
 * A menu entry made of an icon view and a text label, inflated from menu_layout into this
 * RelativeLayout, with two looks switched by setSelected and setUnselected. setItem stores the
 * selected and normal icon backgrounds those two apply, sets the label and starts the entry in the
 * selected look.
 */
package com.jaltelin.tnbo;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class MenuLayout extends RelativeLayout {
    private View iconView;
    private TextView labelView;
    private int selectedBackgroundRes, normalBackgroundRes;
    public MenuLayout(Context context){
        this(context, null);
    }
    public MenuLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        View view = LayoutInflater.from(context).inflate(R.layout.menu_layout, this, true);
        iconView = view.findViewById(R.id.view);
        labelView = (TextView) view.findViewById(R.id.textView);
    }

    /**
     * Normal look: menu_bg behind the entry, the normal icon background and black text. Before
     * setItem, normalBackgroundRes is 0, which clears the icon background.
     */
    @SuppressWarnings("deprecation")
    public void setUnselected() {
        this.setBackgroundResource(R.drawable.menu_bg);
        iconView.setBackgroundResource(normalBackgroundRes);
        labelView.setTextColor(getResources().getColor(android.R.color.black));
    }

    public void setItem(int selectedResId, int normalResId, String label) {
        this.selectedBackgroundRes = selectedResId;
        this.normalBackgroundRes = normalResId;
        labelView.setText(label);
        setSelected();
    }

    /**
     * Selected look: no background of its own, the selected icon and white text. This no-argument
     * method is separate from View.setSelected(boolean) and does not call it.
     */
    @SuppressWarnings("deprecation")
    public void setSelected() {
        this.setBackgroundResource(0);
        iconView.setBackgroundResource(selectedBackgroundRes);
        labelView.setTextColor(getResources().getColor(android.R.color.white));
    }
}
