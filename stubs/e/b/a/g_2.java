// Stand-in for the rating dialog library's class g_2 and its builder c_2 (no registry serves them): stars, and
// below the threshold a feedback box whose text goes to the listener on submit.
package e.b.a;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

public class g_2 extends Dialog {
    public interface b_2 {
        void a(String feedback);
    }

    g_2(c_2 builder) {
        super(builder.context);
        Context context = builder.context;
        TextView title = new TextView(context);
        title.setText("How do you like this app?");
        title.setTextColor(context.getColor(builder.titleColor));
        RatingBar stars = new RatingBar(context);
        stars.setId(android.R.id.progress);
        stars.setNumStars(5);
        stars.setStepSize(1);
        stars.setProgressTintList(ColorStateList.valueOf(context.getColor(builder.starColor)));
        EditText feedback = new EditText(context);
        feedback.setId(android.R.id.edit);
        feedback.setHint("What can we do better?");
        feedback.setVisibility(View.GONE);
        Button submit = new Button(context);
        submit.setId(android.R.id.button1);
        submit.setText("Submit");
        submit.setTextColor(context.getColor(builder.buttonColor));
        stars.setOnRatingBarChangeListener((bar, rating, fromUser) ->
                feedback.setVisibility(rating < builder.threshold ? View.VISIBLE : View.GONE));
        submit.setOnClickListener(v -> {
            if (feedback.getVisibility() == View.VISIBLE) builder.listener.a(feedback.getText().toString());
            dismiss();
        });
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(48, 48, 48, 48);
        layout.addView(title);
        layout.addView(stars, new LinearLayout.LayoutParams(-2, -2));
        layout.addView(feedback);
        layout.addView(submit);
        setContentView(layout);
    }

    public static class c_2 {
        final Context context;
        int titleColor, buttonColor, starColor;
        float threshold;
        b_2 listener;

        public c_2(Context context) {
            this.context = context;
        }

        public c_2 D(int color) {
            titleColor = color;
            return this;
        }

        public c_2 A(int color) {
            buttonColor = color;
            return this;
        }

        public c_2 E(int color) {
            starColor = color;
            return this;
        }

        public c_2 F(float threshold) {
            this.threshold = threshold;
            return this;
        }

        public c_2 C(b_2 listener) {
            this.listener = listener;
            return this;
        }

        public g_2 z() {
            return new g_2(this);
        }
    }
}
