/*
 * Shows one group of strokes passed in the intent as a picture and lets the user type the
 * character it stands for. The register button sends the character with the strokes to the running
 * input method, passing this activity as the reply handler. The reply arrives in handleMessage,
 * which closes the activity on success or shows a failure message and stays open for another try.
 * onCreate must set mStrokes before drawForm and register use it.
 */
package com.zenvitec.mazec;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvitec.mazec.recognizer.HwRecognitionLearningInfo;
import com.zenvitec.mazec.recognizer.HwRecognizer;
import com.zenvitec.mazec.stroke.HwStroke;
import com.zenvitec.mazec.stroke.HwStrokes;
import com.zenvitec.mazec.stroke.StrokeUtil;
import com.zenvitec.mazec.util.MessageHandler;
import com.zenvitec.mazecapi.StrokesAndStyles;

import java.util.List;

/**
 * Registers the user's form of a character: shows the strokes of the extra "strokes" and takes
 * the character they are meant to be; the keyboard's recognizer learns them (message 67) and
 * recognizes that character first when similar strokes are written.
 */
public class RecognizeUserDictionaryAddCharFormActivity extends Activity implements MessageHandler {
    private static final int FORM_SIZE_DP = 160;

    private HwStrokes mStrokes;
    private EditText mCharacter;
    private TextView mMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(RHelper.getResource("layout.register_char_form"));
        StrokesAndStyles strokes = getIntent().getParcelableExtra("strokes");
        // Only the first converted group is kept, and it is set here because drawForm on the next
        // line reads it.
        mStrokes = StrokeUtil.convertStrokesListFromNA(strokes.getStrokesList()).get(0);
        ((ImageView) findViewById(RHelper.getResource("id.char_form_strokes"))).setImageBitmap(drawForm());
        mCharacter = (EditText) findViewById(RHelper.getResource("id.char_form_character"));
        mMessage = (TextView) findViewById(RHelper.getResource("id.char_form_message"));
        findViewById(RHelper.getResource("id.char_form_register")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                register();
            }
        });
    }

    private void register() {
        String character = mCharacter.getText().toString().trim();
        // Because of the trim, input of only spaces counts as empty, so the message is shown and
        // nothing is sent.
        if (character.length() == 0) {
            mMessage.setText(RHelper.getResource("string.msg_char_not_input"));
            return;
        }
        MazecIms ims = MazecIms.getInstance();
        // Without a running instance nothing can learn the strokes, so failure is shown at once.
        if (ims == null) {
            mMessage.setText(RHelper.getResource("string.msg_char_form_register_failed"));
            return;
        }
        // Passing this as the handler makes the reply come back to handleMessage below.
        ims.sendMessage(67, new HwRecognizer.LearnCharacterParam(character, mStrokes, 2, MazecConfig.getRecogLearningDeviceTag(this)), this);
    }

    @Override
    public void handleMessage(int eventCode, long reqTime, Object param) {
        // Any other event code is ignored, so the activity stays as it is.
        if (eventCode != 267) return;
        // Success needs both a learning-info reply and an error of 0; any other reply, null
        // included, leaves the activity open with the failure message.
        if (param instanceof HwRecognitionLearningInfo && ((HwRecognitionLearningInfo) param).getError() == 0) {
            Toast.makeText(this, RHelper.getResource("string.msg_char_form_registered"), Toast.LENGTH_SHORT).show();
            finish();
        } else {
            mMessage.setText(RHelper.getResource("string.msg_char_form_register_failed"));
        }
    }

    /**
     * The strokes fitted into a square.
     */
    private Bitmap drawForm() {
        // For example, 160 dp at a density of 2 gives a 320-pixel square.
        int size = (int) (FORM_SIZE_DP * getResources().getDisplayMetrics().density);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        RectF bounds = mStrokes.innerBounds();
        // The larger side of the strokes fills 80% of the square, leaving a 10% margin on each
        // side; the max with 1 keeps an empty or one-point form from dividing by zero. For
        // example, bounds of 200 by 100 in a 320 square give 256 / 200 = 1.28.
        float scale = 0.8f * size / Math.max(1, Math.max(bounds.width(), bounds.height()));
        // The canvas applies these transforms to points in reverse order: each point is first
        // moved so the centre of the bounds is at the origin, then scaled, then moved to the
        // centre of the bitmap.
        canvas.translate(size / 2f, size / 2f);
        canvas.scale(scale, scale);
        canvas.translate(-bounds.centerX(), -bounds.centerY());
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        // Dividing by scale cancels the canvas scaling, so lines stay 4 dp wide on screen: with a
        // scale of 1.28 and a density of 2 the width is 6.25 units, which draws as 8 pixels.
        paint.setStrokeWidth(4 / scale * getResources().getDisplayMetrics().density);
        paint.setStrokeCap(Paint.Cap.ROUND);
        for (HwStroke stroke : mStrokes.getStrokes()) {
            List<PointF> points = stroke.points();
            Path path = new Path();
            for (int i = 0; i < points.size(); i++) {
                if (i == 0) path.moveTo(points.get(i).x, points.get(i).y);
                else path.lineTo(points.get(i).x, points.get(i).y);
            }
            canvas.drawPath(path, paint);
        }
        return bitmap;
    }
}
