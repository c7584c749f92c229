// Stand-in for ShowCaseView's GuideView (smartdevelop.ir.eram.showcaseviewlib, JitPack only, not served here):
// a dimmed full-screen overlay on the activity's decor view with the title and text below (or above) the target;
// a tap anywhere removes it and calls onDismiss(target).
package smartdevelop.ir.eram.showcaseviewlib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * The target is not highlighted: the whole screen is dimmed evenly and only the text is placed
 * beside the target, while the real GuideView cuts out and outlines the target and shows the text
 * in a message box. setGravity and setDismissType are ignored, so a tap anywhere always dismisses
 * it.
 */
public class GuideView extends FrameLayout {
    public enum Gravity { center }

    public enum DismissType { anywhere }

    public interface GuideListener {
        void onDismiss(View view);
    }

    private final View target;
    private final TextView text;

    private GuideView(Context context, View target, String title, String contentText, GuideListener listener) {
        super(context);
        this.target = target;
        setBackgroundColor(0xB3000000);
        text = new TextView(context);
        text.setText(contentText == null ? title : title + "\n" + contentText);
        text.setTextColor(Color.WHITE);
        text.setTextSize(18);
        text.setGravity(android.view.Gravity.CENTER_HORIZONTAL);
        setOnClickListener(v -> {
            ((ViewGroup) getParent()).removeView(this);
            if (listener != null) listener.onDismiss(target);
        });
    }

    public void show() {
        ViewGroup decor = (ViewGroup) ((Activity) getContext()).getWindow().getDecorView();
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, android.view.Gravity.CENTER);
        if (target != null && decor.getHeight() > 0) {
            int[] at = new int[2], origin = new int[2];
            target.getLocationOnScreen(at);
            decor.getLocationOnScreen(origin);
            int top = at[1] - origin[1];
            if (top + target.getHeight() / 2 < decor.getHeight() / 2) {
                params.gravity = android.view.Gravity.TOP;
                params.topMargin = top + target.getHeight();
            } else {
                params.gravity = android.view.Gravity.BOTTOM;
                params.bottomMargin = decor.getHeight() - top;
            }
        }
        addView(text, params);
        decor.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public static class Builder {
        private final Context context;
        private View target;
        private String title;
        private String contentText;
        private GuideListener listener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setContentText(String contentText) {
            this.contentText = contentText;
            return this;
        }

        public Builder setGravity(Gravity gravity) { return this; }

        public Builder setDismissType(DismissType dismissType) { return this; }

        public Builder setTargetView(View target) {
            this.target = target;
            return this;
        }

        public Builder setGuideListener(GuideListener listener) {
            this.listener = listener;
            return this;
        }

        public GuideView build() {
            return new GuideView(context, target, title, contentText, listener);
        }
    }
}
