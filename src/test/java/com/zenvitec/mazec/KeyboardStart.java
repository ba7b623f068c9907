package com.zenvitec.mazec;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (README): runs the keyboard in Robolectric for an editor, draws the input
 * view at a phone's size into target/keyboard.png, and prints where it is and what the editor
 * holds. Not a test; run it with mvn test -Dtest=KeyboardStart.
 */
@RunWith(RobolectricTestRunner.class)
public class KeyboardStart {

    @Test
    public void start() throws Exception {
        RuntimeEnvironment.setQualifiers("w360dp-h640dp-xhdpi");
        ImeHarness host = new ImeHarness();
        host.startInput();
        View handwriting = host.find("hw_view");
        float w = handwriting.getWidth(), h = handwriting.getHeight();
        // 十 and 一 written on the panel
        ImeHarness.stroke(handwriting, w * 0.1f, h * 0.4f, w * 0.3f, h * 0.4f);
        ImeHarness.stroke(handwriting, w * 0.2f, h * 0.2f, w * 0.2f, h * 0.65f);
        ImeHarness.stroke(handwriting, w * 0.45f, h * 0.4f, w * 0.65f, h * 0.4f);
        ImeHarness.waitFor(() -> host.ims.getCnvResult() != null);

        View view = host.view;
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File png = new File("target/keyboard.png").getAbsoluteFile();
        FileOutputStream out = new FileOutputStream(png);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("keyboard drawn into " + png + " (" + view.getWidth() + "x" + view.getHeight() + ")");
        System.out.println("recognized: " + host.ims.getHwrResult().getTopCandidateString());
        System.out.println("editor holds: \"" + host.editor.getText() + "\"");
        host.close();
    }
}
